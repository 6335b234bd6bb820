/*
 * Checks Utility's static helpers: the time-zone arithmetic between DVR and PC, the byte packers
 * and readers, the NUL-terminated string readers, key generation and JPEG saving.
 * Utility.pcTimeZone is shared static state. Each test instance saves it when created, and
 * restorePcZone puts it back after every test, so a zone set by one test never leaks into the
 * next.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * Milliseconds in one hour.
     */
    private static final int H = 3_600_000;
    private final TimeZone savedPc = Utility.pcTimeZone;

    @After
    public void restorePcZone() {
        Utility.pcTimeZone = savedPc;
    }

    @Test
    public void dvrLocalTimeAddsOffsetAndDstHour() {
        long gmt = Instant.parse("2021-07-01T23:30:15Z").toEpochMilli();
        // 23:30:15 UTC plus 9 hours is 08:30:15 on the next day; the DST flag adds one more hour,
        // giving 09:30:15.
        assertEquals("2021/07/02 08:30:15", Utility.getDVRLocalTime(gmt, 9 * H, false));
        assertEquals("2021/07/02 09:30:15", Utility.getDVRLocalTime(gmt, 9 * H, true));
        // a new offset (India, +5:30) must replace the previous one
        assertEquals("2021/07/02 05:00:15", Utility.getDVRLocalTime(gmt, 11 * H / 2, false));
        // Minus 5 hours stays on the same day, at 18:30:15, or 19:30:15 with DST.
        assertEquals("2021/07/01 18:30:15", Utility.getDVRLocalTime(gmt, -5 * H, false));
        assertEquals("2021/07/01 19:30:15", Utility.getDVRLocalTime(gmt, -5 * H, true));
    }

    /** Diff = DVR offset (+1h if DVR DST) - PC offset now (raw, + DST savings while in effect). */
    @Test
    public void dvrToPcDifferenceUsesBothZonesAndDst() {
        long gmt = 1_600_000_000_000L;
        Utility.pcTimeZone = TimeZone.getTimeZone("GMT+09:00"); // +9h, no DST
        // With the PC fixed at +9 h, a +9 h DVR differs by 0 and by H with DST, and a -5 h DVR by
        // -14 h. getDVRLocalTimeMili adds that same difference to gmt.
        assertEquals(0, Utility.getTimeDiffDVRtoPCMili(9 * H, false));
        assertEquals(H, Utility.getTimeDiffDVRtoPCMili(9 * H, true));
        assertEquals(-14L * H, Utility.getTimeDiffDVRtoPCMili(-5 * H, false));
        assertEquals(gmt + H, Utility.getDVRLocalTimeMili(gmt, 9 * H, true));
        assertEquals(gmt - 14L * H, Utility.getDVRLocalTimeMili(gmt, -5 * H, false));

        // -5h raw with 1h savings: DST counts only while it is in effect now
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // DST runs from day 1 of last month to day 1 of the month after next, so the current date
        // lies inside it. SimpleTimeZone's default of one hour of savings makes the PC -4 h, so a
        // -5 h DVR differs by -H, and a +9 h DVR by 13 h.
        Utility.pcTimeZone = new SimpleTimeZone(-5 * H, "in", (month + 11) % 12, 1, 0, 0, (month + 2) % 12, 1, 0, 0);
        assertEquals(-H, Utility.getTimeDiffDVRtoPCMili(-5 * H, false));
        assertEquals(0, Utility.getTimeDiffDVRtoPCMili(-5 * H, true));
        assertEquals(gmt + 13L * H, Utility.getDVRLocalTimeMili(gmt, 9 * H, false));
        // Here DST runs from five to seven months ahead, so it is not in effect now and the PC
        // stays at -5 h, giving differences of 0 and 14 h.
        Utility.pcTimeZone = new SimpleTimeZone(-5 * H, "out", (month + 5) % 12, 1, 0, 0, (month + 7) % 12, 1, 0, 0);
        assertEquals(0, Utility.getTimeDiffDVRtoPCMili(-5 * H, false));
        assertEquals(gmt + 14L * H, Utility.getDVRLocalTimeMili(gmt, 9 * H, false));
    }

    @Test
    public void bytePackersAndReadersAreTwins() {
        // The values cover four distinct bytes, a two-byte value, negative values and both ends of
        // the int range.
        for (int v : new int[] {0x01020304, 513, -2, Integer.MIN_VALUE, Integer.MAX_VALUE}) {
            byte[] le = new byte[6];
            // intToByte writes little-endian at offset 2 of a 6-byte buffer; intTobyte must yield
            // the same four bytes, and byteToInt must read v back.
            Utility.intToByte(le, 2, v);
            assertArrayEquals(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array(),
                    java.util.Arrays.copyOfRange(le, 2, 6));
            assertArrayEquals(java.util.Arrays.copyOfRange(le, 2, 6),
                    Utility.intTobyte(v, ByteOrder.LITTLE_ENDIAN));
            assertEquals(v, Utility.byteToInt(le, 2));

            byte[] be = new byte[8];
            int[] idx = {1};
            // The insertBuf writers pack big-endian and advance idx by 4, 2 and 1, so it moves
            // from 1 to 8.
            Utility.insertBuf_int(be, idx, v);
            Utility.insertBuf_short(be, idx, (short) v);
            Utility.insertBuf_byte(be, idx, (byte) v);
            assertEquals(8, idx[0]);
            assertArrayEquals(Utility.intTobyte(v, ByteOrder.BIG_ENDIAN), java.util.Arrays.copyOfRange(be, 1, 5));
            ByteBuffer r = ByteBuffer.wrap(be, 1, 7);
            assertEquals(v, r.getInt());
            assertEquals((short) v, r.getShort());
            assertEquals((byte) v, r.get());
        }
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Utility.intTobyte(0x01020304, ByteOrder.LITTLE_ENDIAN));
        assertEquals(0xFF, Utility.byteToInt(new byte[] {(byte) 0xFF, 0, 0, 0}, 0)); // no sign extension
    }

    @Test
    public void stringReadersStopAtNul() {
        byte[] b = {'a', 'b', 'c', 0, 'd', 'e'};
        // getStrLength stops at the first NUL and returns its index, 3, or returns nLength when no
        // NUL falls within it.
        assertEquals(3, Utility.getStrLength(b, 6));
        assertEquals(2, Utility.getStrLength(b, 2)); // no NUL within nLength
        char[] c = {'x', 'x', 'a', 'b', 0, 'c', 'd'};
        // The third argument caps the count: from index 2, "ab" ends at the NUL at 4; from 1 the
        // cap of 2 gives "xa"; starting on a NUL gives the empty string.
        assertEquals("ab", Utility.byteToString(c, 2, 5));
        assertEquals("xa", Utility.byteToString(c, 1, 2));
        assertEquals("", Utility.byteToString(c, 4, 3));
    }

    @Test
    public void genKeyIsSecondsMod127PlusOne() {
        long before = System.currentTimeMillis() / 1000;
        byte key = Utility.gen_key();
        long after = System.currentTimeMillis() / 1000;
        assertTrue(key >= 1 && key <= 127);
        // The key is the current second mod 127, plus 1. It is sampled before and after the call,
        // because a second may tick over between them; for example, 1000 seconds gives 1000 % 127
        // + 1 = 112.
        assertTrue("key " + key, key == before % 127 + 1 || key == after % 127 + 1);
    }

    @Test
    public void saveBitmapWritesDecodableJpeg() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        // The file lands under the external storage directory, at the given folder and name plus
        // ".jpg".
        Utility.saveBitmaptoJpeg(bmp, "webeye/shots", "cap");
        File f = new File(Environment.getExternalStorageDirectory(), "webeye/shots/cap.jpg");
        byte[] head = java.nio.file.Files.readAllBytes(f.toPath());
        // The first two bytes must be the JPEG start marker FF D8, and a full decode must then
        // give back the 40 by 24 size.
        assertEquals("JPEG SOI marker", 0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        BufferedImage img = ImageIO.read(f);
        assertNotNull("not a decodable image", img);
        assertEquals(40, img.getWidth());
        assertEquals(24, img.getHeight());
    }
}
