package com.netease.mpay.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One price of a pay method, as LoginApi parses it (JSON key in each comment). selected is the
 * grid's display state and is not parcelled.
 */
public class ProductItem implements Parcelable {
    public String value;    // amount
    public String name;     // product_name
    public String unit;     // product_unit
    public int quantity;    // product_num
    public boolean selected = false;

    public ProductItem() {
    }

    private ProductItem(Parcel in) {
        value = in.readString();
        name = in.readString();
        unit = in.readString();
        quantity = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(value);
        out.writeString(name);
        out.writeString(unit);
        out.writeInt(quantity);
    }

    public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };
}
