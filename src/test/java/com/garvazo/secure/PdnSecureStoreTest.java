package com.garvazo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import androidkeystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class PdnSecureStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Android registers its keystore provider when the app starts; the stand-in takes its place.
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    @Test
    public void writeThenReadGivesTheCredentialBack() throws Exception {
        PdnSecureStore.writeCredential(context, "account", "s3cret \u00e9");
        assertEquals("s3cret \u00e9", PdnSecureStore.readCredential(context, "account"));
        // A key never written reads as "", not as an exception.
        assertEquals("", PdnSecureStore.readCredential(context, "never-written"));
    }

    @Test
    public void deleteMakesALaterReadEmpty() throws Exception {
        PdnSecureStore.writeCredential(context, "account", "s3cret");
        PdnSecureStore.deleteCredential(context, "account");
        assertEquals("", PdnSecureStore.readCredential(context, "account"));
    }

    @Test
    public void probeRoundTripsAndLeavesNoFile() throws Exception {
        PdnSecureStore.probe(context);
        // "[]" means the no-backup folder is empty, so probe removes whatever it wrote.
        assertEquals("[]", Arrays.toString(context.getNoBackupFilesDir().list()));
    }

    @Test
    public void refusesInvalidCredentialsAndStorageKeys() throws Exception {
        char[] big = new char[4097];
        Arrays.fill(big, 'x');
        char[] longKey = new char[129];
        Arrays.fill(longKey, 'k');
        // Empty credential, a 4097-character credential, empty key and a 129-character key; each
        // must be refused.
        String[][] cases = {
            { "account", "" }, { "account", new String(big) },
            { "", "s3cret" }, { new String(longKey), "s3cret" },
        };
        for (String[] refused : cases) {
            try {
                PdnSecureStore.writeCredential(context, refused[0], refused[1]);
                // Lengths, not the strings, go into the failure message, since the long ones would
                // flood it.
                fail("accepted " + refused[0].length() + "/" + refused[1].length());
            } catch (IllegalArgumentException expected) {
                // Refused before anything is written.
            }
        }
        // No refused call left a file.
        assertEquals("[]", Arrays.toString(context.getNoBackupFilesDir().list()));
    }

    @Test
    public void aCredentialFileMovedToAnotherKeyFailsToRead() throws Exception {
        File folder = context.getNoBackupFilesDir();
        PdnSecureStore.writeCredential(context, "first", "one");
        // The only file so far, so index 0 is the one for "first".
        File first = folder.listFiles()[0];
        PdnSecureStore.writeCredential(context, "second", "two");
        // listFiles gives no set order, so the second file is whichever one is not the first.
        File second = folder.listFiles()[0].equals(first) ? folder.listFiles()[1]
            : folder.listFiles()[0];
        // Overwrites the "second" file with ciphertext made for "first".
        Files.write(second.toPath(), Files.readAllBytes(first.toPath()));
        // The original file still decrypts under its own key.
        assertEquals("one", PdnSecureStore.readCredential(context, "first"));
        try {
            PdnSecureStore.readCredential(context, "second");
            fail("decrypted under another storage key");
        } catch (AEADBadTagException expected) {
            // The storage key is the AAD, so GCM authentication fails.
        }
    }
}
