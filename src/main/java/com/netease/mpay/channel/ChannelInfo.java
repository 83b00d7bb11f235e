package com.netease.mpay.channel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One pay method of an order, as LoginApi parses it from the order's init answer (JSON key in
 * each comment), plus the display state the channel pages set on it. Sub-methods nest to any
 * depth. Only the parsed data travels in a Parcel; the display state starts at its defaults.
 */
public class ChannelInfo implements Parcelable {
    public String code;             // key
    public String currency;         // currency
    public int payType;             // pay_type
    public String note;             // paid
    public String currencySymbol;   // currency_unit
    public boolean enabled;         // enabled
    public String tips;             // description
    public String name;             // name
    public ArrayList<ProductItem> products;   // price
    public ArrayList<ChannelInfo> children;   // submethods

    public int iconRes;
    public int textColor;
    public String title;
    public boolean visible = true;

    public ChannelInfo(String currency, int payType) {
        this.currency = currency;
        this.payType = payType;
    }

    private ChannelInfo(Parcel in) {
        code = in.readString();
        currency = in.readString();
        payType = in.readInt();
        note = in.readString();
        currencySymbol = in.readString();
        enabled = in.readInt() != 0;
        tips = in.readString();
        name = in.readString();
        products = in.createTypedArrayList(ProductItem.CREATOR);
        children = in.createTypedArrayList(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(currency);
        out.writeInt(payType);
        out.writeString(note);
        out.writeString(currencySymbol);
        out.writeInt(enabled ? 1 : 0);
        out.writeString(tips);
        out.writeString(name);
        out.writeTypedList(products);
        out.writeTypedList(children);
    }

    public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
}
