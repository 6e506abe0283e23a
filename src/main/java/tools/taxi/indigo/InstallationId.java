/*
 * Produces a per-installation identifier and a SIM identifier for the device. getInstallationId
 * keeps the identifier in a static field after the first call. On first use it writes a file in
 * the app's files directory and then reads that file back. The file holds an uppercase hex MD5
 * digest of device properties, gathered by buildDeviceHash. Later runs return the stored value
 * rather than computing a new one, while getSimId reads telephony state on every call and returns
 * "0" when any step throws.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class InstallationId
{
    /**
     * Holds the file contents after the first successful getInstallationId call; it is null until
     * then and is read and written only under that method's class-level lock.
     */
    private static String cachedId;

    /**
     * Returns the SIM serial when the telephony service reports one. Otherwise, on API 22 and
     * later, it builds a string from the active subscriptions. Any exception, including a null
     * subscription list, leaves the result at "0" because id is assigned only after every step
     * succeeds.
     */
    public static String getSimId(Context context) {
        String id = "0";
        try {
            // Concatenating with "" turns a null serial into the text "null", which the next check
            // looks for.
            String sim_num = "" + ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            if ("null".equals(sim_num)) {
                // Without a SIM serial, the active subscriptions identify the SIM cards
                if (Build.VERSION.SDK_INT < 22) return id;
                List<SubscriptionInfo> list = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                // A single subscription yields "0" followed by its id, e.g. subscription id 3
                // gives "03".
                if (list.size() == 1) {
                    return "0" + list.get(0).getSubscriptionId();
                }
                sim_num = "0";
                // With zero or several subscriptions, each appends its id and then its ICC id
                // after a leading "0"; an empty list leaves just "0".
                for (SubscriptionInfo subscriptionInfo : list) sim_num += subscriptionInfo.getSubscriptionId() + subscriptionInfo.getIccId();
            }
            id = sim_num;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Synchronized, so a second caller waits and then sees the cached value instead of creating
     * the file again. A read or write failure is rethrown unchecked and leaves cachedId null, so
     * the next call tries again.
     */
    public synchronized static String getInstallationId(Context context)
    {
        if (cachedId == null)
        {
            File f = new File(context.getFilesDir(), "INSTALLATIONINDIGO_TAXI");
            try
            {
                // The hash is written only when the file is absent; an existing file is read
                // as-is, so the id stays stable even if device properties later change.
                if (!f.exists()) writeInstallationFile(f, context);
                cachedId = readFileText(f);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    /**
     * Builds a string from a digit string of Build field lengths, the telephony device id (or
     * Build.SERIAL if that call throws), the secure Android id and the Wi-Fi MAC. It returns the
     * MD5 of that string as 32 uppercase hex characters.
     */
    private static String buildDeviceHash(Context context)
    {
        // Because the string starts with "", each int is appended as text. Each field adds the
        // last digit of its length, e.g. a BOARD of length 12 adds "2", giving twelve digits in
        // all.
        String m_szDevIDShort = "" + Build.BOARD.length()%10 +
                                     Build.BRAND.length()%10 +
                                     Build.CPU_ABI.length()%10 +
                                     Build.DEVICE.length()%10 +
                                     Build.DISPLAY.length()%10 +
                                     Build.HOST.length()%10 +
                                     Build.ID.length()%10 +
                                     Build.MANUFACTURER.length()%10 +
                                     Build.MODEL.length()%10 +
                                     Build.PRODUCT.length()%10 +
                                     Build.TAGS.length()%10 +
                                     Build.TYPE.length()%10;
        String DeviceHash = "";
        String DeviceHashAdd = "";
        String AndroidID = "";
        String macAddress = "";

        try
        {
            // A null device id becomes the text "null" here; the SERIAL fallback runs only when
            // this call throws.
            DeviceHashAdd = "" + ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String serial = Build.SERIAL;
            if ((serial != null) && (!serial.equals("")))
            {
                DeviceHashAdd = serial;
            }
        }

        try
        {
            AndroidID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        catch (Exception e) {
            e.printStackTrace();
            AndroidID = "";
        }

        try
        {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            macAddress = wm.getConnectionInfo().getMacAddress();
        }
        catch (Exception e) {
            e.printStackTrace();
            macAddress = "";
        }

        DeviceHash = "" + DeviceHashAdd + m_szDevIDShort + AndroidID + macAddress;

        if (DeviceHash.equals(""))
        {
            DeviceHash = UUID.randomUUID().toString();
        }

        MessageDigest m = null;

        String result = "";
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        m.update(DeviceHash.getBytes(), 0, DeviceHash.length());

        byte[] md5sum = m.digest();

        result = new String();

        // Each byte is masked to 0–255 and padded to two hex digits, e.g. 0x0A becomes "0a" and
        // then "0A" after upper-casing.
        for (int i = 0; i < md5sum.length; i++)
        {
            int v = md5sum[i] & 0xFF;
            if (v <= 15) {
                result = result + "0";
            }
            result += Integer.toHexString(v);
        }

        return result.toUpperCase();
    }

    /**
     * Reads the whole file in one read sized by its length and decodes the bytes with the platform
     * default charset.
     */
    private static String readFileText(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Creates or overwrites the file with the hash bytes; getInstallationId calls it only when the
     * file does not exist.
     */
    private static void writeInstallationFile(File installation, Context context) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = buildDeviceHash(context);
        out.write(id.getBytes());
        out.close();
    }
}
