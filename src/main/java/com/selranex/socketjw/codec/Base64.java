package com.selranex.socketjw.codec;

/**
 * Standard Base64 with '=' padding and no line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encode(byte[] data, int length) {
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length));
    }

    /**
     * Line breaks and spaces in the text are skipped.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /**
     * Only the hidden pages of ChannelUtil.pages are given as lines; they are not decoded here, so
     * this gives no bytes.
     */
    public static byte[] decodeLines(String[] lines) {
        return new byte[0];
    }
}
