/*
 * Exercises the message paths that start from SIMPLE_MSG and SIMPLE_HTML frames. The parser starts
 * an alert activity for each message and posts a notification. The alert queues messages and, once
 * one is read, asks the service to clear its notification. The saved notification opens a
 * full-screen view whose font size lives in the set file. HTML messages show in a WebView dialog
 * whose link client sends non-web links to other apps. Each step is driven by hand: started
 * intents and services are read from the application shadow, and the main looper is idled after
 * clicks.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are looked up by the ID_notification extra of the started alert intent.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        AppUtils.globals.set(app); // as MyIndigoService does before frames reach PacketParser
    }

    @Test
    public void serverMessagesQueueAsAlertsAndReadClearsTheirNotification() {
        PacketParser parser = new PacketParser(app);
        parser.onMessage("SIMPLE_MSG|srv|#S1|OK\ntitle:Диспетчер\ninfo:Первое<br>сообщение");
        parser.onMessage("SIMPLE_MSG|srv|#S2|OK\ntitle:Касса\ninfo:Второе");
        // The two started intents are taken as second, then first. Each carries its own
        // ID_notification.
        Intent second = shadowOf(app).getNextStartedActivity(), first = shadowOf(app).getNextStartedActivity();
        // The alert is started with the first message and then handed the second as a new intent,
        // which queues it behind the first dialog.
        ActivityController<MessageViewAlertActivity> alert = Robolectric.buildActivity(MessageViewAlertActivity.class, first).setup();
        alert.newIntent(second);
        // Showing a message also starts the vibrator.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each <br> in info becomes a newline. The title is the message title, a newline, and a
        // received-at line.
        assertEquals("Первое\nсообщение", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Диспетчер\nполучено в "));
        // Positive marks the message as read by starting MyIndigoService with a request to clear
        // that message's notification.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent clear = shadowOf(app).getNextStartedService();
        assertEquals("MessageShowNoteClear", clear.getStringExtra("task"));
        // Running the service by hand with that intent performs the clear, and only the first
        // notification goes away.
        Robolectric.buildService(MyIndigoService.class, clear).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(first.getIntExtra("ID_notification", -1)));
        assertNotNull(shadowOf(notifications).getNotification(second.getIntExtra("ID_notification", -1)));
        // With the first dialog done, the queued second message becomes the latest dialog.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Второе", shadowOf(dialog).getMessage().toString());
        // Negative closes without marking as read: the activity finishes and no clear request is
        // started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savedMessageNotificationOpensItFullScreen() throws Exception {
        new PacketParser(app).onMessage("SIMPLE_MSG|srv|#S3|OK\ntitle:Диспетчер\ninfo:Строка 1<br>Строка 2");
        // ID_notification is the id under which the notification was posted, which is how its
        // content intent is fetched.
        int id = shadowOf(app).getNextStartedActivity().getIntExtra("ID_notification", -1);
        Intent open = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
        TextView text = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get().findViewById(R.id.messageText);
        // The full-screen text is the title, a colon, a newline, then the lines, with each <br>
        // turned into a newline.
        assertEquals("Диспетчер:\nСтрока 1\nСтрока 2", text.getText().toString());
        assertEquals(32f, text.getTextSize(), 0.01);
        // No set file is written in this test, so the view uses 32 and stores LIST_FONT_SIZE:32.0
        // as the first line of the set file in the app's files directory.
        assertEquals("LIST_FONT_SIZE:32.0", Files.readAllLines(new File(app.getFilesDir(), "set").toPath()).get(0));
    }

    @Test
    public void messageViewTakesFontSizeFromSetFileAndLongPressCopies() throws Exception {
        try (FileWriter set = new FileWriter(new File(app.getFilesDir(), "set"))) {
            // A stored size of 40 sits alongside another setting line, so LIST_FONT_SIZE must be
            // picked out from among other lines.
            set.write("LIST_FONT_SIZE:40.0\nscreenBrightness:0\n");
        }
        TextView text = Robolectric.buildActivity(MessageViewActivity.class, new Intent(app, MessageViewActivity.class)
                .putExtra("Message", "a\r\nb").putExtra("Title", "T")).setup().get().findViewById(R.id.messageText);
        assertEquals(40f, text.getTextSize(), 0.01);
        // A long press copies the same title, colon and newline form that is shown, with CRLF
        // reduced to LF.
        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("T:\na\nb", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void htmlFromTheServerShowsInAWebViewAndPhoneLinksOpenOutside() {
        String html = "<b>Внимание</b> <a href=\"tel:+79001234567\">звонок</a>";
        new PacketParser(app).onMessage("SIMPLE_HTML|srv|#S4|OK\ninfo:" + html);
        // The HTML frame starts MainActivity, which shows the message as a dialog fragment tagged
        // SimpleHtml.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        MessageDialogFragment dialog = (MessageDialogFragment) main.getSupportFragmentManager().findFragmentByTag("SimpleHtml");
        WebView web = dialog.getDialog().findViewById(R.id.messageHTML);
        // The markup reaches the WebView unchanged.
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A tel link is consumed (the method returns true) and handed to an ACTION_VIEW intent
        // instead of loading in the view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:+79001234567")));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+79001234567", call.getDataString());
        // The back button dismisses the fragment, so the tag lookup then finds nothing.
        dialog.getDialog().findViewById(R.id.but_mesHTML_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SimpleHtml"));
    }

    @Test
    public void appLinksOpenOutsideAndWebLinksStayInTheView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = new WebView(main);
        LinkHandlingWebViewClient client = new LinkHandlingWebViewClient();
        // A custom scheme leaves the app through an activity intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("whatsapp://send?phone=79001234567")));
        assertEquals("whatsapp://send?phone=79001234567", shadowOf(app).getNextStartedActivity().getDataString());
        // An https link also returns true, but the client loads it in the same WebView and starts
        // no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/news")));
        assertEquals("https://example.org/news", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textDialogShowsItsTextAndSizeOverAHalfSizeBackground() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The text mixes CRLF and <BR>, and both become single newlines.
        MessageDialogs dialog = MessageDialogs.newInstance("Первая\r\nвторая<BR>третья", 24, picture);
        dialog.show(main.getSupportFragmentManager(), "text");
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = dialog.getDialog().findViewById(R.id.messageText);
        assertEquals("Первая\nвторая\nтретья", text.getText().toString());
        assertEquals(24f, text.getTextSize(), 0.01);
        // The 8 by 8 red picture is drawn at half size in the middle: pixels 2 to 5 on each axis
        // are red, and the 2-pixel border is transparent.
        Bitmap background = ((BitmapDrawable) dialog.getDialog().findViewById(R.id.background).getBackground()).getBitmap();
        assertEquals(8, background.getWidth());
        assertEquals(Color.TRANSPARENT, background.getPixel(1, 1));
        assertEquals(Color.RED, background.getPixel(2, 2));
        assertEquals(Color.RED, background.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, background.getPixel(6, 6));
        dialog.getDialog().findViewById(R.id.but_mes_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("text"));
    }

    /**
     * A minimal request in which only getUrl carries data. The other methods return fixed values,
     * and getRequestHeaders returns null.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linksThatNoAppOpensLeaveThePageAsItIs() {
        WebView web = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // checkActivities(true) makes Robolectric fail startActivity when no activity resolves the
        // intent.
        shadowOf(app).checkActivities(true);
        // Both overloads still report the link as handled and throw nothing, so the page stays as
        // it is.
        assertTrue(new LinkHandlingWebViewClient().shouldOverrideUrlLoading(web, request("whatsapp://send?phone=79001234567")));
        assertTrue(new LinkHandlingWebViewClient().shouldOverrideUrlLoading(web, "tel:+79001234567"));
    }
}
