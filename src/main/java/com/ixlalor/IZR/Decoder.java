/*
 * Declares static native entry points into a decoder library, which the static block loads once
 * when the class initializes. Every per-stream call takes the handle that Create returns.
 */
package com.ixlalor.IZR;

public class Decoder {

    // native funcs
    public static native long Create();
    public static native float[] DecodeStream(long pDecoder, byte[] input, int length);
    public static native void Release(long pDecoder);
    public static native boolean Reset(long pDecoder);
    public static native int GetSampleRate(long pDecoder);
    public static native int GetChannelCount(long pDecoder);
    public static native long QueryEndTimestamp(byte[] content, int length);
    /**
     * IZRPlayer treats a negative result as failure and otherwise uses it as a byte offset into
     * the input.
     */
    public static native long SetStreamPosition(long pDecoder, byte[] input, int length, long desired_seconds);

    // load IZRDecoderExternal
    static {
        System.loadLibrary("IZRDecoderExternal");
    }
}
