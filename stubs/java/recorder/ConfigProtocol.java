/*
 * Serves category 2 (event) and category 3 (settings) commands through the synchronized handle,
 * which picks event or setting by category and sends one RES reply with an error code:
 * ERR_INVALID_CMD where no case matches, or Session.ERR_INVALID_DATA where check, an index or a
 * ByteBuffer read fails on a malformed body. Stored GET replies sit in records; a command one
 * above a stored key is taken as its SET, and size checks its length before the body replaces the
 * record. Per-channel arrays, device counters and the time and DST records come from reset, which
 * reads the recorder's properties and runs again after FACTORY reloads them. Each change passes
 * through changed or log into systemLog, which SYSTEM_LOG_GET returns, and Body packs every reply
 * as big-endian integers and NUL-padded text.
 */
package recorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Part of the stand-in recorder (stubs/): the settings (category 3) and event (category 2)
 * commands as JWespWebEyeConfigControl sends them. One instance per recorder holds the settings
 * state, so every connection sees what another set. The state starts from the settings file and
 * is kept mostly as the bytes of the GET replies; a SET replaces them, so its GET returns it.
 */
class ConfigProtocol {
	// category 3: settings
	static final int REBOOT = 0x04, FACTORY = 0x05, SYSINFO_GET = 0x06, SYSINFO_SET = 0x07, TIME_GET = 0x08,
			TIME_SET = 0x09, DSTPARM_GET = 0x0A, NETINFO_GET = 0x0B, NETCONF_GET = 0x0D, SECURITY_GET = 0x0F,
			USER_GET = 0x11, USER_SET = 0x12, CHANNEL_GET = 0x13, CHANNEL_SET = 0x14, DEVICE_CONF = 0x15,
			PTZ_CONF = 0x16, SCHEDTIME_GET = 0x17, FTP_GET = 0x19, SMTP_GET = 0x1B, SCHEDMAP_GET = 0x1D,
			SCREEN_SET = 0x1F, CAPABILITY_GET = 0x3A, BASEADDR_CONF = 0x40, SENSOR_PRESET_GET = 0x41,
			MISC_GET = 0x0203, SYSTEM_LOG_GET = 0x0213, M_CHANNEL_GET = 0x0300, M_CHANNEL_SET = 0x0301,
			VIDEO_CTRL_GET = 0x0308, VIDEO_CTRL_SET = 0x0309, VIDEO_CTRL_ADJUST = 0x030A,
			RESOLUTION_MAP_GET = 0x030B, ALL_CONFIG_GET = 0xE10F;
	// category 2: events
	static final int EVENT_SYSTEM_INFO = 0x04, EVENT_CURRENT_STATUS = 0x05, EVENT_INFO = 0x06,
			EVENT_RELAY_OUTPUT = 0x07, OPEN_SITE = 0x1003;
	// DEVICE_CONF: device types (also the category of their events) and actions
	static final int RELAY = 1, SENSOR = 2, SERIAL = 3, AUDIO = 4, MODEM = 6, KEYBOARD = 7;
	static final int READ_DATA = 0, WRITE_DATA = 1, GET_CONF = 2, SET_CONF = 3, READ_DEVLIST = 4;
	static final int ERR_INVALID_CMD = 0x08000000;
	/** Bit n of the video control attribute: control type n (1..15) is there. */
	static final int VIDEO_CTRL_ATTR = 0xFFFE, VIDEO_CTRL_PUSH_LOCK = 6;
	private static final byte[] NONE = new byte[0];

	/** One line of the system log: when, where (category, channel), what (the command) and a note. */
	record Entry(long millis, int category, int channel, int code, String note) {
	}

	private final Recorder recorder;
	final List<Entry> systemLog = new ArrayList<>();

