/*
 * Checks that AccountStore keeps device, account and config records in SharedPreferences, and that
 * a second store on the same activity reads them back. It also checks that each game key gets its
 * own file and how removing accounts moves the last-account pointer. A corrupted device entry must
 * load as empty while the accounts still load. prefs() rebuilds the preferences file name from the
 * app key, so the tampering test can reach the raw entries directly.
 */
package com.netease.mpay.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.AccountStore;
import com.netease.mpay.widget.CryptoUtil;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredRecordTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SharedPreferences prefs(String appKey) {
        // The file name is a fixed prefix plus the encoded digest of the app key. If the store
        // names its files differently, getString below returns null and the tampering test fails.
        String name = "com.netease.mpay.int.extra." + CryptoUtil.encode(CryptoUtil.digest(appKey.getBytes()));
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void recordsSurviveStoreAndLoad() {
        AccountStore store = new AccountStore(activity, "game1");
        store.saveDevice("dev1", new byte[] {1, 2, 3}, "urs1", "nonce1");
        store.saveAccount("game1", "player", "token1", 2, null, null, null, false, true);
        ConfigInfo config = new ConfigInfo();
        config.guestLoginEnabled = false;
        config.forumUrl = "http://127.0.0.1/forum";
        config.expireTime = 42;
        store.saveConfig(config);

        // A second instance is used for the reads, so the values have to come back through storage
        // rather than from the saving object.
        AccountStore again = new AccountStore(activity, "game1");
        DeviceRecord device = again.loadDevice();
        assertEquals("dev1", device.deviceId);
        assertArrayEquals(new byte[] {1, 2, 3}, device.deviceKey);
        // deviceInfo holds the fourth saveDevice argument; the third, "urs1", is not checked here.
        assertEquals("nonce1", device.deviceInfo);
        AccountRecord account = again.getLastAccount();
        assertEquals("player", account.accountName);
        assertEquals("token1", account.token);
        ConfigInfo loaded = again.loadConfig();
        assertFalse(loaded.guestLoginEnabled);
        assertEquals("http://127.0.0.1/forum", loaded.forumUrl);
        assertEquals(42, loaded.expireTime);
        // each game has its own file
        assertNull(new AccountStore(activity, "game2").loadDevice().deviceId);
    }

    /** Removing an account keeps the last-account pointer unless it points at that account. */
    @Test
    public void removingAnAccountMovesThePointerOnlyOffItself() {
        AccountStore store = new AccountStore(activity, "game1");
        // alice is saved last, so the last-account pointer is on alice when bob is removed.
        store.saveAccount("u2", "bob", "t2", 1, null, null, null, true, true);
        store.saveAccount("u1", "alice", "t1", 1, null, null, null, true, true);

        store.removeAccount("bob", "u2", 1, null);
        assertEquals("alice", new AccountStore(activity, "game1").getLastAccount().accountName);

        HashMap<String, String> extras = new HashMap<>();
        extras.put("11", "carol@mail.example");
        // carol is saved with one extra entry and becomes the last account; removing her leaves
        // the pointer null rather than moving it to alice.
        store.saveAccount("u3", "carol", "t3", 4, null, null, null, true, true, extras);
        store.removeAccount("carol", "u3", 4, null);
        assertNull(new AccountStore(activity, "game1").loadAccounts().lastAccountName);
    }

    @Test
    public void tamperedRecordIsRefused() {
        AccountStore store = new AccountStore(activity, "game1");
        store.saveDevice("dev1", new byte[] {1, 2, 3}, "urs1", "nonce1");
        store.saveAccount("game1", "player", "token1", 2, null, null, null, false, true);
        // The device record is stored under "dev" as encoded text, so it can be decoded, altered
        // and written back.
        String stored = prefs("game1").getString("dev", null);
        byte[] blob = CryptoUtil.decode(stored);
        // Flips the lowest bit of the middle byte, a change of one bit in the stored record.
        blob[blob.length / 2] ^= 1;
        prefs("game1").edit().putString("dev", CryptoUtil.encode(blob)).commit();

        AccountStore again = new AccountStore(activity, "game1");
        assertNull(again.loadDevice().deviceId);
        // Only the device entry was altered, so the one saved account still loads.
        assertTrue(again.loadAccounts().items.size() == 1);
    }
}
