package recorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in recorder (stubs/): the live view protocol (category 1) as BaseNetCtrl and
 * MonitorNetCtrl use it: resolution map, stream and content info, video requests answered with
 * frames from the channel's clip, stop, disconnect and open site.
 */
class LiveProtocol {
	static final int CONTENT_INFO = 4, VIDEO = 6, STOP = 7, STREAM_INFO = 10, RESOLUTION_MAP = 12;
	static final int OPEN_SITE = 0x1003, SITE_INFO = 4099;
	static final int ERR_NO_VIDEO = 0x00011001;
	static final int ENC_JPEG = 3, ENC_H264 = 6;
	static final int FRAME_HEADER = 67;

	private static final Map<File, List<byte[]>> clips = new ConcurrentHashMap<>();

	private final Session session;
	private final Recorder recorder;
	private final Map<Integer, Thread> streams = new ConcurrentHashMap<>();

	LiveProtocol(Session session) {
		this.session = session;
		this.recorder = session.recorder;
	}

	/** Returns false when the client disconnects. */
	boolean handle(int transmitType, int command, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		switch (command) {
		case Session.DISCONNECT:
			return false;
		case RESOLUTION_MAP:
			reply(command, resolutionMap());
			break;
		case STREAM_INFO:
			reply(command, streamInfo(in.readByte()));
			break;
		case CONTENT_INFO:
			reply(command, contentInfo());
			break;
		case VIDEO:
			if (transmitType != Session.CLI) { // a CLI message here is a frame ack
				startVideo(in);
			}
			break;
		case STOP:
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				in.readByte(); // group
				in.readShort();
				stop(in.readByte());
			}
			reply(command, new byte[0]);
			break;
		case OPEN_SITE:
			if (serialMatches(body, recorder.get("serial", ""))) {
				reply(SITE_INFO, session.loginInfo());
			} else {
				session.send(Session.RES, 1, command, Session.ERR_INVALID_DATA, new byte[0]);
			}
			break;
		default:
			break;
		}
		return true;
	}

	static boolean serialMatches(byte[] body, String serial) {
		byte[] field = new byte[24];
		byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(s, 0, field, 0, Math.min(s.length, 24));
		return java.util.Arrays.equals(field, java.util.Arrays.copyOf(body, 24));
	}

	private void reply(int command, byte[] body) throws IOException {
		session.send(Session.RES, 1, command, 0, body);
	}

	private byte[] resolutionMap() throws IOException {
		String[] entries = recorder.get("resolutions", "").split(",");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(entries.length);
		d.write(new byte[3]);
		for (String entry : entries) {
			String[] f = entry.split(":");
			d.write(fixed(f[0], 16));
			d.writeShort(Integer.parseInt(f[1]));
			d.writeShort(Integer.parseInt(f[2]));
			d.writeShort(Integer.parseInt(f[3]));
			d.writeByte(Integer.parseInt(f[4]));
			d.write(new byte[5]);
		}
		return b.toByteArray();
	}

	static byte[] fixed(String s, int size) {
		byte[] field = new byte[size];
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size - 1));
		return field;
	}

	/** The channel's streams: encoding, resolution number, frame rate, signal type. */
	private int[][] streamsOf(int channel) {
		String[] entries = recorder.get("channel." + channel + ".streams", "").split(",");
		List<int[]> list = new ArrayList<>();
		for (String entry : entries) {
			if (!entry.isEmpty()) {
				String[] f = entry.split(":");
				list.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]),
						Integer.parseInt(f[2]), Integer.parseInt(f[3]) });
			}
		}
		return list.toArray(new int[0][]);
	}

	private byte[] streamInfo(int channel) throws IOException {
		int[][] list = streamsOf(channel);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(channel);
		d.writeByte(list.length);
		d.writeShort(0);
		for (int i = 0; i < list.length; i++) {
			int[] s = list[i];
			d.writeByte(i + 1); // stream number
			d.writeByte(s[0]);
			d.writeInt(s[2] << 24);
			d.writeByte(s[1]);
			d.writeByte(10); // quality
			d.writeByte(s[0]); // the alarm stream is the same stream
			d.writeInt(s[2] << 24);
			d.writeByte(s[1]);
			d.writeByte(10);
			d.writeByte(s[3]);
			d.writeByte(i == 0 ? 1 : 0); // the first stream is the recorded one
			d.write(new byte[3]);
		}
		return b.toByteArray();
	}

	private byte[] contentInfo() throws IOException {
		int channels = recorder.getInt("channels", 0);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(channels);
		for (int ch = 1; ch <= channels; ch++) {
			byte[] name = (recorder.get("channel." + ch + ".name", "Channel " + ch) + "\0")
					.getBytes(StandardCharsets.UTF_8);
			d.writeByte(0); // type 0: channel name
			d.writeShort(0);
			d.writeByte(ch);
			d.writeInt(name.length);
			d.write(name);
		}
		return b.toByteArray();
	}

	/** Video request: count, then per channel group, stream type, mode, channel, block. */
	private void startVideo(DataInputStream in) throws IOException {
		int count = in.readInt();
		List<int[]> requests = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			in.readByte(); // group
			int encoding = in.readByte();
			in.readByte(); // mode
			int channel = in.readByte();
			byte[] block = new byte[in.readInt()];
			in.readFully(block);
			int resolution = block[10];
			if (block.length >= 32) {
				encoding = block[29];
			}
			requests.add(new int[] { channel, encoding, resolution, (block[6] & 0xFF) });
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(requests.size());
		for (int i = 0; i < 20; i++) {
			d.writeByte(i < requests.size() ? requests.get(i)[0] : 0);
		}
		reply(VIDEO, b.toByteArray());
		for (int[] r : requests) {
			stop(r[0]);
			Thread t = new Thread(() -> stream(r[0], r[1], r[2], r[3]), "recorder-channel-" + r[0]);
			t.setDaemon(true);
			streams.put(r[0], t);
			t.start();
		}
	}

	private void stop(int channel) {
		Thread t = streams.remove(channel);
		if (t != null) {
			t.interrupt();
		}
	}

	void stopAll() {
		for (Integer channel : streams.keySet()) {
			stop(channel);
		}
	}

	/** Sends the channel's frames at its stream's frame rate until stopped; the clip loops. */
	private void stream(int channel, int encoding, int resolution, int requestedRate) {
		int rate = 0;
		for (int[] s : streamsOf(channel)) {
			if (s[0] == encoding && (rate == 0 || s[1] == resolution)) {
				rate = s[2];
			}
		}
		rate = rate > 0 ? rate : requestedRate;
		String key = encoding == ENC_H264 ? "h264" : encoding == ENC_JPEG ? "mjpeg" : null;
		String name = key == null ? null : recorder.settings.getProperty("channel." + channel + "." + key);
		boolean video = Boolean.parseBoolean(recorder.get("channel." + channel + ".video", "true"));
		try {
			List<byte[]> frames = video && name != null ? clip(recorder.file(name.trim()), encoding) : null;
			long period = 1000L / Math.max(rate, 1);
			for (int i = 0; streams.get(channel) == Thread.currentThread(); i++) {
				byte[] picture = frames == null ? new byte[0] : frames.get(i % frames.size());
				boolean keyFrame = encoding != ENC_H264 || isKeyFrame(picture);
				byte[] body = new byte[FRAME_HEADER + picture.length];
				frameHeader(body, channel, frames == null ? ERR_NO_VIDEO : 0, encoding, resolution, keyFrame);
				System.arraycopy(picture, 0, body, FRAME_HEADER, picture.length);
				session.send(Session.SVR, 1, VIDEO, 0, body);
				Thread.sleep(period);
			}
		} catch (InterruptedException | IOException e) {
			streams.remove(channel, Thread.currentThread());
		}
	}

	static void frameHeader(byte[] b, int channel, int error, int encoding, int resolution, boolean key) {
		long now = System.currentTimeMillis();
		long seconds = now / 1000;
		int millis = (int) (now % 1000);
		b[1] = 2; // header version: 4 + 43 + 20 = 67 bytes
		b[4] = (byte) channel;
		for (int i = 0; i < 4; i++) {
			b[5 + i] = (byte) (error >> (24 - 8 * i));
			b[55 + i] = (byte) (seconds >> (8 * i));
		}
		b[27] = (byte) encoding;
		b[43] = (byte) resolution;
		b[59] = (byte) millis;
		b[60] = (byte) (millis >> 8);
		b[63] = (byte) (key ? 0 : 0x40);
	}

	/** The clip's pictures: H.264 access units (Annex B) or the JPEGs of an MJPEG file. */
	static List<byte[]> clip(File file, int encoding) throws IOException {
		List<byte[]> cached = clips.get(file);
		if (cached == null) {
			byte[] data = Files.readAllBytes(file.toPath());
			cached = encoding == ENC_H264 ? accessUnits(data) : jpegs(data);
			clips.put(file, cached);
		}
		return cached;
	}

	static List<byte[]> jpegs(byte[] data) {
		List<byte[]> list = new ArrayList<>();
		int start = -1;
		for (int i = 0; i + 1 < data.length; i++) {
			int marker = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
			if (marker == 0xFFD8 && start < 0) {
				start = i;
			} else if (marker == 0xFFD9 && start >= 0) {
				list.add(java.util.Arrays.copyOfRange(data, start, i + 2));
				start = -1;
			}
		}
		return list;
	}

	/**
	 * Splits an Annex B stream into access units: a new unit starts at a parameter set, SEI or
	 * delimiter after a slice, or at a slice whose first_mb_in_slice is 0 after a slice.
	 */
	static List<byte[]> accessUnits(byte[] data) {
		List<byte[]> list = new ArrayList<>();
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 3 < data.length; i++) {
			if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
				starts.add(i > 0 && data[i - 1] == 0 ? i - 1 : i);
				i += 2;
			}
		}
		int unitStart = 0;
		boolean hasSlice = false;
		for (int start : starts) {
			int header = start + (data[start + 2] == 1 ? 3 : 4);
			int type = data[header] & 0x1F;
			boolean slice = type == 1 || type == 5;
			boolean firstSlice = slice && (data[header + 1] & 0x80) != 0;
			if (hasSlice && (!slice || firstSlice)) {
				list.add(java.util.Arrays.copyOfRange(data, unitStart, start));
				unitStart = start;
				hasSlice = false;
			}
			hasSlice |= slice;
		}
		list.add(java.util.Arrays.copyOfRange(data, unitStart, data.length));
		return list;
	}

	/** True when the access unit holds an IDR slice (NAL unit type 5). */
	static boolean isKeyFrame(byte[] unit) {
		for (int i = 0; i + 3 < unit.length; i++) {
			if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1 && (unit[i + 3] & 0x1F) == 5) {
				return true;
			}
		}
		return false;
	}
}
