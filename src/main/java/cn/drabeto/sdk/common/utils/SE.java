/*
 * Holds one process-wide AES key and uses it to encrypt or decrypt byte arrays in ECB mode with
 * PKCS5 padding. getInstance creates the key on first use.
 */
package cn.drabeto.sdk.common.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what DevUtil and AccountHelper keep in files and preferences (AES).
 */
public class SE {
    private static SE instance;
    private final SecretKeySpec key;

    private SE() {
        byte[] raw;
        try {
            // The key is the 16-byte MD5 digest of a fixed text, which makes it an AES-128 key. It
            // comes out the same on every run, so data written earlier can be decrypted later.
            raw = MessageDigest.getInstance("MD5").digest("cn.drabeto.sdk.store".getBytes("utf-8"));
        } catch (Exception e) {
            // Any exception from the digest step becomes an IllegalStateException, which surfaces
            // from getInstance the first time it is called.
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public static synchronized SE getInstance() {
        if (instance == null) {
            instance = new SE();
        }
        return instance;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * offset and length let a caller decrypt a slice of a larger buffer. The slice length must be
     * a multiple of 16 and its padding must be valid, or doFinal throws.
     */
    public byte[] decrypt(byte[] data, int offset, int length) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data, offset, length);
    }
}
