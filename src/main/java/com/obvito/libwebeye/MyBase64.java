/*
 * Encodes bytes to Base64 text and decodes them back, using either the standard alphabet or a
 * URL-safe one with '-' and '_' in place of '+' and '/'. The public entry points pick an alphabet
 * and pass it to real_encode or real_decode, which share the same 6-bit grouping.
 */
package com.obvito.libwebeye;

public class MyBase64 {

    static String charSet_original = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static String charSet_urlsafe = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /**
     * Byte forms of the two alphabets, filled by the static block, so real_encode can write output
     * characters straight into a byte array.
     */
    static byte[] encode_data_original = new byte[64];
    static byte[] encode_data_url_safe = new byte[64];

    static {
        for (int i = 0; i < 64; i++) {
            encode_data_original[i] = (byte) charSet_original.charAt(i);
            encode_data_url_safe[i] = (byte) charSet_urlsafe.charAt(i);
        }
    }

    /**
     * getBytes() uses the platform default charset, so that charset decides which bytes get
     * encoded.
     */
    static String encode(String in) {
        return encode(in.getBytes());
    }

    static String encode(byte[] in) {
        return real_encode(in, encode_data_original);
    }

    static byte[] decode(String in) {
        return real_decode(in, charSet_original);
    }

    public static String encode_url(String in) {
        return encode_url(in.getBytes());
    }

    static String encode_url(byte[] in) {
        return real_encode(in, encode_data_url_safe);
    }

    public static byte[] decode_url(String in) {
        return real_decode(in, charSet_urlsafe);
    }

    protected static String real_encode(byte[] in, byte[] dic) {
        int d_pos = 0;
        int r_pos = 0;
        // Output has four characters for each started 3-byte group: 5 input bytes give 4 + 4 = 8.
        int size_result = (in.length / 3) * 4;
        if (in.length % 3 > 0) {
            size_result += 4;
        }
        byte[] result = new byte[size_result];
        for (int i = 0; i < in.length / 3; i++) {
            // Java bytes are signed, so b1 may be negative; every shift is followed by a mask,
            // which keeps each index within 0..63.
            int b1 = in[d_pos++];
            int b2 = in[d_pos++];
            int b3 = in[d_pos++];

            result[r_pos++] = dic[b1 >> 2 & 0x3F];
            result[r_pos++] = dic[(b1 << 4 & 0x30) | (b2 >> 4 & 0x0F)];
            result[r_pos++] = dic[(b2 << 2 & 0x3C) | (b3 >> 6 & 0x03)];
            result[r_pos++] = dic[b3 & 0x3F];
        }

        // A 1- or 2-byte tail is zero-filled to whole 6-bit groups and padded with 0x3D ('=');
        // e.g. "Ma" (0x4D 0x61) gives indexes 19, 22 and 4 plus one pad, i.e. "TWE=".
        switch (in.length % 3) {
            case 1: {
                int b1 = in[d_pos];
                result[r_pos++] = dic[b1 >> 2 & 0x3F];
                result[r_pos++] = dic[(b1 << 4 & 0x30)];
                result[r_pos++] = 0x3D;
                result[r_pos++] = 0x3D;
                break;
            }
            case 2: {
                int b1 = in[d_pos++];
                int b2 = in[d_pos];
                result[r_pos++] = dic[b1 >> 2 & 0x3F];
                result[r_pos++] = dic[(b1 << 4 & 0x30) | (b2 >> 4 & 0x0F)];
                result[r_pos++] = dic[(b2 << 2 & 0x3C)];
                result[r_pos++] = 0x3D;
                break;
            }
            default:
                break;
        }
        return new String(result);
    }

    protected static byte[] real_decode(String in, String dic) {

        // Output size is 3 bytes per 4 characters, less one for each trailing '='; characters past
        // the last full group of 4 are ignored.
        int size = (in.length() / 4) * 3;
        if (in.endsWith("=")) {
            size--;
        }
        if (in.endsWith("==")) {
            size--;
        }

        byte[] result = new byte[size];

        int r_pt = 0;
        int d_pt = 0;
        for (int i = 0; i < in.length() / 4; i++) {
            int b1 = dic.indexOf(in.charAt(d_pt++));
            int b2 = dic.indexOf(in.charAt(d_pt++));
            // A '=' pad counts as 0, and the size checks below stop writing at the unpadded
            // length, so "TWE=" yields only 0x4D 0x61.
            int b3 = in.charAt(d_pt) == '=' ? 0 : dic.indexOf(in.charAt(d_pt));
            d_pt++;
            int b4 = in.charAt(d_pt) == '=' ? 0 : dic.indexOf(in.charAt(d_pt));
            d_pt++;

            result[r_pt++] = (byte) ((b1 << 2 & 0xFC) | (b2 >> 4 & 0x03));
            if (r_pt < size) {
                result[r_pt++] = (byte) ((b2 << 4 & 0xF0) | (b3 >> 2 & 0x0F));
                if (r_pt < size) {
                    result[r_pt++] = (byte) ((b3 << 6 & 0xC0) | (b4 & 0x3F));
                }
            }
        }
        return result;
    }
}
