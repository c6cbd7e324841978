/*
 * Lets a Unity game pick a PNG or JPEG through the system document picker and receive a private
 * copy of it as a file path. The static pick call runs on the UI thread and finds or attaches a
 * headless retained fragment. That fragment launches the picker, and its result handler copies the
 * chosen content into a cache folder on a worker thread. Each outcome reaches a named Unity object
 * as a message: picked with the path, cancelled, or an error code. deleteTemporary lets the game
 * remove a copy once it is done with it.
 */
package com.garvazo.avatar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

public final class PdnAvatarPicker extends Fragment {
    /**
     * Matches this fragment's own picker result in onActivityResult; results carrying any other
     * code are ignored.
     */
    private static final int REQUEST_IMAGE = 49173;
    private static final String TAG = "pdn-avatar-picker-fragment";
    private static final String CACHE_DIRECTORY = "pdn-avatar-picker";
    /**
     * 5 MiB, or 5,242,880 bytes; a copy that reads past this is discarded and reported as
     * too_large.
     */
    private static final long MAX_BYTES = 5L * 1024L * 1024L;

    private String receiverName;
    /**
     * True from launch until the picker returns, so a second pick in that window gets busy instead
     * of replacing the receiver.
     */
    private boolean waiting;

    public PdnAvatarPicker() {
    }

    /**
     * Returns at once: the lookup, attachment and launch happen later on the UI thread, and
     * failures are reported through send. With a null or empty receiver, send drops the message,
     * so such a call has no visible effect.
     */
    public static void pick(final Activity activity, final String receiver) {
        if (activity == null || receiver == null || receiver.length() == 0) {
            send(receiver, "OnAvatarPickerError", "unavailable");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager manager = activity.getFragmentManager();
                    PdnAvatarPicker fragment;
                    // Reusing the tagged fragment keeps one picker host per activity, so its
                    // waiting flag can catch overlapping picks.
                    Fragment existing = manager.findFragmentByTag(TAG);
                    if (existing instanceof PdnAvatarPicker) {
                        fragment = (PdnAvatarPicker) existing;
                    } else {
                        fragment = new PdnAvatarPicker();
                        manager.beginTransaction()
                            .add(fragment, TAG)
                            .commitAllowingStateLoss();
                        // Runs the add now so the fragment is attached before begin calls
                        // startActivityForResult on it.
                        manager.executePendingTransactions();
                    }
                    fragment.begin(receiver);
                } catch (Exception ignored) {
                    send(receiver, "OnAvatarPickerError", "launch_failed");
                }
            }
        });
    }

    public static void deleteTemporary(Activity activity, String path) {
        if (activity == null || path == null || path.length() == 0) {
            return;
        }

        try {
            Context context = activity.getApplicationContext();
            // Both paths are canonicalized so ".." segments and symbolic links resolve before the
            // comparison. Only a file whose direct parent is the picker cache folder is deleted; a
            // path into a subfolder or anywhere else is ignored.
            File cacheRoot = new File(context.getCacheDir(), CACHE_DIRECTORY).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            File parent = target.getParentFile();
            if (parent != null && parent.equals(cacheRoot)) {
                deleteQuietly(target);
            }
        } catch (Exception ignored) {
            // Cleanup only deletes exact app-cache children and never needs to block Unity.
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Retaining keeps receiverName and waiting across activity recreation while the picker is
        // open, so the result lands on the instance that launched it.
        setRetainInstance(true);
    }

    private void begin(String receiver) {
        if (waiting) {
            send(receiver, "OnAvatarPickerError", "busy");
            return;
        }

        receiverName = receiver;
        waiting = true;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] { "image/png", "image/jpeg" });
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_IMAGE);
        } catch (Exception error) {
            // Clears the flag so a failed launch doesn't leave every later pick answered with
            // busy.
            waiting = false;
            send(receiverName, "OnAvatarPickerError", "launch_failed");
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_IMAGE) {
            return;
        }

        // Cleared before any outcome is sent, so the receiver can start a new pick from its
        // message handler.
        waiting = false;
        String receiver = receiverName;
        // A back press or an empty selection counts as cancellation and is sent with an empty
        // payload.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            send(receiver, "OnAvatarPickerCancelled", "");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            send(receiver, "OnAvatarPickerError", "read_failed");
            return;
        }

        // The worker gets the application context and the URI, not the activity, so the copy can
        // finish after the activity is gone.
        final Context context = activity.getApplicationContext();
        final Uri uri = data.getData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyToCache(context, uri, receiver);
            }
        }, "pdn-avatar-picker-copy").start();
    }

    private static void copyToCache(Context context, Uri uri, String receiver) {
        File file = null;
        try {
            File cacheRoot = new File(context.getCacheDir(), CACHE_DIRECTORY);
            if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
                throw new IllegalStateException("Could not create cache directory");
            }
            // Each copy first empties the folder, so a path from an earlier pick stays valid only
            // until the next pick's copy starts.
            deleteStaleFiles(cacheRoot);

            // A random name per copy avoids clashing with a file the game may still be reading.
            file = new File(cacheRoot, "avatar-" + UUID.randomUUID() + ".image");
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IllegalStateException("Could not open content URI");
            }

            boolean tooLarge = false;
            try {
                FileOutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long copied = 0L;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        copied += count;
                        // The total is checked before writing, so the chunk that crosses the limit
                        // is never written. For example, if each read fills the 16 KiB buffer, a 6
                        // MiB image writes 320 chunks (5,242,880 bytes), and the next read breaks
                        // out.
                        if (copied > MAX_BYTES) {
                            tooLarge = true;
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                    // Syncs the descriptor so the bytes are on storage before the path goes to
                    // Unity.
                    output.getFD().sync();
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }

            if (tooLarge) {
                deleteQuietly(file);
                send(receiver, "OnAvatarPickerError", "too_large");
                return;
            }

            send(receiver, "OnAvatarPickerPicked", file.getAbsolutePath());
        } catch (Exception error) {
            // file is still null if the failure came before the name was chosen, and deleteQuietly
            // accepts that.
            deleteQuietly(file);
            send(receiver, "OnAvatarPickerError", "read_failed");
        }
    }

    private static void deleteStaleFiles(File cacheRoot) {
        File[] files = cacheRoot.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteQuietly(file);
        }
    }

    private static void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        try {
            file.delete();
        } catch (Exception ignored) {
            // Best-effort cleanup; avatar deletion must not overwrite the primary result.
        }
    }

    /**
     * Delivers through UnitySendMessage on the current Unity activity's UI thread when there is
     * one, otherwise on the calling thread. This way worker-thread results arrive like UI-thread
     * ones. A null payload becomes an empty string.
     */
    private static void send(final String receiver, final String method,
            final String payload) {
        if (receiver == null || receiver.length() == 0) {
            return;
        }

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(receiver, method,
                    payload == null ? "" : payload);
            }
        };

        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            run.run();
        }
    }
}
