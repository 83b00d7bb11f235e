/*
 * Unit checks of the widget helpers: CryptoUtil's text codec and digest, AesCipher's round trip
 * and its failures, CallbackRegistry ids, the open-id rule of InputValidator, and how the loading
 * layout draws. Each failure case is expected to return null rather than throw.
 */
package com.netease.mpay.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.netease.mpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    public void codecRoundTripHoldsNoSlashAndRefusesBadText() {
        // In 6-bit groups 0xff 0xff 0xfe are 63, 63, 63, 62, which are '/' and '+' in standard
        // Base64, so the encoding must map them to other characters.
        byte[] data = {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 0x3e, 0x3f};
        String text = CryptoUtil.encode(data);
        assertFalse(text, text.contains("/"));
        assertArrayEquals(data, CryptoUtil.decode(text));
        // Text that is not valid for the codec, and null, both decode to null instead of throwing.
        assertNull(CryptoUtil.decode("not*base64!"));
        assertNull(CryptoUtil.decode(null));
    }

    @Test
    public void digestIsMd5() {
        // The digest of empty input is 16 bytes; the String overload returns lowercase hex of the
        // digest.
        assertEquals(16, CryptoUtil.digest(new byte[0]).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.digest("abc"));
    }

    @Test
    public void aesRoundTripAndFailures() {
        // A random 16-byte key; the wrong key, a 5-byte ciphertext and a 5-byte key all give null.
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
        // Ids are non-negative and distinct for each registration.
        assertTrue(a >= 0 && b >= 0 && a != b);
        assertEquals("b", registry.get(b));
        registry.remove(b);
        // After remove the id resolves to null, while the other registration is kept.
        assertNull(registry.get(b));
        assertEquals("a", registry.get(a));
    }

    @Test
    public void openIdIsAMailAddress() {
        assertTrue(InputValidator.isValidMpayOpenId("player@mail.example"));
        assertFalse(InputValidator.isValidMpayOpenId("player"));
        // Null is refused rather than throwing.
        assertFalse(InputValidator.isValidMpayOpenId(null));
    }

    /** The pay page's loading screen, as it is laid out and drawn while the pay methods are fetched. */
    @Test
    public void loadingScreenDrawsTheSpinnerAndTheLogo() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        page.setContentView(R.layout.netease_mpay__progress_layout);
        // Idling the main looper runs the layout pass; without it the decor view may still be 0 by
        // 0, and Bitmap.createBitmap refuses a zero size.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = page.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(canvas);
        // Robolectric's canvas records a text description of the drawing calls, which names each
        // drawable drawn.
        String drawn = shadowOf(canvas).getDescription();
        assertTrue(drawn, drawn.contains("drawable/netease_mpay__progress_loading scaled to"));
        assertTrue(drawn, drawn.contains("drawable/netease_mpay__progress_logo"));
    }
}
