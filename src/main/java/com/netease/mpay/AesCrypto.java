/*
 * Encrypts a byte array with AES in ECB mode with PKCS7 padding, wrapping the given bytes directly
 * as the key. Every cipher setup or encryption failure is swallowed and reported as a null result.
 */
package com.netease.mpay;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] cryptoBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cryptoBytes = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException  | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // encryption failed, null is returned
        }
        // Callers must check for null, which comes back when the algorithm is unavailable, the key
        // length is not valid for AES or doFinal fails.
        return cryptoBytes;
    }
}
