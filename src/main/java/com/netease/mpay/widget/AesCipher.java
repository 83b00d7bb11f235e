/*
 * Both directions first reject null data or a null or empty key. Encryption is handed to
 * AesCrypto, while decryption builds its own Cipher.
 */
package com.netease.mpay.widget;

import com.netease.mpay.AesCrypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS7Padding with a 16, 24 or 32 byte key. Both directions give null on failure.
 */
public class AesCipher {
    public static byte[] encryptAes(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        return AesCrypto.encrypt(data, key);
    }

    public static byte[] decryptAes(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        try {
            // A missing transformation, a key of the wrong length and bad padding are all
            // GeneralSecurityException subclasses, so the catch turns each of them into null.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
