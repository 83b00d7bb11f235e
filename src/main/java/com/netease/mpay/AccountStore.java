/*
 * Persists account, device, config, status and server-domain records in one private
 * SharedPreferences file whose name is derived from a digest of the app key. Every record goes
 * through the same path: the record's toBytes output is wrapped with a random prefix and a digest
 * suffix, AES-encrypted under the device key, encoded to a string, and stored under a fixed key
 * such as "data", "dev" or "config". Loading reverses this, and any failed step leaves the record
 * at its freshly constructed state. Account methods each load the list anew, edit it, and save it
 * whole, so no list is shared between calls. migratePrefsFiles moves older fixed-name files to the
 * derived names.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.data.ByteCodec;
import com.netease.mpay.data.ConfigInfo;
import com.netease.mpay.data.DeviceRecord;
import com.netease.mpay.data.AccountListRecord;
import com.netease.mpay.data.AccountRecord;
import com.netease.mpay.data.ServerDomainMap;
import com.netease.mpay.data.StatusRecord;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.CryptoUtil;
import com.netease.mpay.widget.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds no cached records; the only state is the activity and the preference file names computed
 * in the constructor.
 */
public class AccountStore {

    private String prefsFileName;
    private String prefsName;
    private String extraPrefsFileName;
    private String extraPrefsName;


    private Activity activity;
    private String appKey;


    /**
     * Returns a new list; a null input gives null, null elements are copied as null, and the first
     * element of another type throws before anything is returned.
     */
    public static <T> ArrayList<T> castList(ArrayList<?> o, Class<T> cls) throws ClassCastException {
        if (o == null) {
            return null;
        }
        
        ArrayList<T> result = new ArrayList<T>();

        for (Object elm : o) {
            if (null != elm && !cls.isAssignableFrom(elm.getClass())) {
                throw new ClassCastException("Cannot cast to ArrayList<" + cls.getSimpleName() + ">, elm " + elm + " is not a " + cls.getSimpleName());
            } else {
                result.add(cls.cast(elm));
            }
        }
        return result;
    }

    /**
     * Checks each key and its value against the given classes and copies them into a new map; a
     * null map gives null, and null keys or values pass unchecked.
     */
    public static <K, V> HashMap<K, V> castMap(HashMap<?, ?> o, Class<K> kc, Class<V> vc) throws ClassCastException {
        if (o == null) {
            return null;
        }

        HashMap<K, V> result = new HashMap<K, V>();

        // Iterates over a snapshot array of the keys rather than over the live key set.
        for (Object k : o.keySet().toArray()) {
            if (null != k && !kc.isAssignableFrom(k.getClass())) {
                throw new ClassCastException("Cannot cast to HashMap<" + kc.getSimpleName() + ", " + vc.getSimpleName()
                        + ">, key " + k + " is not a " + kc.getSimpleName());
            }
            Object v = o.get(k);
            if (null != v && !vc.isAssignableFrom(v.getClass())) {
                throw new ClassCastException("Cannot cast to HashMap<" + kc.getSimpleName() + ", " + vc.getSimpleName()
                        + ">, value " + v + " is not a " + vc.getSimpleName());
            }   
            result.put(kc.cast(k), vc.cast(v));
        }
        return result;
    }

    public AccountStore(Activity activity, String appKey) {

        this.activity = activity;
        this.appKey = appKey;
        // Hashing the app key gives each app key its own file names, so two keys on one device
        // never share records; a null appKey throws here.
        String hash = CryptoUtil.encode(CryptoUtil.digest(appKey.getBytes()));
        prefsName = "com.netease.mpay.int." + hash;
        extraPrefsName = "com.netease.mpay.int.extra." + hash;

        // Debug builds use separate fixed file names, so migratePrefsFiles moves the sandbox files
        // instead of the release ones.
        if (GlobalConfig.isDebug) {
            prefsFileName = "com.netease.mpay.netease_mobile_game_sdk_sandbox";
            extraPrefsFileName = "com.netease.mpay.netease_mobile_game_sdk_extra_sandbox";
        } else {
            prefsFileName = "com.netease.mpay.netease_mobile_game_sdk";
            extraPrefsFileName = "com.netease.mpay.netease_mobile_game_sdk_extra";
        }
    }
    
