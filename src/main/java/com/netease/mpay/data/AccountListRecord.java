package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.AccountStore;
import com.netease.mpay.widget.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Header fields plus AccountRecord items. The items are serialized as a list of byte arrays,
 * CryptoUtil-encoded under "0".
 */
public class AccountListRecord extends RecordList<AccountRecord> {

    public int version;
    public String lastAccountName;
    public String lastAccountCode;
    public int lastAccountType;
    public HashMap<String, String> extras;

    /**
     * lastAccountType -1 and version 1 are the same defaults parseBlocks uses for missing keys.
     */
    public AccountListRecord() {
        items = new ArrayList<AccountRecord>();
        version = 1;
        lastAccountName = null;
        lastAccountCode = null;
        lastAccountType = -1;
        extras = new HashMap<String, String>();
    }

    /**
     * Always returns a new list, which is empty when no account has that login type.
     */
    public ArrayList<AccountRecord> filterByLoginType(int loginType) {
        ArrayList<AccountRecord> matches = new ArrayList<AccountRecord>();
        for (AccountRecord account : items) {
            if (account.status == loginType) {
                matches.add(account);
            }
        }

        return matches;
    }


    @NonNull
    @Override
    protected ArrayList<byte[]> parseBlocks(HashMap<String, String> map) {

        lastAccountName = map.remove("1");
        lastAccountCode = map.remove("3");

        String val = map.remove("2");
        lastAccountType = val == null ? -1 : Integer.valueOf(val);

        val = map.remove("4");
        version = val == null ? 1 : Integer.valueOf(val);

        ArrayList<byte[]> orders = null;
        try {
            // If "0" does not decode to a list of byte arrays, orders stays null and decode adds
            // no items.
            val = map.remove("0");
            ArrayList<?> ordersObj = (ArrayList<?>) SerializationUtil.deserialize(CryptoUtil.decode(val));
            orders = AccountStore.castList(ordersObj, byte[].class);
        } catch (ClassCastException e) {
        }

        // Keys not consumed above are kept and written back by buildMap.
        extras = map;
        return orders;
    }

    @NonNull
    @Override
    protected HashMap<String, String> buildMap(ArrayList<byte[]> records) {
        HashMap<String, String> map = new HashMap<String, String>();
        // extras must be non-null here. It is copied first so the header keys override same-named
        // entries.
        map.putAll(extras);
        map.put("0", CryptoUtil.encode(SerializationUtil.serialize(records)));
        map.put("4", String.valueOf(version));
        map.put("1", lastAccountName);
        map.put("3", lastAccountCode);
        map.put("2", String.valueOf(lastAccountType));
        return map;
    }

    @Override
    protected AccountRecord newItem() {
        // Items are created through newAccount, so overriding newAccount changes the AccountRecord type
        // that is decoded.
        return newAccount();
    }

    protected AccountRecord newAccount() {
        return new AccountRecord();
    }
}
