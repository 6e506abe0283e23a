/*
 * Full-screen view of one text message passed in the intent extras Title and Message, shown as a
 * green title line over white text. The font size comes from a key:value settings file named set
 * in the app's files directory. loadSetting reads that file, and saveSettings writes it back when
 * the size is missing. A long press copies the shown text to the clipboard, and a new intent to a
 * running instance replaces the message in place.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MessageViewActivity extends Activity {

    final String prefsName = "States";
    TextView messageView;
    float fontSize;
    int brightness;

    /**
     * Scans the set file line by line and returns the text after the first colon on the first
     * non-blank line whose key equals pref; for example, LIST_FONT_SIZE:32.0 gives 32.0. Returns
     * an empty string when the file is absent, unreadable or has no such key. Anything after a
     * second colon in the line is dropped.
     */
    private String loadSetting(String pref) {
        String answ = "";
        BufferedReader input = null;

        try {
            input = new BufferedReader(new FileReader(new File(getFilesDir(), "set")));
            String line = "";
            while ((line = input.readLine()) != null) {
                if (!line.trim().equals("")) {
                    String[] s = line.trim().split("\\:");
                    if (s[0].toString().equals(pref)) {
                        answ = s[1].toString();
                        break;
                    }

                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return answ;
    }

    private void showMessage(Intent i) {
        String msg = i.getStringExtra("Message");
        // CRLF and LFCR pairs are matched before a lone CR or LF, so each pair becomes one
        // newline, not two.
        msg = msg.replaceAll("(\\r\\n|\\n\\r|\\r|\\n)", "\n");
        msg = msg.replaceAll("<br>", "\n");

        String title = i.getStringExtra("Title");
        String mes = title + ":\n" + msg;
        SpannableString ss = new SpannableString(mes);
        // The green span covers the title and its colon, the white span the rest; for title Info,
        // indices 0 to 5 (Info:) are green and the newline and message after them white.
        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, title.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), title.length() + 1, mes.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        messageView.setText(ss);
    }

    @SuppressLint("NewApi")
    void copyToClipboard(Context context, String text) {
        // Any exception here is swallowed, and then no toast is shown.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            final Toast toast = Toast.makeText(this.getApplicationContext(), "Текст экрана скопирован", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
            toast.show();
        } catch (Exception e) {
        }

    }

    /**
     * Rewrites the whole set file with just these two keys; fontSize is a float, so 32 is written
     * as 32.0, which loadSetting returns as is.
     */
    void saveSettings() {
        try {
            final String filesDir = this.getFilesDir().toString();
            final File profileFile = new File(filesDir + "/set");
            final BufferedWriter bw = new BufferedWriter(new FileWriter(profileFile));
            final PrintWriter out = new PrintWriter(bw);
            out.println("LIST_FONT_SIZE:" + fontSize);
            out.println("screenBrightness:" + brightness);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_message);

        Button but = (Button) findViewById(R.id.but_mes_back);
        but.setOnTouchListener(AppUtils.getTouchListener(this.getApplicationContext()));
        but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        messageView = (TextView) findViewById(R.id.messageText);
        messageView.setSelected(false);
        messageView.setMovementMethod(new ScrollingMovementMethod());

        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyToClipboard(getApplicationContext(), messageView.getText().toString());
                return true;
            }
        });
        // With no saved size, the default 32 is saved together with the current brightness field,
        // which is still 0 here.
        if (loadSetting("LIST_FONT_SIZE").equals("")) {
            fontSize = 32;
            saveSettings();
        } else {
            try {
                // A parse failure of either value, including a missing brightness key giving an
                // empty string, resets fontSize to 32 even if the size itself parsed.
                fontSize = (float) AppUtils.parseNumber(loadSetting("LIST_FONT_SIZE"));
                brightness = Integer.valueOf(loadSetting("screenBrightness"));
            } catch (Exception e) {
                fontSize = 32;
            }
        }

        // The size is in raw pixels, not scaled units, so 32 means 32 screen pixels.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        showMessage(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showMessage(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
