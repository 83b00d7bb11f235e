/*
 * Base for records stored as a serialized String-to-String HashMap. fromBytes deserializes and
 * type-checks the map, then passes it to the subclass's fillFromMap, and toBytes serializes
 * whatever toMap builds. A cast failure skips fillFromMap and marks the record invalid, and
 * RecordList checks that flag to drop the item.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.AccountStore;

import java.util.HashMap;

public abstract class MapRecord implements ByteCodec {
    /**
     * Becomes false only on a ClassCastException in fromBytes and is never set back to true.
     */
    private boolean valid = true;

    @Override
    public void fromBytes(byte[] data) {

        HashMap<String, String> map;
        try {
            HashMap<?, ?> mapObj = (HashMap<?, ?>) SerializationUtil.deserialize(data);
            map = AccountStore.castMap(mapObj, String.class, String.class);
        } catch (ClassCastException e) {
            valid = false;
            return;
        }
        fillFromMap(map);
    }

    @Override
    public byte[] toBytes() {
        HashMap<String, String> map = toMap();
        return SerializationUtil.serialize(map);
    }

    public boolean isValid() {
        return valid;
    }

    @NonNull
    abstract protected void fillFromMap(HashMap<String, String> map);

    @NonNull
    abstract protected HashMap<String, String> toMap();
}
