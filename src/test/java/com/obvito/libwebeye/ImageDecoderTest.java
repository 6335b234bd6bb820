package com.obvito.libwebeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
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

	private byte[] redFrame() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("red64x48.h264")) {
			return in.readAllBytes();
		}
	}

	/** A MonitorInterface and PlaybackInterface that puts each displayed picture into shown. */
	private Object ui(BlockingQueue<Bitmap> shown, CountDownLatch hold) {
		return Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MonitorInterface.class, PlaybackInterface.class},
				(proxy, method, args) -> {
					if (method.getName().equals("displayImage")) {
						shown.add((Bitmap) args[0]);
						hold.await();
					}
					return null;
				});
	}

	private static void waitForCodec(ImageDecoder decoder) throws InterruptedException {
		for (int i = 0; i < 500 && !decoder.initCodec; i++) {
			Thread.sleep(10); // the decode task opens the codec on its own thread
		}
		assertTrue("codec opened", decoder.initCodec);
	}

	private static void assertRed(Bitmap image) {
		assertNotNull("a picture was displayed", image);
		for (int[] xy : new int[][] {{0, 0}, {image.getWidth() / 2, image.getHeight() / 2}}) {
			int c = image.getPixel(xy[0], xy[1]);
			String at = "pixel " + xy[0] + "," + xy[1] + " = " + Integer.toHexString(c);
			assertTrue(at, Color.red(c) > 230 && Color.green(c) < 25 && Color.blue(c) < 25);
		}
	}

	@Test
	public void keyFrameIsDrawnIntoTheDisplayedBitmap() throws Exception {
		byte[] frame = redFrame();
		BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
		Thread[] worker = new Thread[1];
		MonitorInterface ui = (MonitorInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {MonitorInterface.class},
				(proxy, method, args) -> {
					if (method.getName().equals("displayImage")) {
						worker[0] = Thread.currentThread();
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
		worker[0].join(15000); // the decoder's pool keeps no idle thread
		assertFalse(worker[0].isAlive());
	}

	@Test
	public void twoDecodersKeepTheirOwnFrames() throws Exception {
		byte[] frame = redFrame();
		BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
		CountDownLatch hold = new CountDownLatch(1);
		MonitorInterface ui = (MonitorInterface) ui(shown, hold);
		JWebEyeParm parm = new JWebEyeParm();
		ImageDecoder first = new ImageDecoder(ui, 1, true), second = new ImageDecoder(ui, 2, true);
		first.initCodec(parm);
		second.initCodec(parm);
		try {
			waitForCodec(first);
			waitForCodec(second);
			first.addPacket(new DataInputStream(new ByteArrayInputStream(frame)), frame.length, true, 0, 1, false);
			assertRed(shown.poll(10, TimeUnit.SECONDS)); // its display now waits for hold
			first.addPacket(new DataInputStream(new ByteArrayInputStream(frame)), frame.length, true, 0, 1, false);
			byte[] other = new byte[2 * frame.length];
			second.addPacket(new DataInputStream(new ByteArrayInputStream(other)), other.length, false, 0, 2, false);
			hold.countDown();
			assertRed(shown.poll(10, TimeUnit.SECONDS));
		} finally {
			first.close();
			second.close();
		}
	}

	@Test
	public void jpegPicturesAreShown() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(300000);
		out.write(new byte[300000]); // more than a channel picker's buffer holds
		Bitmap red = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] data = out.toByteArray();
		int jpeg = data.length - 300000;
		BlockingQueue<Bitmap> shown = new LinkedBlockingQueue<>();
		Object ui = ui(shown, new CountDownLatch(0));
		JWebEyeParm parm = new JWebEyeParm();
		parm.setEncType(IEncType.ENC_JPEG);

		// a channel picker: the frame it cannot hold is skipped
		ImageDecoder decoder = new ImageDecoder((MonitorInterface) ui, 1, true);
		decoder.initCodec(parm);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		decoder.addPacket(in, 300000, true, 0, 1, false);
		decoder.addPacket(in, jpeg, true, 0, 1, false);
		assertEquals(16, shown.poll(10, TimeUnit.SECONDS).getWidth());

		// changed from H.264 to JPEG
		parm.setEncType(IEncType.ENC_H264);
		decoder.initCodec(parm);
		parm.setEncType(IEncType.ENC_JPEG);
		decoder.initCodec(parm);
		decoder.addPacket(new DataInputStream(new ByteArrayInputStream(data, 300000, jpeg)), jpeg, true, 0, 1, false);
		assertEquals(16, shown.poll(10, TimeUnit.SECONDS).getWidth());
		decoder.close();

		// playback
		decoder = new ImageDecoder((PlaybackInterface) ui, 1);
		decoder.initCodec(parm);
		decoder.addPacket(new DataInputStream(new ByteArrayInputStream(data, 300000, jpeg)), jpeg, true, 0, 1, false);
		assertRed(shown.poll(10, TimeUnit.SECONDS));
		decoder.close();
	}
}
