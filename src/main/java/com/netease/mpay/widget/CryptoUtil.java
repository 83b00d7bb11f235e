package com.netease.mpay.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Digests, the text codec of stored and sent binary values, random bytes and the password cipher.
 */
public class CryptoUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Fixed key of the password cipher, so the same password always gives the same text.
     */
    private static final byte[] PASSWORD_KEY = digest("com.netease.mpay.password".getBytes());

    private static final SecureRandom random = new SecureRandom();

    /**
     * MD5 digest, 16 bytes.
     */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex of the MD5 digest of the UTF-8 bytes.
     */
    public static String digest(String value) {
        return toHex(digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /**
     * URL-safe Base64 on one line: the text holds no '/', so it may be part of a file name.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Inverse of encode; null for null or text that is not such Base64.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[data[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A string meta-data value of the application, or null when there is none.
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta != null ? meta.get(name) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Password strength: the number of character kinds used (digits, lower case, upper case,
     * others), or -1 for an empty password.
     */
    public static int passwordMode(String password) {
        if (password == null || password.length() == 0) {
            return -1;
        }
        boolean digit = false, lower = false, upper = false, other = false;
        for (char c : password.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else {
                other = true;
            }
        }
        return (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
    }

    /**
     * An amount is valid only as plain decimal digits with an optional fraction ("12", "0.99");
     * forms that Double.valueOf also takes, such as "NaN", "Infinity", "1e3" or "2d", are invalid.
     */
    public static boolean isInvalid(String amount) {
        return amount == null || !amount.trim().matches("[0-9]+(\\.[0-9]+)?");
    }

    /**
     * The password cipher: AES with the fixed key, so it is the same on every call.
     */
    public static byte[] encrypt(byte[] data) {
        return AesCipher.encryptAes(data, PASSWORD_KEY);
    }
}