    /**
     * Clears the token, extras "8" and the confirmed flag; extras must not be null, or remove
     * throws.
     */
    private void resetRecord(AccountRecord im) {
        im.token = null;
        im.extras.remove("8");
        im.confirmed = false;
    }

    /**
     * A missing or empty key, an undecodable string, or a blob that fails decryption or its digest
     * check all return without touching the record, so callers get its default field values.
     */
    private void loadRecord(final String key, final ByteCodec record) {
        String raw = prefs().getString(key, "");
        if (!TextUtils.isEmpty(raw)) {
            byte[] cipherBytes = CryptoUtil.decode(raw);
            if (cipherBytes != null) {
                byte[] clearBytes = decryptBlob(cipherBytes);
                if (clearBytes != null) {
                    record.fromBytes(clearBytes);
                }
            }
        }
    }

    // layout before encryption: 16 random bytes, payload, 16-byte digest of the payload
    private byte[] encryptBlob(byte[] clearBlob) {
        // Only the first 16 bytes of the digest are stored; a 10-byte payload gives a 42-byte
        // buffer before AES.
        byte[] hash = CryptoUtil.digest(clearBlob);
        byte[] buffer = new byte[clearBlob.length + 16 + 16];
        copyBytes(CryptoUtil.randomBytes(16), 0, 16, buffer, 0);
        copyBytes(clearBlob, 0, clearBlob.length, buffer, 16);
        copyBytes(hash, 0, 16, buffer, clearBlob.length + 16);
        // The key comes from the device, so blobs saved on one device are not expected to load on
        // another.
        return AesCipher.encryptAes(buffer, DeviceInfo.getDeviceKey(this.activity));
    }

    /**
     * Copies src[start, end) into dst at dstStart. An empty range writes nothing and returns null.
     */
    private byte[] copyBytes(byte[] src, int start, int end, byte[] dst, int dstStart) {
        // Callers ignore the return value; there is no bounds check, so a dst shorter than
        // dstStart plus the range length throws.
        if (end - start <= 0) {
            return null;
        }
        for (int i = start; i < end; i++) {
            dst[i - start + dstStart] = src[i];
        }
        return dst;
    }

    /**
     * Replaces only this record's key; every save also writes "version" = 1, and commit writes
     * synchronously before returning.
     */
    private void saveRecord(String name, final ByteCodec record) {
        byte[] clearText = record.toBytes();
        byte[] blob = encryptBlob(clearText);
        SharedPreferences pref = prefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("version", 1);
        editor.putString(name, CryptoUtil.encode(blob));
        editor.commit();
    }

    private byte[] decryptBlob(byte[] blob) {
        byte[] clearBlob = AesCipher.decryptAes(blob, DeviceInfo.getDeviceKey(this.activity));
        if (clearBlob == null) {
            return null;
        }
        // A plaintext of 32 bytes or fewer has no payload between the 16-byte prefix and the
        // 16-byte digest and is rejected. For 42 bytes, the payload is bytes 16 to 25 and the
        // stored digest is bytes 26 to 41.
        if (clearBlob.length - 16 - 16 <= 0) {
            return null;
        }
        byte[] clearBytes = new byte[clearBlob.length - 16 - 16];
        copyBytes(clearBlob, 16, clearBlob.length - 16, clearBytes, 0);
        byte[] hash = new byte[16];
        copyBytes(clearBlob, clearBlob.length - 16, clearBlob.length, hash, 0);
        byte[] hashRe = CryptoUtil.digest(clearBytes);
        // A digest mismatch, for example from data decrypted under a different device key, makes
        // the caller keep the record's defaults.
        if (!Arrays.equals(hash, hashRe)) {
            return null;
        }
        return clearBytes;
    }

    private void removePref(String name) {
        SharedPreferences pref = prefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(name);
        editor.commit();
    }

