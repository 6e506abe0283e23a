/*
 * Shows incoming text messages as a chain of non-cancelable alert dialogs, one at a time in
 * arrival order. Each intent, at creation or later through onNewIntent, is queued with its receipt
 * time and signalled by vibration. Each dialog button takes the next message from the queue, and
 * the activity finishes when the queue is empty. The positive button also asks MyIndigoService to
 * clear the message's notification.
 */
package tools.taxi.indigo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageViewAlertActivity extends Activity {
    final String prefsName = "States";
    /**
     * First-in, first-out queue: queueMessage appends and showDialog removes index 0.
     */
    ArrayList<AlertMessage> pendingMessages = new ArrayList<>();

    class AlertMessage {
        public int notificationId;
        public String message;
        public String title;
        public String receivedTime;
        public boolean noSound;

        AlertMessage(int notId, String title, String msg, String recTime, boolean noSound) {
            this.notificationId = notId;
            this.message = msg;
            this.title = title;
            this.receivedTime = recTime;
            this.noSound = noSound;
        }
    }

    /**
     * Intents without a Message extra are dropped; ID_notification defaults to -1 and NoSound to
     * false. The receipt time is written as hour:minute followed by day.month.year in parentheses.
     */
    private void queueMessage(Intent i) {
        if (!i.hasExtra("Message"))
            return;
        final String msg = i.getStringExtra("Message").replaceAll("(\\r\\n|\\n\\r|\\r|\\n)", "\n").replaceAll("<br>", "\n");
        final String title = i.getStringExtra("Title");
        final boolean noSound = i.getBooleanExtra("NoSound", false);
        final int notID = i.getIntExtra("ID_notification", -1);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm (dd.MM.yyyy)");
        String recTime = sdf.format(new Date());

        pendingMessages.add(new AlertMessage(notID, title, msg, recTime, noSound));

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            // Any running vibration is stopped first; the pattern waits 0 ms, then gives three 200
            // ms pulses with 200 ms gaps, and -1 means it plays once.
            v.cancel();
            long[] pattern = {0, 200, 200, 200, 200, 200};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        }
    }

    void showNextMessage() {
        if (pendingMessages.isEmpty()) {
            // On Lollipop and later, finishAndRemoveTask also drops the task from the recents
            // list; earlier versions only finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.finishAndRemoveTask();
            } else {
                this.finish();
            }
        } else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v.hasVibrator()){
                v.cancel();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(300,VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(300);
                }
            }
            showDialog();
        }
    }

    void showDialog() {
        // Callers must ensure the queue is not empty, since remove(0) on an empty list throws.
        AlertMessage message = pendingMessages.remove(0);
        new AlertDialog.Builder(MessageViewAlertActivity.this)
                .setTitle(message.title + "\n" + "получено в " + message.receivedTime)
                .setMessage(message.message)
                .setPositiveButton("Прочитано", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the stored notification id, possibly -1, with the task
                        // MessageShowNoteClear before moving on.
                        startService(new Intent(getApplicationContext(), MyIndigoService.class).putExtra("task", "MessageShowNoteClear").putExtra("ID_notification", message.notificationId));
                        showNextMessage();
                    }
                })
                .setNegativeButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNextMessage();
                    }
                })
                .setCancelable(false)
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With the dialog not cancelable, the back key and outside taps do
                                // not reach here; it runs only if cancel is called on the dialog.
                                showNextMessage();
                            }
                        })
                .setIcon(R.drawable.msg3_car)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queueMessage(this.getIntent());

        // A first intent with no Message leaves the queue empty, so the activity closes without a
        // dialog.
        if (!pendingMessages.isEmpty())
            showDialog();
        else
            this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A message that arrives while a dialog is open is only queued; it appears after the open
        // dialog is answered.
        queueMessage(intent);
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
