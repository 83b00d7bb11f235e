package com.netease.mpay.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void codecRoundTripHoldsNoSlashAndRefusesBadText() {
        byte[] data = {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 0x3e, 0x3f};
        String text = CryptoUtil.encode(data);
        assertFalse(text, text.contains("/"));
        assertArrayEquals(data, CryptoUtil.decode(text));
        assertNull(CryptoUtil.decode("not*base64!"));
        assertNull(CryptoUtil.decode(null));
    }

    @Test
    public void digestIsMd5() {
        assertEquals(16, CryptoUtil.digest(new byte[0]).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.digest("abc"));
    }

    @Test
    public void aesRoundTripAndFailures() {
        byte[] key = CryptoUtil.randomBytes(16);
        byte[] plain = "record".getBytes();
        byte[] sealed = AesCipher.encryptAes(plain, key);
        assertArrayEquals(plain, AesCipher.decryptAes(sealed, key));
        assertNull(AesCipher.decryptAes(sealed, CryptoUtil.randomBytes(16)));
        assertNull(AesCipher.decryptAes(new byte[5], key));
        assertNull(AesCipher.encryptAes(plain, new byte[5]));
    }

    @Test
    public void callbackRegistry() {
        CallbackRegistry<String> registry = new CallbackRegistry<String>();
        long a = registry.register("a");
        long b = registry.register("b");
        assertTrue(a >= 0 && b >= 0 && a != b);
        assertEquals("b", registry.get(b));
        registry.remove(b);
        assertNull(registry.get(b));
        assertEquals("a", registry.get(a));
    }

    @Test
    public void openIdIsAMailAddress() {
        assertTrue(InputValidator.isValidMpayOpenId("player@mail.example"));
        assertFalse(InputValidator.isValidMpayOpenId("player"));
        assertFalse(InputValidator.isValidMpayOpenId(null));
    }
}
