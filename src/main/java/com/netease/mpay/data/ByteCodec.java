package com.netease.mpay.data;

/**
 * Converts an object to and from a byte array; decode fills the receiver in place.
 */
public interface ByteCodec {
    public void decode(byte[] data);

    public byte[] encode();
}
