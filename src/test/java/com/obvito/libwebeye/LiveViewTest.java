/*
 * Runs DVRPlayer and MonitorNetCtrl end to end against a local Recorder configured by
 * stubs/recorder.properties. Each test starts a fresh Recorder before it runs and closes it
 * afterwards, and tests that need other settings start a second one through recorderWith.
 * Callbacks come through the main looper under Robolectric, so waitFor turns that looper while it
 * polls. waitQueued deliberately does not, which lets a test catch a message still in the queue
 * and act before it is handled. Codes that reach the error callback collect in errors, which most
 * tests expect to stay empty.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recorder.Recorder;

/** Live view through DVRPlayer and MonitorNetCtrl against the stand-in recorder (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Relative to the working directory; recorderWith writes its temporary files next to this one.
	 */
	private static final File SETTINGS = new File("stubs/recorder.properties");
	private Recorder recorder;
	/**
	 * Filled by the players' error callbacks and read by the test; a copy-on-write list accepts
	 * additions from any thread while the test reads it.
	 */
	private final List<Integer> errors = new CopyOnWriteArrayList<>();

	@Before
	public void startRecorder() throws Exception {
		// The test never assumes a port number and always reads the one in use back through
		// getPort.
		recorder = new Recorder(SETTINGS, 0).start();
	}

	@After
	public void stopRecorder() throws Exception {
		recorder.close();
	}

	/** Turns the main looper until done holds, for 20 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop sleeps 20 ms between idles. The final assertion evaluates done again, so a
		// condition that becomes true at the deadline still passes.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits, without turning the main looper, until handler holds a message what. */
	static void waitQueued(Handler handler, int what) throws InterruptedException {
		// 1000 rounds of 20 ms give the same 20 s limit as waitFor.
		for (int i = 0; i < 1000 && !handler.hasMessages(what); i++) {
			Thread.sleep(20);
		}
		assertTrue("not queued", handler.hasMessages(what));
	}

	/** A stand-in recorder whose settings differ from SETTINGS in the key, value pairs. */
	private static Recorder recorderWith(String... pairs) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(SETTINGS)) {
			p.load(in);
		}
		// Pairs are read two at a time, so a trailing key without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		// beside SETTINGS, so that the media paths hold
		File file = File.createTempFile("recorder", ".properties", SETTINGS.getAbsoluteFile().getParentFile());
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		Recorder r = new Recorder(file, 0);
		file.delete();
		return r.start();
	}

	private DVRPlayer player(int port) {
		// A player with no login info of its own, reporting to errors and connecting to the
		// loopback address.
		DVRPlayer player = new DVRPlayer(null);
		player.setOnErrorCodeCb(errors::add);
		player.setDVRConnectInfo("127.0.0.1", port);
		return player;
	}

	@Test
	public void playChannelShowsTheChannelsDecodedPictures() throws Exception {
		DVRPlayer player = player(recorder.getPort());
		int[] pixel = new int[3]; // count, channel, colour of the clip's background
		player.setOnUpdateImageCb((bitmap, ch) -> {
			pixel[1] = ch;
			pixel[2] = bitmap.getPixel(8, 8);
			pixel[0]++;
		});
		// The three-picture wait makes sure the stream is decoding steadily, not just that one
		// frame got through.
		player.playChannel("1");
		waitFor(() -> pixel[0] >= 3);
		player.stopChannel();
		assertEquals(1, pixel[1]);
		// channel 1 plays a red clip
		assertTrue(Integer.toHexString(pixel[2]), Color.red(pixel[2]) > 200 && Color.blue(pixel[2]) < 60);

		// stopped while the stream info waits in the handler
		player.playChannel("1");
		waitQueued(player.getHandler(), DVRPlayer.MSG_STREAMINFO);
		// When the looper is idled after the stop, the pending stream info is handled with no
		// channel playing, and that must not report an error.
		player.stopChannel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(errors.isEmpty());
	}

	@Test
	public void playChannelUsesTheSetAccountAndTheLowestH264Stream() throws Exception {
		// streams listed lowest first (QCIF at 25, CIF at 1 picture/s), and a single stream
		Recorder other = recorderWith("users", "viewer:secret",
				"channel.1.streams", "6:1:25:0,6:2:1:0", "channel.2.streams", "6:2:25:0");
		try {
			DVRPlayer player = new DVRPlayer(null);
			player.setOnErrorCodeCb(errors::add);
			// This account is the one listed in the second recorder's users setting.
			player.setLoginInfo("viewer", "secret");
			player.setDVRConnectInfo("127.0.0.1", other.getPort());
			AtomicInteger shown = new AtomicInteger();
			player.setOnUpdateImageCb((bitmap, ch) -> shown.incrementAndGet());
			player.playChannel("2");
			waitFor(() -> shown.get() >= 3);
			shown.set(0);
			// Channel 1 is started straight after channel 2, without stopping first.
			player.playChannel("1");
			// At 1 picture per second, 20 s yields only about 20 pictures, fewer than 30, so the
			// wait passes only if the player chose the 25 picture/s stream.
			waitFor(() -> shown.get() >= 30); // in time only from the QCIF stream
			player.stopChannel();
		} finally {
			other.close();
		}
		assertTrue(errors.isEmpty());
	}

	@Test
	public void channelListNamesEveryChannel() throws Exception {
		// Counts the live threads named recorder-session. The count is taken before the request,
		// and the later wait for it to fall back shows that the player closed its connection.
		LongSupplier sessions = () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("recorder-session")).count();
		long open = sessions.getAsLong();
		DVRPlayer player = player(recorder.getPort());
		String[] xml = new String[1];
		player.setOnChannelInfoCb(s -> xml[0] = s);
		// The reply echoes the first argument as dong="101", which is checked below.
		player.getCCTVViewInfo(101, 1203);
		waitFor(() -> xml[0] != null);
		assertTrue(xml[0], xml[0].contains("<imap"));
		for (String name : new String[] { "Front door", "Garage", "Back yard" }) {
			assertTrue(name, xml[0].contains(name));
		}
		assertTrue(xml[0], xml[0].contains("dong=\"101\""));
		waitFor(() -> sessions.getAsLong() <= open); // the connection is closed after the reply

		// a network error loses the reply: the list is asked for again
		xml[0] = null;
		player.getCCTVViewInfo(101, 1203);
		// The idle runs what the request posted first; waitQueued then catches MSG_CONTENTINFO
		// before the looper can handle it.
		shadowOf(Looper.getMainLooper()).idle();
		waitQueued(player.getHandler(), DVRPlayer.MSG_CONTENTINFO);
		player.getHandler().removeMessages(DVRPlayer.MSG_CONTENTINFO);
		// Removing the queued reply and posting a network error in its place simulates a lost
		// answer, so the list only arrives if the player asks again.
		player.getHandler().sendEmptyMessage(DVRPlayer.MSG_IS_NET_ERROR);
		waitFor(() -> xml[0] != null && xml[0].contains("Garage"));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void errorsReachTheErrorCallback() throws Exception {
		// the channel without video
		DVRPlayer player = player(recorder.getPort());
		player.setOnUpdateImageCb((bitmap, ch) -> { }); // no-video is reported only beside pictures
		// Channel 3 in the settings file has no video, and the player must report MSG_NO_VIDEO.
		player.playChannel("3");
		waitFor(() -> errors.contains(DVRPlayer.MSG_NO_VIDEO));
		player.stopChannel();

		// nothing answers at host:port
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is bound and released at once, so nothing listens there when the player
			// connects, and the player must report a socket timeout.
			closed = s.getLocalPort();
		}
		player(closed).playChannel("1");
		waitFor(() -> errors.contains(DVRPlayer.ERROR_SOCKET_TIMEOUT));

		// a recorder that refuses DVRPlayer's password
		Recorder other = recorderWith("users", "user10:another");
		try {
			DVRPlayer refused = player(other.getPort());
			refused.playChannel("1");
			waitFor(() -> errors.contains(DVRPlayer.ERROR_UNAUTH_USER));
			refused.stopChannel();
		} finally {
			other.close();
		}
	}

	/** A caller's own MonitorInterface, as an app would write it. */
	static class Monitor implements MonitorInterface {
		/**
		 * A concurrent set and volatile fields let the polling test thread see what the callbacks
		 * record.
		 */
		final Set<Integer> channelsShown = ConcurrentHashMap.newKeySet();
		/**
		 * failed starts at -1, so any call to loginFail changes it, and the first monitor test
		 * checks that it never does.
		 */
		volatile int loggedIn, failed = -1;
		volatile StreamInfo[] streams;
		volatile ContentInfo[] contents;
		volatile int width, shown;
		/**
		 * On the main looper, what 5 delivers the StreamInfo array and what 7 the ContentInfo
		 * array; other messages are ignored.
		 */
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 5) {
					streams = (StreamInfo[]) msg.obj;
				} else if (msg.what == 7) {
					contents = (ContentInfo[]) msg.obj;
				}
			}
		};

		@Override public void displayImage(Bitmap bitmap, boolean key, int ch) {
			// Null pictures are skipped. Width keeps the size of the latest picture, and shown
			// counts pictures so that tests can wait for new ones.
			if (bitmap != null) {
				width = bitmap.getWidth();
				channelsShown.add(ch);
				shown++;
			}
		}
		@Override public void displayImage2(Bitmap b, boolean k, int ch) { }
		@Override public void displayImage3(Bitmap b, boolean k, int ch) { }
		@Override public void displayImage4(Bitmap b, boolean k, int ch) { }
		@Override public void onFrameStart() { }
		@Override public void displayError(int code, int seq) { }
		@Override public void onCPmode() { }
		@Override public void onServiceStop(JWebEyeParm param) { }
		@Override public void setStreamTransition(JWebEyeParm param) { }
		@Override public Handler getHandler() { return handler; }
		@Override public void onPTZEnable(int channel, boolean enable) { }
		@Override public void loginOK(JWebEyeParm parm) { loggedIn++; }
		@Override public void loginOK(int channel) { }
		@Override public void ptzDisconnect(int type) { }
		@Override public void loginFail(JWebEyeParm parm, int error) { failed = error; }
	}

	/** The settings an app's MonitorNetCtrl logs in with: admin on the recorder at port, monitor 1. */
	private static JWebEyeParm monitorParm(Monitor monitor, int port) {
		// Only the fields a login needs are set; callers add the channel and other settings they
		// need.
		JWebEyeParm parm = new JWebEyeParm();
		parm.webeyeService = monitor;
		parm.username = "admin";
		parm.password = "1234";
		parm.address = "127.0.0.1";
		parm.port = port;
		parm.monNum = 1;
		return parm;
	}

	@Test
	public void monitorShowsJpegStreamsOfOneAndOfTwoChannels() throws Exception {
		Monitor monitor = new Monitor();
		JWebEyeParm parm = monitorParm(monitor, recorder.getPort());
		parm.channelNum = 1;
		parm.win_dvr = 2; // the login goes through open site
		parm.serial = "SN-0001";
		ImageDecoder.InitFFMPEG();
		MonitorNetCtrl ctrl = new MonitorNetCtrl(parm, null);
		// Login returns 0 at once, but loginOK arrives later through the looper, so the test waits
		// for it before checking isResolutionMap.
		assertEquals(0, ctrl.Login());
		waitFor(() -> monitor.loggedIn == 1);
		assertEquals(1, ctrl.isResolutionMap);

		ctrl.requestResolutionMap();
		ctrl.requestStreamsInfo();
		waitFor(() -> monitor.streams != null);
		ctrl.requestContentInfo();
		waitFor(() -> monitor.contents != null);
		assertEquals("Front door", monitor.contents[0].channel_name);
		// Index 2 is the JPEG stream, encoding_type 3, whose name "CIF" comes from the resolution
		// map requested above.
		StreamInfo jpeg = monitor.streams[2];
		assertEquals(3, jpeg.encoding_type);
		assertEquals("CIF", jpeg.stream_name); // named through the resolution map

		parm.setStreamInfo(jpeg);
		ctrl.startService(parm);
		waitFor(() -> monitor.channelsShown.contains(1));
		// The 352 width matches the CIF size that JWebEyeParm derives for this stream.
		assertEquals(352, monitor.width);
		assertEquals(0, ctrl.resumeService());
		int before = monitor.shown;
		// Both resume and change must keep pictures coming, so each waits for more than two new
		// ones.
		waitFor(() -> monitor.shown > before + 2);
		assertEquals(0, ctrl.changeService(parm));
		int changed = monitor.shown;
		waitFor(() -> monitor.shown > changed + 2);
		ctrl.stopService();

		// Two channels in one service; the wait checks that pictures of channel 2 arrive too.
		ctrl.startServiceChannel(parm, new int[] { 1, 2 }, 2);
		waitFor(() -> monitor.channelsShown.contains(2));
		ctrl.onDisconnect();
		// Disconnecting must not be reported as a failed login.
		assertEquals(-1, monitor.failed);
	}

	@Test
	public void monitorKeepsInStepWithIdleStreamsOtherEncodingsAndOtherChannels() throws Exception {
		// one stream with frame rate 0
		Recorder other = recorderWith("channel.1.streams", "6:2:10:0,6:1:0:0,3:2:5:0");
		Monitor monitor = new Monitor();
		JWebEyeParm parm = monitorParm(monitor, other.getPort());
		MonitorNetCtrl ctrl = new MonitorNetCtrl(parm, null);
		// Only with this set does the channel picker skip frames of channels other than the one
		// being shown, as checked at the end.
		ctrl.isChannelPicker = true;
		try {
			ctrl.Login();
			waitFor(() -> monitor.loggedIn == 1);
			ctrl.requestStreamsInfo();
			waitFor(() -> monitor.streams != null);
			// The third stream in this settings line is JPEG.
			assertEquals(3, monitor.streams[2].encoding_type);

			// an encoding with the short request block; the next answer must still arrive
			parm.setEncType(IEncType.ENC_WAVLET);
			ctrl.startService(parm);
			// The content request follows the wavelet service at once, so the reply must still be
			// read correctly after that request.
			ctrl.requestContentInfo();
			waitFor(() -> monitor.contents != null);

			// the channel picker passes over frames of channel 2 and goes on with channel 1
			parm.setEncType(IEncType.ENC_JPEG);
			ctrl.startServiceChannel(parm, new int[] { 2, 1 }, 2);
			waitFor(() -> monitor.shown > 5);
			assertFalse(monitor.channelsShown.contains(2));
		} finally {
			// The control is disconnected before its recorder closes, on success or failure alike.
			ctrl.onDisconnect();
			other.close();
		}
	}
}
