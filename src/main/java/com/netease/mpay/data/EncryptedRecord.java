package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.widget.CryptoUtil;

import java.util.HashMap;

/**
 * secret is stored CryptoUtil-encoded under "0". Unknown keys are kept in extras and written back
 * unchanged.
 */
public class EncryptedRecord extends MapRecord {
    public byte[] secret = null;
    public String account = null;
    public String accessToken = null;
    public String nonce = null;
    public HashMap<String, String> extras = new HashMap<String, String>();

    @NonNull
    @Override
    protected void fillFromMap(HashMap<String, String> map) {
        // The fixed keys are removed first, so extras, which is the passed map itself, holds only
        // the remaining keys.
        nonce = map.remove("3");
        accessToken = map.remove("2");
        account = map.remove("1");
        String val = map.remove("0");
        secret = CryptoUtil.decode(val);
        extras = map;
    }

    @NonNull
    @Override
    protected HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Extras go in first so the fixed keys overwrite any same-named entries.
        if (extras != null) {
            map.putAll(extras);
        }
        map.put("0", CryptoUtil.encode(secret));
        map.put("1", account);
        map.put("2", accessToken);
        map.put("3", nonce);
        return map;
    }
}
