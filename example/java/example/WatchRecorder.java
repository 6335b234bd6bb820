/*
 * Drives a DVRPlayer the way an app would: it registers callbacks, asks for the channel list and
 * waits for it, then plays one channel until PICTURES images are saved as PNG files. Callbacks
 * hand their results back through channels[0] and the saved counter. turnMainLooperUntil polls
 * those between turns of Robolectric's main looper. Host, port and channel come from system
 * properties, with defaults.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obvito.libwebeye.DVRPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: an app watching a recorder, hosted by Robolectric. It lists the recorder's channels,
 * plays one and saves the first pictures as PNG files.
 *
 * Run (with the stand-in recorder started): mvn test -Dtest=WatchRecorder -Dhost=127.0.0.1
 * -Dport=9000 -Dchannel=1
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRecorder {
	/**
	 * The picture callback stops writing files once this many have been saved, and the second wait
	 * ends when the count reaches it.
	 */
	static final int PICTURES = 5;
	/**
	 * Each wait gives up after 20 s without failing the test, so a silent recorder still ends the
	 * run, printing a null channel list or a short picture count.
	 */
	static final long WAIT_MILLIS = 20000;

	@Test
	public void watch() throws IOException, InterruptedException {
		String host = System.getProperty("host", "127.0.0.1");
		int port = Integer.getInteger("port", 9000);
		String channel = System.getProperty("channel", "1");
		File folder = Files.createTempDirectory("recorder-pictures").toFile();
		// Atomic because the picture callback increments it while the looper loop reads it.
		AtomicInteger saved = new AtomicInteger();
		// A one-element array so the lambda can assign it; it stays null until the channel info
		// callback fires.
		String[] channels = new String[1];

		// the app's part: on the main looper, as an Activity would
		DVRPlayer player = new DVRPlayer(null);
		player.setOnChannelInfoCb(xml -> channels[0] = xml);
		player.setOnErrorCodeCb(code -> System.out.println("error code: " + code));
		player.setOnUpdateImageCb((bitmap, ch) -> {
			// n is read before the save, so a failed save leaves it unchanged and the next picture
			// reuses the same name; for channel 1 the files run channel1-1.png to channel1-5.png.
			int n = saved.get();
			if (n >= PICTURES) {
				return;
			}
			File png = new File(folder, "channel" + ch + "-" + (n + 1) + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// Counted only after compress returns without an exception.
				saved.incrementAndGet();
			} catch (IOException e) {
				System.out.println("cannot save " + png + ": " + e);
			}
		});
		player.setDVRConnectInfo(host, port);

		player.getCCTVViewInfo(1, 1);
		// The channel list must arrive before playChannel is called; after a timeout the println
		// shows null.
		turnMainLooperUntil(() -> channels[0] != null);
		System.out.println("channels of " + host + ":" + port + ":\n" + channels[0]);

		player.playChannel(channel);
		turnMainLooperUntil(() -> saved.get() >= PICTURES);
		player.stopChannel();
		System.out.println(saved.get() + " pictures of channel " + channel + " saved in " + folder);
	}

	private static void turnMainLooperUntil(java.util.function.BooleanSupplier done)
			throws InterruptedException {
		// Polls every 20 ms, idling the main looper each time so anything posted to it runs before
		// the condition is checked again.
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
