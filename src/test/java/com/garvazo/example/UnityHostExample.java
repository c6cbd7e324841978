/*
 * Drives both plug-in parts end to end and prints each step. It first picks an avatar: it answers
 * the picker with the file from the avatar property, or cancels when that property is empty. It
 * waits up to ten seconds for Unity's reply, and on success prints the copy's size and deletes it.
 * If a credential is given, it then writes it, reads it, deletes it, reads it again and probes the
 * store. Every Unity message is echoed to standard output once, through the running index printed.
 */
package com.garvazo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreStandIn;

import com.garvazo.avatar.PdnAvatarPicker;
import com.garvazo.secure.PdnSecureStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.Security;
import java.util.List;

/**
 * The start: plays the Unity game's part under Robolectric. Its name keeps it out of the test run;
 * run it with mvn -q test -Dtest=UnityHostExample and -Davatar=FILE, -Dcredential=TEXT, -Dkey=KEY.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the next Unity log entry to print; it only grows, so each message is printed once
     * across calls.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Android registers its keystore provider when the app starts; the stand-in takes its place.
        Security.addProvider(new AndroidKeyStoreStandIn());

        // An empty default makes the picker be cancelled.
        pickAvatar(activity, System.getProperty("avatar", ""));
        String credential = System.getProperty("credential");
        // Without a credential property the store is never touched; the key defaults to "account".
        if (credential != null) {
            storeCredential(activity, System.getProperty("key", "account"), credential);
        }
    }

    private void pickAvatar(Activity activity, String avatar) throws Exception {
        PdnAvatarPicker.pick(activity, "AvatarReceiver");
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Null when the pick started no activity; any message it sent at once is still picked up
        // by the wait below.
        if (request != null) {
            // The person at the picker chooses the given file, or cancels when there is none.
            if (avatar.length() == 0) {
                shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            } else {
                Intent data = new Intent().setData(Uri.fromFile(new File(avatar).getAbsoluteFile()));
                shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
            }
        }

        // Polls every 10 ms for up to 10,000 ms, idling the main looper so the copy thread's
        // posted message runs; it stops at the first batch of new messages, keeping the last.
        String message = null;
        for (long end = System.currentTimeMillis() + 10000L;
                message == null && System.currentTimeMillis() < end; Thread.sleep(10L)) {
            shadowOf(Looper.getMainLooper()).idle();
            message = printMessages();
        }
        String picked = "AvatarReceiver.OnAvatarPickerPicked(";
        if (message != null && message.startsWith(picked)) {
            // The path lies between the prefix and the final ")".
            File copy = new File(message.substring(picked.length(), message.length() - 1));
            System.out.println("copy size: " + copy.length() + " bytes");
            PdnAvatarPicker.deleteTemporary(activity, copy.getPath());
            // True when deleteTemporary removed the copy.
            System.out.println("copy deleted: " + !copy.exists());
        }
    }

    private void storeCredential(Activity activity, String key, String credential) {
        try {
            // The first step that throws ends the sequence, so later steps do not run.
            PdnSecureStore.writeCredential(activity, key, credential);
            System.out.println("read: " + PdnSecureStore.readCredential(activity, key));
            PdnSecureStore.deleteCredential(activity, key);
            // A deleted key reads back as an empty string.
            System.out.println("read after delete: " + PdnSecureStore.readCredential(activity, key));
            PdnSecureStore.probe(activity);
            System.out.println("probe: ok");
        } catch (Exception error) {
            // Unity's C# sees the exception's message, so it is the step's result.
            System.out.println(error.getMessage());
        }
    }

    /** Prints the Unity messages not yet printed and returns the last, or null when none. */
    private String printMessages() {
        // The list holds every entry logged so far; printed skips those already shown.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String last = null;
        for (; printed < logs.size(); ++printed) {
            last = logs.get(printed).msg;
            System.out.println(last);
        }
        return last;
    }
}