	private Properties settings;
	/** Replies of the GETs whose SET (the next command) sends the same layout. */
	private final Map<Integer, byte[]> records = new HashMap<>();
	/** TIME_GET record (its clock runs at now + clockOffset) and the DSTPARM_GET reply. */
	private byte[] time, dst;
	private long clockOffset;
	private int channels, sensors, relays, sensorMode, sensorStatus, relayStatus, keyboard, baseAddress;
	private byte[] modem;
	/** Per channel: the 48-byte CHANNEL record, the D1 encoder block, the 32 video controls, PTZ. */
	private byte[][] channel, encoders, videoCtrl, ptzAttr, ptzPresets, ptzGroups, ptzAux;
	private int[] ptzAt;
	/** Per serial port its 6-byte configuration, per audio device its 4-byte one. */
	private byte[][] serialConf, audio;

	ConfigProtocol(Recorder recorder) {
		this.recorder = recorder;
		reset();
	}

	/** Notes what happened, for getSystemLog (the session notes logins). */
	synchronized void log(String what) {
		log(0, 0, Session.LOGIN, what);
	}

	synchronized void log(int category, int channel, int code, String what) {
		systemLog.add(new Entry(now(), category, channel, code, what));
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** The state as the settings describe it; everything they do not name is 0. */
	private void reset() {
		settings = new Properties();
		settings.putAll(recorder.settings);
		channels = num("channels");
		sensors = num("sensors");
		relays = num("relays");
		sensorMode = sensorStatus = relayStatus = keyboard = baseAddress = 0;
		modem = LiveProtocol.fixed(text("modem_init"), 20);
		clockOffset = 0;
		time = new Body().i32(0).i16(0).i16(num("timezone")).i8(num("dst")).i8(num("dst")).zeros(10).bytes();
		Body d = new Body().i32(list("dst_rules").length);
		for (String rule : list("dst_rules")) {
			String[] f = rule.split(":");
			d.str(f[0], 64);
			for (int k = 1; k <= 13; k++) {
				d.i8(Integer.parseInt(f[k]));
			}
			d.i16(Integer.parseInt(f[14]));
		}
		String[] zones = list("dst_table");
		byte[] table = new byte[80];
		for (int k = 0; k < zones.length; k++) {
			table[k] = Byte.parseByte(zones[k]);
		}
		dst = d.i32(zones.length).put(table).bytes();

		records.clear();
		int ip = ip("ip"), mask = ip("netmask");
		records.put(NETINFO_GET, new Body().i32(0).i32(ip).i32(mask).i32(ip | ~mask).i32(ip("gateway"))
				.i32(ip("dns")).zeros(660).bytes());
		records.put(NETCONF_GET, new Body().i16(num("port")).i16(0).i32(num("timeout")).bytes());
		records.put(SECURITY_GET, new byte[136]);
		Body users = new Body().i8(list("users").length).zeros(3);
		for (String user : list("users")) {
			String[] f = user.split(":", 2);
			users.str(f[0], 32).str(f[1], 32).i32(0).i32(0);
		}
		records.put(USER_GET, users.bytes());
		useUsers();
		records.put(SCHEDTIME_GET, new byte[24]);
		records.put(FTP_GET, new Body().i32(channels).zeros(168 + 12 * channels).bytes());
		records.put(SMTP_GET, new byte[200]);
		records.put(SCHEDMAP_GET, new Body().i8(relays).zeros(3 + 18 * relays).bytes());
		records.put(SENSOR_PRESET_GET, new Body().i32(channels).i32(sensors)
				.zeros(4 * channels * (9 + sensors)).bytes());

		channel = new byte[channels][];
		encoders = new byte[channels][];
		videoCtrl = new byte[channels][32];
		ptzAttr = new byte[channels][10];
		ptzPresets = new byte[channels][];
		ptzGroups = new byte[channels][144];
		ptzAux = new byte[channels][0];
		ptzAt = new int[channels];
		int supported = 0;
		for (String r : list("resolutions")) {
			supported |= 1 << Integer.parseInt(r.split(":")[3]);
		}
		for (int i = 0; i < channels; i++) {
			String n = "channel." + (i + 1) + ".";
			String[] streams = list(n + "streams");
			boolean pal = streams.length > 0 && !streams[0].endsWith(":0");
			channel[i] = new Body().str(settings.getProperty(n + "name", "Channel " + (i + 1)).trim(), 24).i8(i + 1)
					.i8(0x80 | (pal ? 0x48 : 0)).zeros(22).bytes();
			Body e = new Body().i16(supported).i8(streams.length).i8(0);
			for (int j = 0; j < streams.length; j++) {
				String[] f = streams[j].split(":");
				e.i8(j + 1).i8(1).i8(Integer.parseInt(f[0])).i8(0).i32(Integer.parseInt(f[2])).i32(0)
						.i8(Integer.parseInt(f[1])).zeros(7);
			}
			encoders[i] = e.bytes();
			Body presets = new Body();
			for (String name : list(n + "presets")) {
				presets.str(name, 24).i32(0x80000000);
			}
			ptzPresets[i] = presets.bytes();
		}
		serialConf = new byte[num("serial_ports")][];
		for (int i = 0; i < serialConf.length; i++) {
			serialConf[i] = new byte[] { (byte) (i + 1), 0, 0, 1, 8, 0 };
		}
		audio = new byte[num("audio_in")][4];
	}

	/** Logins check the passwords of the USER record. */
	private void useUsers() {
		byte[] r = records.get(USER_GET);
		Map<String, String> users = new LinkedHashMap<>();
		for (int k = 0; k < (r[0] & 0xFF); k++) {
			users.put(str(r, 4 + 72 * k, 32), str(r, 36 + 72 * k, 32));
		}
		recorder.users.keySet().retainAll(users.keySet());
		recorder.users.putAll(users);
	}

	synchronized void handle(Session session, int category, int command, byte[] body) throws IOException {
		byte[] reply;
		int error = 0;
		try {
			reply = category == 2 ? event(command, body) : category == 3 ? setting(command, body) : null;
			error = reply == null ? ERR_INVALID_CMD : 0;
		} catch (IllegalArgumentException | IndexOutOfBoundsException | BufferUnderflowException e) {
			reply = null;
			error = Session.ERR_INVALID_DATA;
		}
		session.send(Session.RES, category, command, error, reply == null ? NONE : reply);
		if (category == 2 && command == EVENT_RELAY_OUTPUT && error == 0) { // tell of the relay's new state
			session.send(Session.SVR, 2, EVENT_INFO, 0, status(List.of(relayEvent(body[0]))));
		}
	}

	private byte[] event(int command, byte[] body) {
		switch (command) {
		case OPEN_SITE:
			check(LiveProtocol.serialMatches(body, text("serial")));
			return NONE;
		case EVENT_SYSTEM_INFO:
			int enabled = 0;
			for (int i = 0; i < channels; i++) {
				enabled |= (channel[i][25] & 0x80) != 0 ? 1 << i : 0;
			}
			return new Body().str(text("model"), 24).str(text("hw_version"), 16).str(text("sw_version"), 16)
					.str(text("serial"), 24).str(text("mac"), 18).i8(num("hdds")).i8(serialConf.length)
					.i16(channels).i16(0).i32(enabled).i16(sensors).i16(0).i32(mask(sensors))
					.i16(relays).i16(0).i32(mask(relays)).i16(audio.length).i16(0).i32(mask(audio.length))
					.i16(num("audio_out")).i16(0).i32(mask(num("audio_out"))).zeros(8).bytes();
		case EVENT_CURRENT_STATUS:
			List<int[]> events = new ArrayList<>();
			for (int n = 1; n <= sensors; n++) {
				events.add(new int[] { SENSOR, n, sensorStatus >> (n - 1) & 1 });
			}
			for (int n = 1; n <= relays; n++) {
				events.add(relayEvent(n));
			}
			return status(events);
		case EVENT_RELAY_OUTPUT:
			check(body.length == 2 && body[0] >= 1 && body[0] <= relays);
			relayStatus = body[1] != 0 ? relayStatus | 1 << (body[0] - 1) : relayStatus & ~(1 << (body[0] - 1));
			log(2, 0, command, "relay " + body[0] + (body[1] != 0 ? " on" : " off"));
			return NONE;
		default:
			return null;
		}
	}

	private int[] relayEvent(int n) {
		return new int[] { RELAY, n, relayStatus >> (n - 1) & 1 };
	}

	/** Recorder time, then per event {category, code, state}: one payload (type 0) of one byte. */
	private byte[] status(List<int[]> events) {
		long now = now();
		Body b = new Body().i32((int) (now / 1000)).i16((int) (now % 1000)).i8(time[9])
				.i16(ByteBuffer.wrap(time).getShort(6)).i32(events.size());
		for (int[] e : events) {
			b.i8(e[0]).i32(e[1]).i8(1).i8(0).i16(1).i8(e[2]);
		}
		return b.bytes();
	}

	private byte[] setting(int command, byte[] body) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(body);
		if (records.containsKey(command)) {
			return records.get(command);
		}
		byte[] old = records.get(command - 1);
		if (old != null) { // the SET of a record
			check(body.length == size(command - 1, in, old.length));
			records.put(command - 1, body.clone());
			if (command == USER_SET) {
				useUsers();
			}
			return changed(command, 0);
		}
		switch (command) {
		case REBOOT:
			log(3, 0, command, "reboot");
			return new Body().i16(num("boot_time")).bytes();
		case FACTORY:
			recorder.readSettings();
			reset();
			log(3, 0, command, "factory default");
			return NONE;
		case SYSINFO_GET:
			byte[] mac = new byte[6];
			String[] m = text("mac").split(":");
			for (int k = 0; k < Math.min(6, m.length); k++) {
				mac[k] = (byte) Integer.parseInt(m[k], 16);
			}
			return new Body().zeros(8).str(text("model"), 24).str(text("name"), 24).str(text("hw_version"), 16)
					.str(text("sw_version"), 16).str(text("serial"), 24).i32(in(NETINFO_GET, 4))
					.str(text("description"), 48).str(text("location"), 48).put(mac).bytes();
		case SYSINFO_SET: // description, location, then the name: the GET puts them elsewhere
			check(body.length == 120);
			settings.setProperty("description", str(body, 0, 48));
			settings.setProperty("location", str(body, 48, 48));
			settings.setProperty("name", str(body, 96, 24));
			return changed(command, 0);
		case TIME_GET:
			byte[] t = time.clone();
			ByteBuffer.wrap(t).putInt(0, (int) (now() / 1000));
			return t;
		case TIME_SET: // the same record; the recorder keeps its own isDstNow
			check(body.length == 20);
			clockOffset = in.getInt(0) * 1000L - System.currentTimeMillis();
			byte dstNow = time[9];
			time = body.clone();
			time[9] = dstNow;
			return changed(command, 0);
		case DSTPARM_GET:
			return dst;
		case CHANNEL_GET:
		case M_CHANNEL_GET:
			int which = in.get() & 0xFF;
			check(which == 0xFF || which >= 1 && which <= channels);
			Body b = new Body().i8(which == 0xFF ? channels : 1).zeros(3);
			for (int i = 0; i < channels; i++) {
				if (which == 0xFF || which == i + 1) {
					b.put(channel[i]).put(command == M_CHANNEL_GET ? encoders[i] : NONE);
				}
			}
			return b.bytes();
		case CHANNEL_SET:
			check(body.length == 48);
			channel[ch(body[24])] = body.clone();
			return changed(command, body[24]);
		case M_CHANNEL_SET: // the channel record without its quality, then the encoders
			check(body.length >= 52 && body.length == 52 + 20 * (body[50] & 0xFF));
			int i = ch(body[24]);
			byte quality = channel[i][26];
			channel[i] = Arrays.copyOf(body, 48);
			channel[i][26] = quality;
			encoders[i] = Arrays.copyOfRange(body, 48, body.length);
			return changed(command, i + 1);
		case SCREEN_SET: // calibration: bytes 28..34 of the channel record
			check(body.length == 8);
			System.arraycopy(body, 1, channel[ch(body[0])], 28, 7);
			return changed(command, body[0]);
		case VIDEO_CTRL_GET:
			return new Body().i32(VIDEO_CTRL_ATTR).i8(1).zeros(3).put(videoCtrl[ch(body[0])]).bytes();
		case VIDEO_CTRL_SET: // channel and 3 reserved bytes, then the 32 bytes of controls
			check(body.length == 36);
			videoCtrl[ch(body[0])] = Arrays.copyOfRange(body, 4, 36);
			return changed(command, body[0]);
		case VIDEO_CTRL_ADJUST: // channel, control type, version, 0, value: control types 1..15 skip push lock
			check(body.length == 8 && body[1] >= 1 && body[1] <= 15);
			if (body[1] != VIDEO_CTRL_PUSH_LOCK) {
				videoCtrl[ch(body[0])][body[1] - (body[1] < VIDEO_CTRL_PUSH_LOCK ? 1 : 2)] = body[4];
			}
			return changed(command, body[0]);
		case DEVICE_CONF:
			return device(in, body);
		case PTZ_CONF:
			return ptz(in, body);
		case BASEADDR_CONF: // one message for both: 0 asks, another value sets
			if (in.getInt(0) != 0) {
				baseAddress = in.getInt(0);
				changed(command, 0);
			}
			return new Body().i32(baseAddress).bytes();
		case SYSTEM_LOG_GET:
			b = new Body().i32(systemLog.size());
			for (Entry e : systemLog) {
				byte[] note = e.note().getBytes(StandardCharsets.UTF_8);
				b.i32((int) (e.millis() / 1000)).i16((int) (e.millis() % 1000)).i16(note.length).i8(0)
						.i8(e.category()).i16(e.channel()).i32(e.code()).put(note);
			}
			return b.bytes();
		case MISC_GET:
			return new Body().i8(body[0]).i32(1).i8(num("misc." + body[0])).bytes();
		case RESOLUTION_MAP_GET:
			b = new Body().i8(list("resolutions").length).zeros(3);
			for (String r : list("resolutions")) {
				String[] f = r.split(":");
				b.str(f[0], 16).i16(Integer.parseInt(f[1])).i16(Integer.parseInt(f[2]))
						.i16(Integer.parseInt(f[3])).i8(Integer.parseInt(f[4])).zeros(5);
			}
			return b.bytes();
		case CAPABILITY_GET:
			return capability().getBytes(StandardCharsets.UTF_8);
		case ALL_CONFIG_GET:
			return allConfig().getBytes(StandardCharsets.UTF_8);
		default:
			return null;
		}
	}

