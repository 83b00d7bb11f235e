package com.netease.mpay.data;

/**
 * Converts an object to and from a byte array; fromBytes fills the receiver in place.
 */
public interface ByteCodec {
    public void fromBytes(byte[] data);

    public byte[] toBytes();
}