    private void renamePrefsFile(String oldName, String newName) {
        final String prefFileDir;
        try {
            // getFilesDir can return null, and calling getParent on it throws; the rename is then
            // skipped silently.
            prefFileDir = this.activity.getFilesDir().getParent() + "/shared_prefs/";
        } catch (NullPointerException e) {
            return;
        }
        File oldFile = new File(prefFileDir + oldName + ".xml");
        File newFile = new File(prefFileDir + newName + ".xml");
        // Renames only when the old file exists and the new one does not, so existing data under
        // the new name is never overwritten; a failed renameTo is ignored.
        if (oldFile.exists() && !newFile.exists()) {
            oldFile.renameTo(newFile);
        }
    }

    private SharedPreferences prefs() {
        // Every record key lives in the file named by extraPrefsName.
        return this.activity.getSharedPreferences(extraPrefsName, Context.MODE_PRIVATE);
    }

    private ServerDomainMap loadServerDomains() {
        ServerDomainMap sdm = new ServerDomainMap();
        loadRecord("server_domain", sdm);
        return sdm;
    }
    
    /**
     * Returns the first record in list order that matches, or null; the name comparison ignores
     * case, the type must be equal.
     */
    public AccountRecord findAccount(String name, String guid, int type) {
        AccountRecord im = null;
        AccountListRecord acc = loadAccounts();

        String code = null;

        for (AccountRecord rec : acc.items) {
            // code is not reset per record, so a record with null extras is compared against the
            // last extras "11" value read before it.
            if (rec.extras != null)
                code = rec.extras.get("11");

            // The guid is compared only when it is non-blank and a code is present; a guid of "  "
            // or null falls back to name and type alone.
            if (guid != null && guid.trim().length() > 0 && code != null) {
                if (rec.accountName.equalsIgnoreCase(name) && rec.status == type && code.equals(guid)) {
                    im = rec;
                    break;
                }
            } else {
                if (rec.accountName.equalsIgnoreCase(name) && rec.status == type) {
                    im = rec;
                    break;
                }
            }
        }

        return im;
    }

    /**
     * Loads the list itself and saves it when a record is removed.
     */
    public AccountRecord removeAccount(String accountName, String userId, int loginType, String token) {
        return removeAccount(accountName, userId, loginType, token, null);
    }

    /**
     * When accounts is given, it is edited in place and not saved; the caller must save it.
     * Otherwise the loaded list is saved only if something was removed.
     */
    public AccountRecord removeAccount(String accountName, String userId, int loginType, String token, AccountListRecord accounts) {
        AccountRecord im = null;
        boolean acc_break = false;

        AccountListRecord acc = (accounts == null) ? loadAccounts() : accounts;

        for (AccountRecord rec : acc.items) {
            if (rec.accountName.equalsIgnoreCase(accountName) && rec.status == loginType) {
                if (rec.userId.equals(userId)) {
                    // A null token matches any stored token.
                    acc_break = token == null || (rec.token != null && token.equals(rec.token));
                    if (acc_break) {
                        im = rec;
                        // Removing inside the for-each is only followed by the break, so the
                        // iterator never advances after the removal.
                        acc.items.remove(rec);

                        // Clears the last-account pointer (type -1) when it refers to the removed
                        // entry.
                        if (acc.lastAccountType == loginType && (accountName.equalsIgnoreCase(acc.lastAccountName)
                                || (acc.lastAccountCode != null && acc.lastAccountCode.equals(rec.extras.get("11"))))) {
                            acc.lastAccountCode = null;
                            acc.lastAccountType = -1;
                            acc.lastAccountName = null;
                        }
                    }
                    // only the first record matching name, login type and user id is considered
                    break;
                }
            }
        }
        // A list passed in by the caller is never saved here, which lets saveAccountFull combine
        // removal and insertion into one save.
        if (accounts == null) {
            if (im != null) {
                saveRecord("data", acc);
            }
        }
        return im;
    }

