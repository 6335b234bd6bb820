/*
 * Checks how JWebEyeParm derives its picture width and height from a stream's resolution code,
 * signal type and resolution name, and that clone carries those and its other settings over. Each
 * StreamInfo comes from a helper that varies only the resolution code, the signal type and the
 * stream name, and sizes are read back through getWidth and getHeight. The magic-number array is
 * set directly on the field to show how two device types change the 1080p height.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JWebEyeParmTest {

    /**
     * Builds an H.264 stream at 30 frames per second, with every other setting fixed, so that only
     * the resolution code, the signal_type byte (1 for PAL, 0 otherwise) and stream_name differ
     * between calls.
     */
    private static StreamInfo info(int resolution, String name, boolean pal) {
        return new StreamInfo((byte) 1, (byte) IEncType.ENC_H264, 30, (byte) resolution, (byte) 5,
                (byte) 0, 8, (byte) 2, (byte) 0, (byte) (pal ? 1 : 0), (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, name);
    }

    private static void assertSize(JWebEyeParm p, int w, int h) {
        assertEquals("width", w, p.getWidth());
        assertEquals("height", h, p.getHeight());
    }

    /** NTSC frames have 480 (CIF 240) lines, PAL 576 (CIF 288); HD sizes ignore the signal. */
    @Test
    public void sizeFollowsSignalType() {
        JWebEyeParm p = new JWebEyeParm();
        // Code 8 with the name "D1" gives a width of 720; only the signal type moves the height,
        // from 480 to 576.
        p.setStreamInfo(info(8, "D1", false));
        assertFalse(p.isShowPalRegion());
        assertSize(p, 720, 480);
        p.setStreamInfo(info(8, "D1", true));
        assertTrue(p.isShowPalRegion());
        assertSize(p, 720, 576);
        p.setStreamInfo(info(2, "CIF", false));
        assertSize(p, 352, 240);
        p.setStreamInfo(info(2, "CIF", true));
        assertSize(p, 352, 288);
        p.setStreamInfo(info(9, "720p", true));
        assertSize(p, 1280, 720);
        // an unknown code keeps the previous size
        p.setStreamInfo(info(42, "x", true));
        assertSize(p, 1280, 720);
    }

    @Test
    public void resolutionNameSelectsVariantSize() {
        JWebEyeParm p = new JWebEyeParm();
        p.setResolution(8);
        // A fresh JWebEyeParm therefore still reports its initial 352 by 240 here.
        assertSize(p, 352, 240); // setResolution alone does not recompute
        // With code 8, the name picks the variant: "960H" gives 960 by 480 and "qHD" gives 960 by
        // 540.
        p.setResolutionName("960H");
        assertSize(p, 960, 480);
        p.setResolutionName("qHD");
        assertSize(p, 960, 540);
        p.setResolution(11);
        p.setResolutionName("1080p");
        // By default 1080p reports 1088 lines; the next step shows that the HD401MX magic words in
        // slots 2 and 3 bring it down to 1080.
        assertSize(p, 1920, 1088);
        p.magicNum = new short[] {0, 0, JWebEyeParm.MAGIC3_HD401MX, JWebEyeParm.MAGIC4_HD401MX};
        p.setResolutionName("1080p");
        assertSize(p, 1920, 1080);
    }

    @Test
    public void cloneKeepsSizeAndOwnsMagic() {
        JWebEyeParm p = new JWebEyeParm();
        p.setStreamInfo(info(8, "960H", true));
        // The clone keeps the PAL flag and the name, so its 960H size is the PAL one, 960 by 576.
        JWebEyeParm c = p.clone();
        assertTrue(c.isShowPalRegion());
        assertEquals("960H", c.getResolutionName());
        assertSize(c, 960, 576);

        p.setStreamInfo(info(11, "1080p", false));
        p.magicNum = new short[] {0, 0, JWebEyeParm.MAGIC3_HD400MX, JWebEyeParm.MAGIC4_HD400MX};
        c = p.clone();
        // Zeroing the source array after cloning must not reach the clone, so clone has to give
        // the copy its own array.
        p.magicNum[2] = 0;
        assertNotSame(p.magicNum, c.magicNum);
        assertEquals(JWebEyeParm.MAGIC3_HD400MX, c.magicNum[2]);
        assertSize(c, 1920, 1080);

        p.channelNum = 3;
        p.cnt_channel = 4;
        p.alias = "lobby";
        p.requestMode = 1;
        p.encQuality = 5;
        p.alarmFrameRate = 2;
        p.alarmResolution = 8;
        p.alarmMask_upper = p.alarmMask_lower = 6;
        p.alarmDuration = 30;
        c = p.clone();
        // One joined string checks all the plain fields at once and shows every value if any of
        // them differs.
        assertEquals("3 4 lobby 1 5 2 8 6 6 30", c.channelNum + " " + c.cnt_channel + " " + c.alias + " " + c.requestMode
                + " " + c.encQuality + " " + c.alarmFrameRate + " " + c.alarmResolution + " " + c.alarmMask_upper
                + " " + c.alarmMask_lower + " " + c.alarmDuration);
    }
}
