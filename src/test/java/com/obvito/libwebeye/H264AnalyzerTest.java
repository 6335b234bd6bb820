/*
 * Feeds H264Analyzer a clip's leading bytes, a whole and a cut-short SPS, and bytes without an
 * SPS, and checks the size it finds or the -1 left when it finds none.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class H264AnalyzerTest {
	/** SPS of a 1920x1080 High profile clip from Debian's ffmpeg (libx264): frame cropping, 00 00 03. */
	private static final String HD_SPS = "0000000167640028acb200f0044fcb808800000300080000030194"
			+ "78c19240";

	/**
	 * Two hex digits make one byte; a trailing odd digit is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void sizeOfTheKeyFramesLeadingBytesAsImageDecoderHandsThem() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("stubs/media/channel1.h264"));
		// Only the first 54 bytes are passed, the way the test name says ImageDecoder hands them.
		H264Analyzer a = new H264Analyzer(Arrays.copyOf(clip, 54), 54);
		assertEquals(352, a.image_width);
		assertEquals(240, a.image_height);
	}

	@Test
	public void croppingAndBytesEndingInsideTheSps() {
		byte[] sps = hex(HD_SPS);
		H264Analyzer whole = new H264Analyzer(sps, sps.length);
		assertEquals(1920, whole.image_width);
		assertEquals(1080, whole.image_height); // 1088 coded, 8 rows cropped
		// Cut at 20 bytes, the bits after the cut read as zeros, yet the size fields come before
		// the cut.
		H264Analyzer cut = new H264Analyzer(sps, 20); // ends in the VUI
		assertEquals(1920, cut.image_width);
		assertEquals(1080, cut.image_height);
	}

	@Test
	public void noSpsGivesMinusOne() {
		// No SPS is reached, so setSize never runs and both fields stay -1.
		byte[] pps = hex("0000000168ebc3cb22c00000010605ffff66dc45e9");
		H264Analyzer a = new H264Analyzer(pps, pps.length);
		assertEquals(-1, a.image_width);
		assertEquals(-1, a.image_height);
	}
}
