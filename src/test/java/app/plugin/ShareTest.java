/*
 * Robolectric tests for the share method channel registered in MainActivity. share() invokes the
 * channel while a queued main-looper task plays the system chooser, optionally reports a picked
 * component through its IntentSender, and then returns RESULT_OK to the activity. The reply is the
 * picked component as text, or the unavailable marker when nothing was picked. Other tests check
 * the SEND or SEND_MULTIPLE intent wrapped in the chooser, files copied to a share_plus cache
 * folder and served by a content provider, and errors for bad paths.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.recvio.reclink.MainActivity;

import example.DartSide;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String CHANNEL = "dev.fluttercommunity.plus/share";
    private static final String UNAVAILABLE = "dev.fluttercommunity.plus/share/unavailable";

    private MainActivity activity;
    private DartSide dart;
    private Intent chooser;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterEngine().messenger);
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Shares, then plays the chooser: reports pick (if any) through its callback and returns to the app. */
    private DartSide.Reply share(Map<String, Object> arguments, ComponentName pick) {
        // The task runs only once invoke lets the main looper work, so the chooser is already
        // started when it reads the next started activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            chooser = shadowOf(activity).getNextStartedActivity();
            if (pick != null) {
                // API 35 carries the callback under its chooser-result key.
                IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER,
                        IntentSender.class);
                try {
                    callback.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, pick),
                            null, null);
                } catch (IntentSender.SendIntentException e) {
                    throw new AssertionError(e);
                }
            }
            // Broadcasts arrive through the main looper, so the return to the app queues behind it.
            new Handler(Looper.getMainLooper()).post(
                    () -> shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null));
        });
        // Returns the reply only after the result task has run and the channel has answered.
        return dart.invoke(CHANNEL, "share", arguments);
    }

    private Intent sent() {
        // The send intent is wrapped in a chooser and read from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void textOpensTheChooserAndAnswersUnavailableWithoutAPick() {
        DartSide.Reply reply = share(args("text", "Trip log", "subject", "Trip", "title", "  "), null);

        // With no pick the reply is the unavailable marker, not an error.
        assertEquals(UNAVAILABLE, reply.result);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Trip log", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A title made only of spaces is left out of the intent.
        assertFalse(send.hasExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void oneFileIsCopiedServedByTheProviderAndAnswersTheChosenTarget() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        File clip = file("clip.mp4", bytes);
        DartSide.Reply reply = share(args("paths", List.of(clip.getPath()), "mimeTypes", List.of("video/mp4")),
                new ComponentName("com.example.chat", "com.example.chat.Send"));

        // The reply is the picked component in package/class form.
        assertEquals("com.example.chat/com.example.chat.Send", reply.result);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The read grant is what lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("com.recvio.reclink.flutter.share_provider", uri.getAuthority());
        // The file was copied into the share_plus cache folder, and the provider serves that copy.
        assertTrue(new File(activity.getCacheDir(), "share_plus/clip.mp4").isFile());
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("clip.mp4", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The provider reports the copy's name and size through the standard openable columns.
            assertEquals(bytes.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("video/mp4", activity.getContentResolver().getType(uri));
    }

    @Test
    public void severalFilesTakeTheirSharedMimeType() throws Exception {
        String png = file("a.png", new byte[] {1}).getPath();
        String jpg = file("b.jpg", new byte[] {2}).getPath();
        String mp4 = file("c.mp4", new byte[] {3}).getPath();

        share(args("paths", List.of(png, jpg), "mimeTypes", List.of("image/png", "image/jpeg")), null);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());

        share(args("paths", List.of(png, mp4), "mimeTypes", List.of("image/png", "video/mp4")), null);
        assertEquals("*/*", sent().getType());
    }

    @Test
    public void badPathsAnswerErrorsAndFreeTheNextShare() throws Exception {
        File inside = new File(activity.getCacheDir(), "share_plus/old.png");
        // A path already inside the share_plus cache folder is rejected.
        DartSide.Reply reply = dart.invoke(CHANNEL, "share", args("paths", List.of(inside.getPath())));
        assertEquals("Share failed", reply.errorCode);
        assertTrue(reply.errorMessage, reply.errorMessage.startsWith("Shared file can not be located in"));

        String missing = new File(activity.getFilesDir(), "gone.png").getPath();
        reply = dart.invoke(CHANNEL, "share", args("paths", List.of(missing)));
        assertEquals("Share failed", reply.errorCode);
        assertTrue(reply.errorMessage, reply.errorMessage.endsWith("The source file doesn't exist."));

        // Non-string paths produce no files, so nothing is shared and no chooser starts.
        reply = dart.invoke(CHANNEL, "share", args("paths", List.of(1, 2)));
        assertEquals("Share failed", reply.errorCode);
        assertEquals("Error sharing files: No files found", reply.errorMessage);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The failed calls don't block the next share, which opens the chooser again.
        assertEquals(UNAVAILABLE, share(args("text", "again"), null).result);
    }
}