	/** The size a SET of the record must have. */
	private static int size(int get, ByteBuffer in, int current) {
		switch (get) {
		case USER_GET:
			return 4 + 72 * (in.get(0) & 0xFF);
		case FTP_GET:
			return 172 + 12 * in.getInt(0);
		case SCHEDMAP_GET:
			return 4 + 18 * (in.get(0) & 0xFF);
		case SENSOR_PRESET_GET:
			return 8 + 4 * in.getInt(0) * (9 + in.getInt(4));
		default:
			return current;
		}
	}

	private byte[] changed(int command, int channel) {
		log(3, channel, command, String.format("changed (command 0x%04x)", command));
		return NONE;
	}

	/** DEVICE_CONF: device type, action, payload length, payload; the reply is length and payload. */
	private byte[] device(ByteBuffer in, byte[] body) {
		int type = in.get(), action = in.get(), len = in.getInt();
		check(len == body.length - 6);
		byte[] payload = Arrays.copyOfRange(body, 6, body.length);
		switch (type << 8 | action) {
		case SENSOR << 8 | READ_DATA:
			return payload(new Body().i8(sensors).i32(sensorStatus).bytes());
		case SENSOR << 8 | SET_CONF: // the mode alone; the reply is what GET_CONF answers
			check(len == 4);
			sensorMode = in.getInt();
			changed(DEVICE_CONF, 0);
			// falls through
		case SENSOR << 8 | GET_CONF:
			return payload(new Body().i8(sensors).i32(sensorMode).bytes());
		case RELAY << 8 | READ_DATA:
			return payload(new Body().i8(relays).i32(relayStatus).bytes());
		case SERIAL << 8 | READ_DEVLIST:
			Body b = new Body().i8(serialConf.length).i8(list("devices").length);
			for (String device : list("devices")) {
				String[] f = device.split(":", 3);
				b.i8(Integer.parseInt(f[0])).i8(Integer.parseInt(f[1])).str(f[2], 32);
			}
			return payload(b.bytes());
		case SERIAL << 8 | GET_CONF:
			return payload(serialConf[port(payload[0], serialConf)]);
		case SERIAL << 8 | SET_CONF: // the port, then the GET_CONF record
			check(len == 7);
			serialConf[port(payload[0], serialConf)] = Arrays.copyOfRange(payload, 1, 7);
			return devChanged();
		case MODEM << 8 | READ_DATA:
			return payload(modem);
		case MODEM << 8 | WRITE_DATA:
			check(len == 20);
			modem = payload;
			return devChanged();
		case KEYBOARD << 8 | READ_DATA:
			return payload(new Body().i32(keyboard).bytes());
		case KEYBOARD << 8 | WRITE_DATA:
			check(len == 4);
			keyboard = in.getInt();
			return devChanged();
		case AUDIO << 8 | READ_DEVLIST:
			return payload(new byte[] { (byte) audio.length });
		case AUDIO << 8 | GET_CONF:
			return payload(audio[port(payload[0], audio)]);
		case AUDIO << 8 | SET_CONF: // the device number (from 1), then the GET_CONF record
			check(len == 5);
			audio[port(payload[0], audio)] = Arrays.copyOfRange(payload, 1, 5);
			return devChanged();
		default:
			throw new IllegalArgumentException("device " + type + " action " + action);
		}
	}

