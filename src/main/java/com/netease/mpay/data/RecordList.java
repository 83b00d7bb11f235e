/*
 * Stores a list of MapRecord items inside one String map. toBytes turns each item into bytes and
 * lets buildMap place them together with any header fields. fromBytes reverses this: parseBlocks
 * reads the header and returns the item byte arrays, and each one is decoded into a fresh
 * newItem(). A map that fails the cast or the null check leaves the object untouched.
 */
package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.AccountStore;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RecordList<T extends MapRecord> implements ByteCodec {
    public ArrayList<T> items;

    @Override
    public void fromBytes(byte[] data) {
        HashMap<String, String> map;
        try {
            HashMap<?, ?> mapObj = (HashMap<?, ?>) SerializationUtil.deserialize(data);
            map = AccountStore.castMap(mapObj, String.class, String.class);
            // A null result from the cast helper is treated like a failed cast, so nothing is
            // parsed and items keeps its contents.
            if (map == null) {
                return;
            }
        } catch (ClassCastException e) {
            return;
        }

        ArrayList<byte[]> records = parseBlocks(map);
        // Decoded items are appended to the existing list, not swapped in. Items whose fromBytes
        // marks them invalid are dropped.
        if (items == null) {
            items = new ArrayList<T>();
        }
        if (records != null) {
            for (byte[] o : records) {
                T item = newItem();
                item.fromBytes(o);
                if (item.isValid()) {
                    items.add(item);
                }
            }
        }
    }

    @Override
    public byte[] toBytes() {
        ArrayList<byte[]> records = new ArrayList<byte[]>();
        // A null items list is written as an empty record list.
        if (items != null) {
            for (T item : items) {
                records.add(item.toBytes());
            }
        }
        HashMap<String, String> map = buildMap(records);
        return SerializationUtil.serialize(map);
    }

    @NonNull
    abstract protected ArrayList<byte[]> parseBlocks(HashMap<String, String> map);

    @NonNull
    abstract protected HashMap<String, String> buildMap(ArrayList<byte[]> records);

    abstract protected T newItem();
}