    /**
     * Returns the token of the last record of userId that has one, and clears the tokens that
     * match token (all of them when token is null). Saves only if some token was found.
     */
    public String consumeToken(String userId, String token) {
        AccountListRecord acc = loadAccounts();

        String lastToken = null;
        for (AccountRecord im : acc.items) {
            // The user id comparison ignores case; the scan covers the whole list.
            if (im.userId.equalsIgnoreCase(userId)) {
                if (im.token != null) {
                    // Later matches overwrite earlier ones. Example: records with tokens "x" then
                    // "y" and token "x" return "y" and clear only the first record's token.
                    lastToken = new String(im.token);
                }
                if (token == null || (im.token != null && token.equals(im.token))) {
                    im.token = null;
                }
            }
        }
        // If no record of this user had a token, nothing can have changed, so the save is skipped.
        if (lastToken != null) {
            saveRecord("data", acc);
        }
        return lastToken;
    }

    /**
     * Returns the loaded records themselves in stored order; changing them has no effect until a
     * later save writes a list holding them.
     */
    public ArrayList<AccountRecord> listAccountsByType(int type) {
        AccountListRecord acc = loadAccounts();

        ArrayList<AccountRecord> accounts = new ArrayList<AccountRecord>();
        for (AccountRecord im : acc.items) {
            if (im.status == type) {
                accounts.add(im);
            }
        }
        return accounts;
    }

    /**
     * Matches the user id ignoring case and returns records in stored order.
     */
    public ArrayList<AccountRecord> listAccountsByUserId(String userId) {
        ArrayList<AccountRecord> accounts = new ArrayList<AccountRecord>();
        AccountListRecord acc = loadAccounts();

        for (AccountRecord im : acc.items) {
            if (im.userId.equalsIgnoreCase(userId)) {
                accounts.add(im);
            }
        }
        return accounts;
    }

    /**
     * Call before anything reads prefs(), so that the records are opened under the new name.
     */
    public void migratePrefsFiles() {
        renamePrefsFile(prefsFileName, prefsName);
        renamePrefsFile(extraPrefsFileName, extraPrefsName);
    }
    /**
     * Overwrites the whole "daren" record.
     */
    public void saveDaren(final StatusRecord record) {
        saveRecord("daren", record);
    }

    /**
     * Stored under "config", whose presence loadConfig also checks.
     */
    public void saveConfig(final ConfigInfo info) {
        saveRecord("config", info);
    }

    /**
     * Uses makeLast true and null extras.
     */
    public void saveAccount(String userId, String accountName, String token, int loginType, String bindUserId, String clientUsername, String udid,
            boolean paid, boolean confirmed) {
        this.saveAccountFull(userId, accountName, token, loginType, bindUserId, clientUsername, udid, paid, confirmed, true, null);
    }

    /**
     * Uses makeLast true with the given extras.
     */
    public void saveAccount(String userId, String accountName, String token, int loginType, String bindUserId, String clientUsername, String udid,
            boolean paid, boolean confirmed, HashMap<String, String> extras) {
        this.saveAccountFull(userId, accountName, token, loginType, bindUserId, clientUsername, udid, paid, confirmed, true, extras);
    }

    /**
     * Uses null extras; with makeLast false the last-account pointer is left as it is.
     */
    public void saveAccount(String userId, String accountName, String token, int loginType, String bindUserId, String clientUsername, String udid,
            boolean paid, boolean confirmed, boolean makeLast) {
        this.saveAccountFull(userId, accountName, token, loginType, bindUserId, clientUsername, udid, paid, confirmed, makeLast, null);
    }
    
