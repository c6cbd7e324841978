package com.garvazo.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdnAvatarPickerTest {
    /**
     * Prefix of a success message for receiver R; what follows, up to the closing parenthesis, is
     * the copy's path.
     */
    private static final String PICKED = "R.OnAvatarPickerPicked(";

    private Activity activity;
    private File cache;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Folder where the picker's copies are expected; the tests read it but never create it.
        cache = new File(activity.getCacheDir(), "pdn-avatar-picker");
    }

    @Test
    public void pickCopiesTheChosenImageAndRemovesEarlierCopies() throws Exception {
        // 3000 zero bytes, well under the size refused below.
        File image = file("picture.png", 3000);
        File first = pickedCopy(pick("R", Uri.fromFile(image)));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(first.toPath()));

        // A second pick of the same file must yield a copy at a new path and remove the first, so
        // at most one copy is left at a time.
        File second = pickedCopy(pick("R", Uri.fromFile(image)));
        assertTrue(second.exists());
        assertFalse(first.exists());
    }

    @Test
    public void deleteTemporaryDeletesOnlyDirectChildrenOfTheCache() throws Exception {
        File copy = pickedCopy(pick("R", Uri.fromFile(file("picture.png", 10))));
        // Sits in the cache directory itself, the parent of the copy folder, so neither a direct
        // path nor a path climbing out through ".." may delete it.
        File outside = new File(activity.getCacheDir(), "outside.png");
        assertTrue(outside.createNewFile());
        PdnAvatarPicker.deleteTemporary(activity, outside.getPath());
        PdnAvatarPicker.deleteTemporary(activity, new File(cache, "../outside.png").getPath());
        assertTrue(outside.exists());

        PdnAvatarPicker.deleteTemporary(activity, copy.getPath());
        assertFalse(copy.exists());
    }

    @Test
    public void pickReportsCancelAndCopyFailures() throws Exception {
        assertEquals("R.OnAvatarPickerCancelled()", pick("R", null));

        // 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte past 5 MiB, must be refused.
        File large = file("large.png", 5 * 1024 * 1024 + 1);
        assertEquals("R.OnAvatarPickerError(too_large)", pick("R", Uri.fromFile(large)));
        // The refused copy leaves nothing behind, and the folder must exist here or list() would
        // give null.
        assertEquals(0, cache.list().length);

        // Points at a file that was never written, so opening it fails.
        assertEquals("R.OnAvatarPickerError(read_failed)",
            pick("R", Uri.fromFile(new File(activity.getFilesDir(), "missing.png"))));
    }

    @Test
    public void pickRefusesWhenBusyUnavailableOrWithoutAPicker() throws Exception {
        // The first request is taken but not answered, so the picker is still busy when Second
        // asks.
        PdnAvatarPicker.pick(activity, "First");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        PdnAvatarPicker.pick(activity, "Second");
        // Indexes count messages from the start of the test, so they rely on the log being empty
        // when it begins.
        assertEquals("Second.OnAvatarPickerError(busy)", messages().get(0));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The busy refusal left the first pick intact: its cancel still reaches First.
        assertEquals("First.OnAvatarPickerCancelled()", messages().get(1));

        PdnAvatarPicker.pick(null, "R");
        assertEquals("R.OnAvatarPickerError(unavailable)", messages().get(2));

        // With activity checks on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, so launching the picker fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        PdnAvatarPicker.pick(activity, "R");
        assertEquals("R.OnAvatarPickerError(launch_failed)", messages().get(3));
    }

    /** Picks for receiver, answers the picker with uri (null cancels) and returns the message. */
    private String pick(String receiver, Uri uri) throws Exception {
        // The awaited message is the first one logged after this count.
        int before = messages().size();
        PdnAvatarPicker.pick(activity, receiver);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel carries no data intent; a success carries the URI as the intent's data.
        shadowOf(activity).receiveResult(request.intent,
            uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            uri == null ? null : new Intent().setData(uri));
        // The copy thread posts its message to the main looper.
        for (int tries = 0; tries < 500 && messages().size() == before; ++tries) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived within 500 tries of 10 ms, about 5 s, this get throws
        // IndexOutOfBoundsException and fails the test.
        return messages().get(before);
    }

    private static File pickedCopy(String message) {
        assertTrue(message, message.startsWith(PICKED));
        // Drops the prefix and the trailing ")".
        return new File(message.substring(PICKED.length(), message.length() - 1));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // Zero-filled, and in the files directory rather than the cache, so the source never lies
        // inside the copy folder.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * Rereads the whole Unity log on every call, so a message's index stays stable.
     */
    private static List<String> messages() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
