/*
 * Sends one POST request as a Runnable. The params map is serialized to JSON by AppUtils.toJson
 * and posted to url, and its TerminalID and CommandIDX values are also sent as headers. A response
 * of 200, 301 or 302 is read in full and handed to the handler, after which run returns. Any other
 * response code, or any exception, leads to a retry after five seconds, up to twelve attempts in
 * all. An interrupt ends the retries.
 */
package tools.taxi.indigo;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class HttpRequest implements Runnable {

	String terminalId = "";
	String commandIdx = "0";
	String url;
	Map<String, Object> params;
	Handler handler = null;
	int what = 0;

    /**
     * Header values come from the map when present; otherwise CommandIDX is "0" and TerminalID is
     * empty. A key that is present with a null value throws NullPointerException here.
     */
    HttpRequest(Map<String, Object> params, String url, Handler handler,
			int what) {	
		this.url = url;
		this.params = params;
		if (params.containsKey("CommandIDX"))
			this.commandIdx = params.get("CommandIDX").toString();
		if (params.containsKey("TerminalID"))
			this.terminalId = params.get("TerminalID").toString();

		this.handler = handler;
		this.what = what;
	}

	@Override
	public void run() {
		// Up to twelve attempts; with the 5 s connect timeout, the 15 s read timeout and the 5 s
		// pause, each attempt can take about 25 seconds.
		int inLoop = 12;
		while (inLoop>0 && !Thread.currentThread().isInterrupted()) {
			Message msg = null;
			URL urlAdress;

			try {
				urlAdress = new URL(this.url);
				HttpURLConnection httpUrlConnection = null;
				httpUrlConnection = (HttpURLConnection) urlAdress
						.openConnection();

				/* устанавливаем соединение */
				httpUrlConnection.setConnectTimeout(5000);
				httpUrlConnection.setReadTimeout(15000);
				httpUrlConnection.setUseCaches(false);

				/* устанавливаем заголовок */
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Accept-Charset", "UTF-8");
				httpUrlConnection.setRequestProperty("TerminalID", terminalId);
				httpUrlConnection.setRequestProperty("CommandIDX", commandIdx);
				httpUrlConnection
						.setRequestProperty("Content-Type", "application/json");

				String rlogJson = AppUtils.toJson(params);

				System.out.println("rlogJson :" + rlogJson);

				/* вывод данных */

				OutputStream os = httpUrlConnection.getOutputStream();
				os.write(rlogJson.getBytes("UTF-8"));
				os.flush();
				os.close();

				int responseCode = httpUrlConnection.getResponseCode();

				// Codes 200, 301 and 302 share the success path; the listed error codes and any
				// unlisted code fall out of the switch to a retry.
				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					// fall through...
				case HttpURLConnection.HTTP_MOVED_TEMP:
					// fall through...
				case HttpURLConnection.HTTP_MOVED_PERM:
					
					String content = "";
					// The answer is read as UTF-8, the charset the request asks for; a gzip content
					// encoding is unpacked first.
					InputStream body = httpUrlConnection.getInputStream();
					if ("gzip".equalsIgnoreCase(httpUrlConnection.getContentEncoding())) {
						body = new GZIPInputStream(body);
					}
					BufferedReader reader = null;
					reader = new BufferedReader(new InputStreamReader(
							body, "UTF-8"));
					String line;
				
					while ((line = reader.readLine()) != null) {
						content += line;
					}
					reader.close();
					httpUrlConnection.disconnect();

					System.out.println("Android Notification Response : "
							+ content);
					if (handler != null) {
						// The message carries what, an arg1 of 1, and the body text as obj; the
						// body's lines are joined without separators.
						msg = handler.obtainMessage(what, 1, 0, content);
						handler.sendMessage(msg);
					}
					return;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					break;
				case HttpURLConnection.HTTP_BAD_METHOD:
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					System.out
							.println("Notification Response : TerminalID : "
									+ terminalId + " Error occurred :");
					break;
				case 501:
					System.out
							.println("Notification Response : [ errorCode=ServerError ] TerminalID : "
									+ terminalId);
					break;
				case 503:
					System.out
							.println("Notification Response : LOG Service is Unavailable  TerminalID : "
									+ terminalId);
					break;
				}
				httpUrlConnection.disconnect();
			} catch (MalformedURLException e) {
				System.err.println("Error occurred while sending push Notification!.."
								+ e);
			} catch (Exception e) {
				System.err.println("Reading URL, Error occurred while sending push Notification!.."
								+ e + "URL:" + url.toString());
			}
			// The pause follows every failed attempt, including the last one.
			inLoop--;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
	}
}