	private byte[] devChanged() {
		changed(DEVICE_CONF, 0);
		return payload(NONE);
	}

	/**
	 * PTZ_CONF: item (1 attribute, 2 preset, 3 group, 6 aux), action (0 get, 1 set, 2 go to a
	 * preset), payload length, then the channel and the records; the reply is length and payload.
	 */
	private byte[] ptz(ByteBuffer in, byte[] body) {
		int item = in.get(), action = in.get(), len = in.getInt();
		check(len == body.length - 6);
		if (item == 1 && action == 0) { // every channel's attributes, after their count
			Body b = new Body().i8(channels);
			for (byte[] a : ptzAttr) {
				b.put(a);
			}
			return payload(b.bytes());
		}
		int i = ch(in.get());
		byte[] rest = Arrays.copyOfRange(body, 7, body.length);
		switch (item << 8 | action) {
		case 1 << 8 | 1:
			check(rest.length == 10);
			ptzAttr[i] = rest;
			break;
		case 2 << 8 | 0:
			return payload(ptzPresets[i]);
		case 2 << 8 | 1:
			check(rest.length % 28 == 0);
			ptzPresets[i] = rest;
			break;
		case 2 << 8 | 2:
			check(rest.length == 1 && rest[0] >= 1 && rest[0] <= ptzPresets[i].length / 28);
			ptzAt[i] = rest[0];
			log(3, i + 1, PTZ_CONF, "PTZ to preset " + rest[0]);
			return payload(NONE);
		case 3 << 8 | 0:
			return payload(ptzGroups[i]);
		case 3 << 8 | 1: // the GET always answers 3 groups
			check(rest.length % 48 == 0 && rest.length <= 144);
			ptzGroups[i] = Arrays.copyOf(rest, 144);
			break;
		case 6 << 8 | 0:
			return payload(ptzAux[i]);
		case 6 << 8 | 1:
			check(rest.length % 32 == 0);
			ptzAux[i] = rest;
			break;
		default:
			throw new IllegalArgumentException("PTZ item " + item + " action " + action);
		}
		changed(PTZ_CONF, i + 1);
		return payload(NONE);
	}

