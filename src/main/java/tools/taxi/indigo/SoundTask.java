/*
 * Sends a map of strings as a JSON object by HTTP POST to the logUrl from the "settings"
 * preferences. It makes up to 12 attempts, sleeping 5 seconds after each one that does not
 * succeed. Each attempt opens a new connection and sends the body as UTF-8 with a TerminalID
 * header from AppLogger.logTag. A 200, 301 or 302 ends the task after printing the first response
 * line; other codes and exceptions are printed and retried. An interrupt stops further attempts.
 */
package tools.taxi.indigo;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SoundTask implements Runnable {
	Map<String, String> data;

	SoundTask(Map<String, String> data) {
		this.data = data;
	}
    // Экранирует символы, недопустимые внутри строки JSON
    private static String escape( String s ) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a"b becomes a\"b.
        return s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" )
                .replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }

    /**
     * Builds the object text by hand in the map's iteration order. Keys are always quoted, and a
     * null value is written as a bare null, e.g. {"k":"v","n":null}.
     */
    private static String toJsonString( Map<String, String> map ) {
        List<String> list = new ArrayList<>();
        for( Map.Entry<String, String> entry : map.entrySet() ) {
            String value    = "\"" + escape( entry.getKey() ) + "\":";
            value += (null == entry.getValue()
                    ? "null"
                    : "\"" + escape( entry.getValue() ) + "\"") ;
            list.add( value );
        }
        return '{' + TextUtils.join( ",", list ) + '}';
    }

	@Override
	public void run() {
		HttpURLConnection conn;
		// Counts the attempts left; the loop ends when it reaches 0 or the thread is interrupted.
		int retried = 12;

		while (retried > 0 && !Thread.currentThread().isInterrupted()) {
			try {
				// The URL is read again on every attempt, so a changed preference takes effect on
				// the next retry.
				URL url = new URL(AppUtils.globals.get().getSharedPreferences("settings", 0).getString("logUrl", "http://logs.example:8000/logdata"));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(15000);
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Use a post method.
				conn.setRequestMethod("POST");
				conn.setRequestProperty("TerminalID", AppLogger.logTag);
				// Содержимое .
				conn.setRequestProperty("Content-Type", "application/json");
				String rlogJson = toJsonString(data);
				System.out.println("rlogJson :" + rlogJson);

				// Отправляем данные.
				OutputStream os = conn.getOutputStream();
				os.write(rlogJson.getBytes("UTF-8"));
				os.flush();
				os.close();

				int responseCode = conn.getResponseCode();
				if (responseCode != 0)
				{
					if(responseCode == HttpURLConnection.HTTP_OK ||
							responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
							responseCode == HttpURLConnection.HTTP_MOVED_PERM ){

						// The answer is only printed. It is read as UTF-8: the content encoding names a
						// compression, not a charset.
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

						System.out.println("Android Notification Response : " + br.readLine());
						conn.disconnect();
						// Success returns at once, with no sleep and no further attempts.
						return;
					}else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
						// Codes 401, 501 and 503 get a printed message; any other code passes
						// silently, and the attempt is retried.
						System.out.println("Notification Response : TerminalID : " + AppLogger.logTag + " Error occurred :");
					}else if(responseCode == 501){
						System.out.println("Notification Response : [ errorCode=ServerError ] TerminalID : " + AppLogger.logTag);
					}else if(responseCode == 503){
						System.out.println("Notification Response : LOG Service is Unavailable  TerminalID : " + AppLogger.logTag);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException e) {

				System.err.println("Error occurred while sending push Notification!.." + e);
			} catch (Exception e) {
				// Any other exception, such as a connect or read timeout, also counts as a failed
				// attempt.
				System.err.println("Reading URL, Error occurred while sending push Notification!.." + e);
			}
			retried--;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				// Restoring the interrupt flag makes the while condition stop the loop on its next
				// check.
				Thread.currentThread().interrupt();
				e1.printStackTrace();
			}
		}
	}
}
