package com.obvito.libwebeye;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

public class MyBase64Test {

    /** Round trip and alphabet against java.util.Base64's URL encoder, for 0, 1 and 2 pad chars. */
    @Test
    public void encodeUrlMatchesJdkAndDecodesBack() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) (0xFB + i * 7);
        for (int len = 0; len <= 8; len++) {
            checkRoundTrip(Arrays.copyOf(all, len));
        }
        checkRoundTrip(all); // 256 % 3 == 1: every 6-bit value, with two pads
        // 0xFB 0xFF 0xBF packs to 62,63,62,63: the two URL-safe characters
        assertEquals("-_-_", MyBase64.encode_url(new byte[] {(byte) 0xFB, (byte) 0xFF, (byte) 0xBF}));
    }

    private static void checkRoundTrip(byte[] in) {
        String enc = MyBase64.encode_url(in);
        assertEquals("len " + in.length, Base64.getUrlEncoder().encodeToString(in), enc);
        assertEquals((3 - in.length % 3) % 3, enc.length() - enc.replace("=", "").length());
        assertFalse(enc, enc.contains("+") || enc.contains("/"));
        assertArrayEquals("len " + in.length, in, MyBase64.decode_url(enc));
    }
}