    /**
     * Replaces any entry with the same name, user id and type, appends the new one at the end, and
     * saves once.
     */
    public void saveAccountFull(String userId, String accountName, String token, int loginType, String bindUserId, String clientUsername, String udid,
            boolean paid, boolean confirmed, boolean makeLast, HashMap<String, String> extras) {
        AccountListRecord acc = loadAccounts();
        // from record version 2 on, only one auto-login (type 5) record is kept
        if (2 <= acc.version && 5 == loginType && null != acc.items && confirmed) {
            Iterator<AccountRecord> iterator = acc.items.iterator();  
            while (iterator.hasNext()) {  
                AccountRecord s = iterator.next(); 
                if (null != s && 5 == s.status) {
                    iterator.remove();
                }
            }
        } else {
            // Passing acc makes removeAccount edit this list without saving it, leaving one save
            // at the end.
            removeAccount(accountName, userId, loginType, null/* token */, acc);
        }

        AccountRecord im = new AccountRecord();

        im.token = token;
        im.accountName = accountName;
        im.userId = userId;
        im.status = loginType;
        im.bindUserId = bindUserId;
        im.clientUsername = clientUsername;
        im.udid = udid;
        im.paid = paid;
        im.confirmed = confirmed;
        // The map is stored as given, so a null extras yields a record without extras.
        im.extras = extras;
        // Appended at the end, so the newest record comes last in list order.
        acc.items.add(im);

        // The last-account pointer moves only for records with a token when makeLast is set.
        if (token != null && makeLast) {
            acc.lastAccountName = accountName;
            acc.lastAccountType = loginType;

            if (extras != null) {
                // Stores extras "11" as the pointer's code, which getLastAccount passes to
                // findAccount as the guid.
                acc.lastAccountCode = extras.get("11");
            } else {
                acc.lastAccountCode = null;
            }
        }

        saveRecord("data", acc);
    }

    /**
     * Overwrites the whole "dev" record with these four values.
     */
    public void saveDevice(String deviceId, byte[] deviceKey, String ursDeviceId, String deviceInfo) {
        DeviceRecord rec = new DeviceRecord();

        rec.deviceId = deviceId;
        rec.deviceKey = deviceKey;
        rec.ursDeviceId = ursDeviceId;
        rec.deviceInfo = deviceInfo;

        saveRecord("dev", rec);
    }
    
    /**
     * Sets extras "13" to "1" or "0" on every type-5 record whose flag changes, clearing its
     * token, extras "8" and confirmed first.
     */
    public void setAutoLogin(boolean enable) {
        // Works on a copy of the list in a plain ArrayList, since the migration below removes
        // entries through its iterator.
        AccountListRecord acc = loadMutableAccounts();
        int autologincount = 0;

        for (AccountRecord frame : acc.items) {
            if (frame != null && 5 == frame.status) {
		// Counts every type-5 record, changed or not, to decide whether the migration below runs.
		autologincount++;
                // Expects non-null extras on type-5 records; get on a null map throws.
                String autologincond = frame.extras.get("13");
                // Values other than empty, "0" and "1" are left untouched in both directions.
                if (enable && (TextUtils.isEmpty(autologincond) || autologincond.equals("0"))) {
                    resetRecord(frame);
		    frame.extras.put("13", "1");
                } else if (!enable && !TextUtils.isEmpty(autologincond) && autologincond.equals("1")) {
                    resetRecord(frame);
		    frame.extras.put("13", "0");
                }
            }
        }

	// older records may hold several auto-login entries: keep the first one, renamed, and drop the rest
	if (autologincount > 1 && acc.version < 2) {
	    boolean updated = false;
            Iterator<AccountRecord> iterator = acc.items.iterator();
            while (iterator.hasNext()) {
                AccountRecord s = iterator.next();
                if (null != s && 5 == s.status) {
                    if (!updated) {
			updated = true;
			// The kept entry gets the localized recent-account label as both clientUsername and accountName.
			s.clientUsername = activity.getString(R.string.netease_mpay__login_recent_account);
			s.accountName = s.clientUsername;
			if (s.extras != null)
			    s.extras.remove("11");

			// With the code cleared, getLastAccount finds the kept entry by its new name and type
			// 5 alone.
			if (5 == acc.lastAccountType) {
			    acc.lastAccountName = s.clientUsername;
			    acc.lastAccountCode = null;
			}
		    } else {
			iterator.remove();
		    }
                }
            }
	}
	// Version and save are written even when no flag changed.
	acc.version = 2;
        saveRecord("data", acc);
    }

