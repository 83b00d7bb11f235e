package com.netease.mpay.data;

import android.support.annotation.NonNull;

import com.netease.mpay.AccountStore;
import com.netease.mpay.widget.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Header fields plus OrderRecord items. The items are serialized as a list of byte arrays,
 * CryptoUtil-encoded under "0".
 */
public class OrderListRecord extends RecordList<OrderRecord> {

    public int version;
    public String name;
    public String code;
    public int total;
    public HashMap<String, String> extras;

    /**
     * total -1 and version 1 are the same defaults parseBlocks uses for missing keys.
     */
    public OrderListRecord() {
        items = new ArrayList<OrderRecord>();
        version = 1;
        name = null;
        code = null;
        total = -1;
        extras = new HashMap<String, String>();
    }

    /**
     * Always returns a new list, which is empty when no order has that status.
     */
    public ArrayList<OrderRecord> filterByStatus(int status) {
        ArrayList<OrderRecord> targetOrders = new ArrayList<OrderRecord>();
        for (OrderRecord order : items) {
            if (order.status == status) {
                targetOrders.add(order);
            }
        }

        return targetOrders;
    }


    @NonNull
    @Override
    protected ArrayList<byte[]> parseBlocks(HashMap<String, String> map) {

        name = map.remove("1");
        code = map.remove("3");

        String val = map.remove("2");
        total = val == null ? -1 : Integer.valueOf(val);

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
        map.put("1", name);
        map.put("3", code);
        map.put("2", String.valueOf(total));
        return map;
    }

    @Override
    protected OrderRecord newItem() {
        // Items are created through newOrder, so overriding newOrder changes the OrderRecord type
        // that is decoded.
        return newOrder();
    }

    protected OrderRecord newOrder() {
        return new OrderRecord();
    }
}
