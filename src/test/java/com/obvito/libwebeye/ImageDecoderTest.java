package com.obvito.libwebeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Decodes an H.264 key frame through ImageDecoder and libdecoder, as MonitorNetCtrl drives them.
 * red64x48.h264 is one red 64x48 key frame (SPS, PPS, IDR), made without B-frames like a camera's
 * live stream (so the decoder gives the picture out at once) with Debian's ffmpeg 5.1:
 * ffmpeg -f lavfi -i color=c=red:s=64x48:d=0.2 -frames:v 1 -c:v libx264 -tune zerolatency
 *   -pix_fmt yuv420p -bsf:v h264_mp4toannexb -f h264 red64x48.h264
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDecoderTest {

	@Test
	public void keyFrameIsDrawnIntoTheDisplayedBitmap() throws Exception {
		byte[] frame;
		try (InputStream in = getClass().getResourceAsStream("red64x48.h264")) {
			frame = in.readAllBytes();
		}
		BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
		MonitorInterface ui = (MonitorInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {MonitorInterface.class},
				(proxy, method, args) -> {
					if (method.getName().equals("displayImage")) {
						shown.add((Bitmap) args[0]);
					}
					return null;
				});
		JWebEyeParm parm = new JWebEyeParm(); // H.264, 352x240, request mode 0
		parm.webeyeService = ui;

		// as MonitorNetCtrl.initImageDecodeHandle does
		ImageDecoder decoder = new ImageDecoder(ui, parm.channelNum, true);
		decoder.initCodec(parm);
		decoder.is_Nal_analysis = 1;
		try {
			for (int i = 0; i < 500 && !decoder.initCodec; i++) {
				Thread.sleep(10); // the decode task opens the codec on its own thread
			}
			assertTrue("codec opened", decoder.initCodec);
			decoder.addPacket(new DataInputStream(new ByteArrayInputStream(frame)),
					frame.length, true, 0, parm.channelNum, false);

			Bitmap image = shown.poll(10, TimeUnit.SECONDS);
			assertNotNull("a picture was displayed", image);
			assertEquals(64, image.getWidth()); // resized from the SPS
			assertEquals(48, image.getHeight());
			for (int[] xy : new int[][] {{0, 0}, {32, 24}, {63, 47}}) {
				int c = image.getPixel(xy[0], xy[1]);
				String at = "pixel " + xy[0] + "," + xy[1] + " = " + Integer.toHexString(c);
				assertTrue(at, Color.red(c) > 230 && Color.green(c) < 25 && Color.blue(c) < 25);
			}
		} finally {
			decoder.close();
		}
	}
}