    /**
     * Each call reads and decrypts afresh; unreadable data yields a new AccountListRecord as its
     * constructor sets it.
     */
    public AccountListRecord loadAccounts() {
        AccountListRecord r = new AccountListRecord();
        loadRecord("data", r);
        return r;
    }

    /**
     * The annotation allows null, passed on from ServerDomainMap.getDomain.
     */
    @Nullable
    public String getServerDomain(String packageName) {
        ServerDomainMap sdm = loadServerDomains();
        return sdm.getDomain(packageName);
    }

    /**
     * Loads the current map, applies one change and saves it whole, so other entries are kept.
     */
    public void putServerDomain(String packageName, String domain) {
        ServerDomainMap sdm = loadServerDomains();
        sdm.putDomain(packageName, domain);
        saveRecord("server_domain", sdm);
    }

    /**
     * Saves the found record again with confirmed set to false, which removes it, appends it at
     * the end and, when it has a token, makes it the last account.
     */
    public boolean refreshAccount(String name, String guid, int type) {
        boolean res = false;
        AccountRecord im = this.findAccount(name, guid, type);
        if (im != null) {
            // For type 5 the confirmed value of false sends saveAccountFull through removeAccount
            // instead of dropping every type-5 record.
            this.saveAccount(im.userId, im.accountName, im.token, im.status, im.bindUserId, im.clientUsername, im.udid, im.paid, false,
                    im.extras);
            res = true;
        }
        return res;
    }

    public AccountListRecord loadMutableAccounts() {
        AccountListRecord acc = loadAccounts();
        // A shallow copy: the list is new but it holds the same record objects.
        ArrayList<AccountRecord> accounts = new ArrayList<AccountRecord>();
        for (AccountRecord im : acc.items) {
            accounts.add(im);
        }
        acc.items = accounts;
        return acc;
    }

    /**
     * Clears every token and keeps only type-1 records.
     */
    public void clearNonDefaultAccounts() {
        AccountListRecord acc = loadAccounts();
        ArrayList<AccountRecord> rmlist = new ArrayList<AccountRecord>();
        // Tokens are cleared on all records, including the type-1 records that stay.
        for (AccountRecord frame : acc.items) {
            frame.token = null;
            if (frame.status != 1) {
                rmlist.add(frame);
            }
        }
        // Removal happens after the loop so the for-each never sees a changed list; the list is
        // saved every time.
        acc.items.removeAll(rmlist);
        saveRecord("data", acc);
    }

    public AccountRecord getLastAccount() {
        AccountRecord im = null;
        AccountListRecord acc = loadAccounts();

        // A null name, which removeAccount sets when it clears the pointer, means no last account.
        if (acc.lastAccountName != null) {
            // A pointer to a record that no longer matches also yields null.
            AccountRecord t = this.findAccount(acc.lastAccountName, acc.lastAccountCode, acc.lastAccountType);
            if (t != null) {
                im = t;
            }
        }
        return im;
    }

    public DeviceRecord loadDevice() {
        DeviceRecord r = new DeviceRecord();
        loadRecord("dev", r);
        return r;
    }

    public void clearDevice() {
        // After removal, loadDevice returns a DeviceRecord with its default values.
        removePref("dev");
    }

    public ConfigInfo loadConfig() {
        ConfigInfo info = new ConfigInfo();
        // Until the server's config is stored, the game's own login options decide.
        info.useDefaultFlags = !prefs().contains("config");
        loadRecord("config", info);
        return info;
    }
    
    /**
     * Forces a refresh: marked stale, expiry time reset to 0.
     */
    public void resetConfig() {
        // The other config fields are loaded and saved back as they were.
        ConfigInfo config = loadConfig();
        config.stale = true;
        config.expireTime = 0L;
        saveConfig(config);
    }

    /**
     * Missing or unreadable data yields a new StatusRecord as its constructor sets it.
     */
    public StatusRecord loadDaren() {
        StatusRecord info = new StatusRecord();
        loadRecord("daren", info);
        return info;
    }
}
