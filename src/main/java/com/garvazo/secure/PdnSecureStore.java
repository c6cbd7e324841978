/*
 * Stores small text credentials encrypted with an AES-256 key held in the Android keystore, one
 * file per caller-supplied storage key in the no-backup files folder. A write encrypts the UTF-8
 * text with AES-GCM, frames the IV and ciphertext behind a fixed header and replaces the file
 * atomically. A read parses that frame, checks every length and decrypts with the same key. The
 * storage key names the file through its SHA-256 hash and is also fed to GCM as associated data.
 * Each public method is synchronized on the class, so reads, writes, deletes and the probe never
 * interleave within a process.
 */
package com.garvazo.secure;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class PdnSecureStore {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "pdn.account.resume.v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Four-byte marker whose last byte acts as a format version; decrypt rejects any file whose
     * first four bytes differ.
     */
    private static final byte[] MAGIC = new byte[] { 'P', 'D', 'N', 1 };
    private static final int MAX_SECRET_BYTES = 4096;
    /**
     * Bounds a whole frame: 9 header bytes, up to 32 IV bytes and the ciphertext. For a 4096-byte
     * secret that is 4112 ciphertext bytes, so valid frames stay under it.
     */
    private static final int MAX_PAYLOAD_BYTES = 8192;

    private PdnSecureStore() {
    }

    /**
     * Returns an empty string when no file exists; writeCredential refuses empty credentials, so
     * an empty result means nothing is stored. A file that fails parsing, authentication or the
     * length check throws instead.
     */
    public static synchronized String readCredential(Context context, String storageKey)
            throws Exception {
        Context appContext = requireContext(context);
        AtomicFile file = credentialFile(appContext, storageKey);
        if (!file.getBaseFile().exists()) {
            return "";
        }

        // Using the storage key as associated data means a file copied under another key's name
        // fails GCM authentication, even though the AES key is shared.
        byte[] aad = storageKey.getBytes(StandardCharsets.UTF_8);
        byte[] plain = decrypt(file.readFully(), aad);
        if (plain.length == 0 || plain.length > MAX_SECRET_BYTES) {
            throw new IllegalStateException("Secure credential has an invalid length.");
        }

        return new String(plain, StandardCharsets.UTF_8);
    }

    public static synchronized void writeCredential(Context context, String storageKey,
            String credential) throws Exception {
        Context appContext = requireContext(context);
        if (credential == null || credential.length() == 0) {
            throw new IllegalArgumentException("Credential is empty.");
        }

        byte[] plain = credential.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 2,000 three-byte characters are 6,000
        // bytes and are rejected.
        if (plain.length > MAX_SECRET_BYTES) {
            throw new IllegalArgumentException("Credential is too large.");
        }

        AtomicFile file = credentialFile(appContext, storageKey);
        byte[] aad = storageKey.getBytes(StandardCharsets.UTF_8);
        writeAtomic(file, encrypt(plain, aad));
    }

    public static synchronized void deleteCredential(Context context, String storageKey)
            throws Exception {
        Context appContext = requireContext(context);
        AtomicFile file = credentialFile(appContext, storageKey);
        // AtomicFile.delete also removes any backup copy; checking the base file afterwards turns
        // a silent failure into an exception.
        file.delete();
        if (file.getBaseFile().exists()) {
            throw new IllegalStateException("Credential deletion failed.");
        }
    }

    /**
     * Writes, reads back and deletes a fixed value to confirm the keystore key can encrypt and
     * decrypt on this device, and throws on any failure. It creates the shared key if none exists
     * yet, and its file is deleted even when the round trip fails.
     */
    public static synchronized void probe(Context context) throws Exception {
        Context appContext = requireContext(context);
        AtomicFile file = new AtomicFile(new File(appContext.getNoBackupFilesDir(),
            "pdn-secure-probe-v1"));
        byte[] plain = "pdn-keystore-probe-v1".getBytes(StandardCharsets.UTF_8);
        byte[] aad = "pdn-secure-probe-v1".getBytes(StandardCharsets.UTF_8);
        try {
            writeAtomic(file, encrypt(plain, aad));
            byte[] decrypted = decrypt(file.readFully(), aad);
            // isEqual compares in time that doesn't depend on where the arrays differ.
            if (!MessageDigest.isEqual(plain, decrypted)) {
                throw new IllegalStateException("Secure storage probe did not round-trip.");
            }
        } finally {
            file.delete();
        }
    }

    private static Context requireContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Android context is null.");
        }
        Context app = context.getApplicationContext();
        // Prefers the application context so no activity is held, and falls back to the given
        // context when that is null.
        return app != null ? app : context;
    }

    private static AtomicFile credentialFile(Context context, String storageKey)
            throws Exception {
        // The 128 limit counts UTF-16 chars, not bytes.
        if (storageKey == null || storageKey.length() == 0 || storageKey.length() > 128) {
            throw new IllegalArgumentException("Storage key is invalid.");
        }

        // Hashing maps any key to "pdn-secure-" plus 64 hex digits, a fixed-length name that can't
        // contain path separators.
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(storageKey.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder("pdn-secure-");
        for (byte value : digest) {
            name.append(String.format("%02x", value & 0xff));
        }
        return new AtomicFile(new File(context.getNoBackupFilesDir(), name.toString()));
    }

    private static byte[] encrypt(byte[] plain, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed: the key requires randomized encryption, so the cipher makes a fresh IV
        // on each call, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(aad);
        byte[] cipherText = cipher.doFinal(plain);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length < 12 || iv.length > 32) {
            throw new IllegalStateException("Android returned an invalid GCM IV.");
        }

        // Frame layout is 4 magic bytes, 1 IV-length byte, a 4-byte big-endian ciphertext length,
        // the IV, then the ciphertext with its 16-byte GCM tag. A 10-byte secret with a 12-byte IV
        // gives 4+1+4+12+26 = 47 bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(
            MAGIC.length + 5 + iv.length + cipherText.length);
        DataOutputStream output = new DataOutputStream(buffer);
        output.write(MAGIC);
        output.writeByte(iv.length);
        output.writeInt(cipherText.length);
        output.write(iv);
        output.write(cipherText);
        output.flush();

        byte[] payload = buffer.toByteArray();
        if (payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalStateException("Encrypted credential payload is too large.");
        }

        return payload;
    }

    private static byte[] decrypt(byte[] payload, byte[] aad) throws Exception {
        if (payload == null || payload.length < MAGIC.length + 5
                || payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalStateException("Secure credential payload is malformed.");
        }

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        for (int index = 0; index < MAGIC.length; ++index) {
            int value = input.readByte() & 0xff;
            if (value != MAGIC[index]) {
                throw new IllegalStateException("Secure credential version is invalid.");
            }
        }

        int ivLength = input.readUnsignedByte();
        int cipherLength = input.readInt();
        // The ciphertext must hold at least the 128-bit tag, and the two lengths must exactly
        // match the remaining bytes, so truncated or padded files fail before decryption.
        if (ivLength < 12 || ivLength > 32 || cipherLength < 16
                || cipherLength > MAX_PAYLOAD_BYTES || ivLength + cipherLength != input.available()) {
            throw new IllegalStateException("Secure credential lengths are invalid.");
        }

        byte[] iv = new byte[ivLength];
        byte[] cipherText = new byte[cipherLength];
        input.readFully(iv);
        input.readFully(cipherText);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // getExistingKey reports a missing key rather than generating a new one that could never
        // decrypt this file.
        cipher.init(Cipher.DECRYPT_MODE, getExistingKey(),
            new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        // doFinal verifies the tag over the ciphertext and associated data and throws if either
        // was altered.
        return cipher.doFinal(cipherText);
    }

    /**
     * The key is created only on the first encryption; later calls reuse the alias, so every
     * stored file shares one key.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = loadKeyStore();
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return requireSecretKey(keyStore);
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    private static SecretKey getExistingKey() throws Exception {
        KeyStore keyStore = loadKeyStore();
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            throw new IllegalStateException("Secure credential key is missing.");
        }
        return requireSecretKey(keyStore);
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The Android keystore takes no stream or password, so load(null) only initialises it.
        keyStore.load(null);
        return keyStore;
    }

    private static SecretKey requireSecretKey(KeyStore keyStore) throws Exception {
        Key key = keyStore.getKey(KEY_ALIAS, null);
        // An entry under the alias that isn't a secret key is rejected rather than used for AES.
        if (!(key instanceof SecretKey)) {
            throw new IllegalStateException("Secure credential key has an invalid type.");
        }
        return (SecretKey) key;
    }

    /**
     * finishWrite commits the new bytes in place of the old file. On an exception, failWrite
     * discards the partial write so the previous contents remain, and the error is rethrown.
     */
    private static void writeAtomic(AtomicFile file, byte[] data) throws Exception {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) {
                file.failWrite(output);
            }
            throw error;
        }
    }
}