	private String capability() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<capability>\n");
		el(x, "system", "model", text("model"), "channels", channels, "sensors", sensors, "relays", relays,
				"audio_in", audio.length, "audio_out", num("audio_out"), "serial_ports", serialConf.length,
				"hdds", num("hdds"), "ptz", 1, "video_ctrl", 1);
		for (String r : list("resolutions")) {
			String[] f = r.split(":");
			el(x, "resolution", "name", f[0], "width", f[1], "height", f[2], "number", f[3]);
		}
		return x.append("</capability>\n").toString();
	}

	private String allConfig() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
		el(x, "system", "model", text("model"), "name", text("name"), "description", text("description"),
				"location", text("location"), "serial", text("serial"), "hw_version", text("hw_version"),
				"sw_version", text("sw_version"), "mac", text("mac"));
		ByteBuffer t = ByteBuffer.wrap(time);
		el(x, "time", "time", now() / 1000, "zone", t.getShort(6), "dst", t.get(8), "ntp", t.get(10));
		byte[] net = records.get(NETINFO_GET);
		el(x, "network", "dhcp", net[1], "ip", quad(in(NETINFO_GET, 4)), "netmask", quad(in(NETINFO_GET, 8)),
				"gateway", quad(in(NETINFO_GET, 16)), "port", in(NETCONF_GET, 0) >>> 16,
				"keep_alive", in(NETCONF_GET, 4));
		for (String user : recorder.users.keySet()) {
			el(x, "user", "name", user);
		}
		for (int i = 0; i < channels; i++) {
			el(x, "channel", "number", i + 1, "name", str(channel[i], 0, 24), "enable", channel[i][25] >> 7 & 1,
					"quality", channel[i][26], "encoders", encoders[i][2], "ptz_presets", ptzPresets[i].length / 28,
					"ptz_preset", ptzAt[i]);
		}
		el(x, "devices", "sensor_mode", sensorMode, "relays", relayStatus, "keyboard", keyboard,
				"base_address", baseAddress, "modem", str(modem, 0, 20));
		byte[] ftp = records.get(FTP_GET), smtp = records.get(SMTP_GET);
		el(x, "ftp", "server", str(ftp, 4, 64), "user", str(ftp, 68, 24), "path", str(ftp, 108, 64));
		el(x, "smtp", "recipient", str(smtp, 0, 64), "sender", str(smtp, 64, 64), "server", str(smtp, 128, 64));
		return x.append("</config>\n").toString();
	}

	/** Appends an empty element: name, then attribute names and values. */
	private static void el(StringBuilder x, String name, Object... attributes) {
		x.append("  <").append(name);
		for (int k = 0; k < attributes.length; k += 2) {
			String v = String.valueOf(attributes[k + 1]).replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;");
			x.append(' ').append(attributes[k]).append("=\"").append(v).append('"');
		}
		x.append("/>\n");
	}

	private static byte[] payload(byte[] p) {
		return new Body().i32(p.length).put(p).bytes();
	}

	private static int mask(int count) {
		return count >= 32 ? -1 : (1 << count) - 1;
	}

	private static void check(boolean valid) {
		if (!valid) {
			throw new IllegalArgumentException();
		}
	}

	/** Index of a channel numbered from 1. */
	private int ch(int number) {
		check(number >= 1 && number <= channels);
		return number - 1;
	}

	/** Index of a serial port or audio device numbered from 1. */
	private static int port(int number, byte[][] all) {
		check(number >= 1 && number <= all.length);
		return number - 1;
	}

	private int in(int record, int offset) {
		return ByteBuffer.wrap(records.get(record)).getInt(offset);
	}

	private String text(String key) {
		return settings.getProperty(key, "").trim();
	}

	private int num(String key) {
		String v = text(key);
		return v.isEmpty() ? 0 : Integer.decode(v);
	}

	private String[] list(String key) {
		return text(key).isEmpty() ? new String[0] : text(key).split(",");
	}

	private int ip(String key) {
		int v = 0;
		for (String part : (text(key).isEmpty() ? "0.0.0.0" : text(key)).split("\\.")) {
			v = v << 8 | Integer.parseInt(part);
		}
		return v;
	}

	private static String quad(int ip) {
		return (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF);
	}

	/** A NUL-padded text field. */
	static String str(byte[] b, int offset, int size) {
		int end = offset;
		while (end < offset + size && b[end] != 0) {
			end++;
		}
		return new String(b, offset, end - offset, StandardCharsets.UTF_8);
	}

	/** A body under construction: big-endian numbers and NUL-padded text fields. */
	static final class Body {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Body i8(int v) {
			out.write(v);
			return this;
		}

		Body i16(int v) {
			return i8(v >> 8).i8(v);
		}

		Body i32(int v) {
			return i16(v >> 16).i16(v);
		}

		Body str(String s, int size) {
			return put(LiveProtocol.fixed(s, size));
		}

		Body put(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		Body zeros(int n) {
			return put(new byte[n]);
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
