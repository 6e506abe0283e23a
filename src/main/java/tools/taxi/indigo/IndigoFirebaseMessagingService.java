/*
 * Forwards incoming push data and token refreshes to MyIndigoService as started-service intents,
 * each marked by its "task" extra.
 */
package tools.taxi.indigo;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class IndigoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                Map<String,String> data = remoteMessage.getData();
                // A missing data_body key throws, which is caught below, so no intent is sent for
                // that message.
                JSONObject object = new JSONObject(data);
                String data_body = object.getString("data_body");

                Intent intent = new Intent(this, MyIndigoService.class);
                startService(intent.putExtra("task","IndigoProtocol").putExtra("message",data_body));
            } catch (Exception e){
                e.printStackTrace();

            }
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // The token is stored before the service is started with task ConnectionFuse.
        AppUtils.fcmToken = refreshedToken;
        Intent intent = new Intent(getApplicationContext(), MyIndigoService.class);
        startService(intent.putExtra("task","ConnectionFuse"));
    }
}
