/*
 * Checks JWespWebEyeConfigControl against a Recorder built from stubs/recorder.properties before
 * each test. Most tests read a record, change some fields, send it back and read again to see the
 * change kept. start() logs in c as admin, and most tests work through it. Any further control
 * comes from control() and is listed in opened, so stop() disconnects every one, including refused
 * logins, before closing the recorder.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obvito.libwebeye.JWespWebEyeConfigControl.*;

import recorder.Recorder;

/** Recorder settings and events through JWespWebEyeConfigControl against the stand-in recorder (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ConfigControlTest {
	/**
	 * Every control connects here, and reconnect is given the same host.
	 */
	private static final String HOST = "127.0.0.1";
	private Recorder recorder;
	private final List<JWespWebEyeConfigControl> opened = new ArrayList<>();
	private JWespWebEyeConfigControl c;

	@Before
	public void start() throws Exception {
		// Built with port 0; controls then connect to whatever port getPort reports.
		recorder = new Recorder(new File("stubs/recorder.properties"), 0).start();
		c = login("admin", "1234");
	}

	@After
	public void stop() throws Exception {
		for (JWespWebEyeConfigControl o : opened) {
			o.disconnect();
		}
		recorder.close();
	}

	/**
	 * Connects without logging in, so tests can check refused logins and the error code left
	 * behind.
	 */
	private JWespWebEyeConfigControl control(String user, String password) {
		JWespWebEyeConfigControl o = new JWespWebEyeConfigControl(user, password, HOST, recorder.getPort());
		opened.add(o);
		return o;
	}

	private JWespWebEyeConfigControl login(String user, String password) {
		JWespWebEyeConfigControl o = control(user, password);
		// Asserts success, so a helper login that the recorder refuses fails the test at once.
		assertTrue(o.login());
		return o;
	}

	@Test
	public void loginRefusesAWrongPasswordAndReconnects() {
		// A refused login on a second control must leave c's session alive.
		JWespWebEyeConfigControl bad = control("admin", "4321");
		assertFalse(bad.login());
		assertEquals(JWespWebEyeConfigControl.ERR_UNAUTH_USER, bad.getLastErrorCode());
		assertTrue(c.isAlive());
		// After reconnect, c must still answer requests such as getSystemInfo.
		assertTrue(c.reconnect(HOST));
		assertTrue("keep-alive runs", c.isAlive());
		assertEquals("NVR-STANDIN-4", c.getSystemInfo().modelName);
		c.disconnect();
		assertFalse(c.isAlive());
	}

	@Test
	public void identityAndStatus() {
		SystemInfo s = c.getSystemInfo();
		assertEquals("SN-0001", s.serial);
		assertEquals("Stand-in recorder", s.userDefinedName);
		assertEquals(0x7F000001, s.ip);
		assertArrayEquals(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }, s.mac);
		// Only the three free-text fields change; swVersion is checked afterwards to be untouched.
		s.userDefinedName = "Gate house";
		s.description = "By the gate";
		s.location = "North wall";
		assertTrue(c.setSystemInfo(s));
		s = c.getSystemInfo();
		assertEquals("Gate house", s.userDefinedName);
		assertEquals("By the gate", s.description);
		assertEquals("North wall", s.location);
		assertEquals("1.0.0", s.swVersion);

		assertTrue(c.getCapability().contains("channels=\"3\""));
		String all = c.getAllConfig();
		assertTrue(all.startsWith("<?xml"));
		assertTrue(all.contains("name=\"Gate house\""));
		SystemLog[] log = c.getSystemLog();
		// The log is in order: the admin login from start() comes first and the setSystemInfo just
		// above comes last.
		assertEquals(1, log[0].code); // the login
		assertEquals(7, log[log.length - 1].code); // the system info change
		assertEquals(1, c.getMiscellaneousInfo((byte) 2).payload);
		assertTrue(c.isServerRecordingMode());
		JWespWebEyeConfigControl refused = control("admin", "4321");
		assertFalse(refused.login());
		assertFalse(refused.isServerRecordingMode()); // the recorder answers with an error
		ResolutionMap map = c.getResolutionMap();
		assertEquals(3, map.num);
		assertEquals("D1", map.info[2].name);
		assertEquals(720, map.info[2].width);
		assertEquals(8, map.info[2].num);
	}

	@Test
	public void dateAndTime() {
		TimeInfo t = c.getTimeInfo();
		assertEquals(540, t.timeZone);
		assertEquals(2, t.dstInfo.dstParm.length);
		assertEquals("North America", t.dstInfo.dstParm[1].dstName);
		assertEquals(-5, t.dstInfo.dstParm[1].gmt);
		assertEquals(60, t.dstInfo.dstParm[1].shift);
		assertEquals(3, t.dstInfo.tzCount);
		assertEquals(2, t.dstInfo.dstTable[2]);
		// Read back within 5000 ms, so time passing between set and get does not fail the test.
		t.time = 1_700_000_000_000L;
		t.timeZone = 60;
		t.timeIndex = 2;
		t.isDstEnable = true;
		t.byNTPMode = 1;
		t.nNTPLocalIP = 0x0A000001;
		t.nNTPInterval = 3600;
		assertTrue(c.setTimeInfo(t));
		t = c.getTimeInfo();
		assertEquals(1_700_000_000_000L, t.time, 5000);
		assertEquals(60, t.timeZone);
		assertEquals(2, t.timeIndex);
		assertTrue(t.isDstEnable);
		assertEquals(1, t.byNTPMode);
		assertEquals(0x0A000001, t.nNTPLocalIP);
		assertEquals(3600, t.nNTPInterval);
	}

	@Test
	public void network() {
		NetworkInfo n = c.getNetworkInfo();
		assertEquals(0x7F000001, n.ip);
		// 0xFF000000 is the mask 255.0.0.0.
		assertEquals(0xFF000000, n.netmask);
		n.isDHCPEnable = true;
		n.ip = 0xC0A80010;
		n.gateway = 0xC0A80001;
		n.domainName = "example.org";
		n.wrsServer = "wrs.example.org";
		n.PSTNScriptItem[9] = 4;
		n.PSTNScriptParm[9] = "ATDT";
		assertTrue(c.setNetworkInfo(n));
		n = c.getNetworkInfo();
		assertTrue(n.isDHCPEnable);
		assertEquals(0xC0A80010, n.ip);
		assertEquals(0xC0A80001, n.gateway);
		assertEquals("example.org", n.domainName);
		assertEquals("wrs.example.org", n.wrsServer);
		assertEquals(4, n.PSTNScriptItem[9]);
		assertEquals("ATDT", n.PSTNScriptParm[9]);
		// The new address also shows in the system info, so the two records report the same ip.
		assertEquals(0xC0A80010, c.getSystemInfo().ip);

		NetworkConfiguration conf = c.getNetworkConfiuration();
		assertEquals(9000, conf.portSocketServer);
		assertEquals(30, conf.keepAlive);
		conf.portSocketServer = 9100;
		conf.keepAlive = 60;
		assertTrue(c.setNetworkConfiguration(conf));
		conf = c.getNetworkConfiuration();
		assertEquals(9100, conf.portSocketServer);
		assertEquals(60, conf.keepAlive);
	}

	@Test
	public void setsSendTheRecordTheyAreGiven() { // c has read none of them itself
		JWespWebEyeConfigControl other = login("admin", "1234");
		NetworkInfo n = other.getNetworkInfo();
		NetworkConfiguration conf = other.getNetworkConfiuration();
		SecurityInfo s = other.getSecurityInfo();
		ScheduleMapInfo m = other.getScheduleMapInfo();
		n.gateway = 0xC0A80001;
		conf.keepAlive = 60;
		s.isFilterEnable = s.isAllowMode = true;
		m.relay_post[1] = 30;
		// && stops at the first setter that returns false, and the assertion then fails.
		assertTrue(c.setNetworkInfo(n) && c.setNetworkConfiguration(conf) && c.setSecurityInfo(s));
		assertTrue(c.setScheduleMapInfo(m));
		assertEquals(0xC0A80001, other.getNetworkInfo().gateway);
		assertEquals(60, other.getNetworkConfiuration().keepAlive);
		s = other.getSecurityInfo();
		assertTrue(s.isFilterEnable && s.isAllowMode);
		assertEquals(30, other.getScheduleMapInfo().relay_post[1]);
	}

	@Test
	public void securityAndUsers() {
		SecurityInfo s = c.getSecurityInfo();
		assertEquals(10, s.filter.length);
		s.encryptKey = "secret";
		s.isEncryptEnable = true;
		s.securityLevel = 1;
		s.isFilterEnable = true;
		s.isAllowMode = true;
		s.filter[3].isEnable = true;
		s.filter[3].from = 0x0A000001;
		s.filter[3].to = 0x0A0000FF;
		assertTrue(c.setSecurityInfo(s));
		s = c.getSecurityInfo();
		assertEquals("secret", s.encryptKey);
		assertTrue(s.isEncryptEnable && s.isFilterEnable && s.isAllowMode && s.filter[3].isEnable);
		assertEquals(1, s.securityLevel);
		assertEquals(0x0A000001, s.filter[3].from);
		assertEquals(0x0A0000FF, s.filter[3].to);

		UserInfo[] users = c.getUserInfo();
		assertEquals(2, users.length);
		assertEquals("user10", users[1].username);
		assertEquals("12345", users[1].password);
		// UserInfo is an inner class, so it is created through an instance of the control.
		UserInfo guest = c.new UserInfo();
		guest.username = "guest";
		guest.password = "pass";
		guest.userAttribute = 3;
		guest.userChAttribute = 5;
		// The list replaces every user, so user10 is dropped: guest can log in below and user10
		// cannot.
		assertTrue(c.setUserInfo(new UserInfo[] { users[0], guest }));
		users = c.getUserInfo();
		assertEquals(2, users.length);
		assertEquals("guest", users[1].username);
		assertEquals("pass", users[1].password);
		assertEquals(3, users[1].userAttribute);
		assertEquals(5, users[1].userChAttribute);
		login("guest", "pass"); // the recorder now knows guest
		assertFalse(control("user10", "12345").login());
	}

	@Test
	public void channelsAndPicture() {
		ChannelInfo[] channels = c.getChannelInfo();
		assertEquals(3, channels.length);
		assertEquals("Garage", channels[1].name);
		assertTrue(channels[1].isEnable && channels[1].isNTSC);
		ChannelInfo ch = channels[1];
		ch.name = "Garden";
		ch.quality = 5;
		ch.rotate = 2;
		ch.md_sensitivity = 7;
		ch.isBWCamera = true;
		ch.ptzPort = 1;
		ch.isPanReverse = true;
		assertTrue(c.setChannelInfo(ch));
		// Channel 2 here shows up at index 1 of getChannelInfo, so channel numbers count from 1
		// while the array counts from 0.
		assertTrue(c.setScreen((byte) 2, new byte[] { 1, 2, 3, 4, 5, 6, 7 }));
		ch = c.getChannelInfo()[1];
		assertEquals("Garden", ch.name);
		assertEquals(5, ch.quality);
		assertEquals(2, ch.rotate);
		assertEquals(7, ch.md_sensitivity);
		assertTrue(ch.isBWCamera && ch.isPanReverse);
		assertEquals(1, ch.ptzPort);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, ch.calibrate);

		D1ChannelInfo d1 = c.getD1ChannelInfo()[0];
		assertEquals("Front door", d1.name);
		assertEquals(3, d1.encCount);
		assertEquals(6, d1.enc[0].encType);
		assertEquals(10, d1.enc[0].frameRate);
		d1.name = "Porch";
		d1.enc[0].frameRate = 15;
		d1.enc[0].bitRate = 2048;
		d1.enc[2].resol = 8;
		assertTrue(c.setD1ChannelInfo(d1));
		d1 = c.getD1ChannelInfo()[0];
		assertEquals("Porch", d1.name);
		assertEquals(15, d1.enc[0].frameRate);
		assertEquals(2048, d1.enc[0].bitRate);
		assertEquals(8, d1.enc[2].resol);

		VideoCtrl v = c.getVideoCtrl(1);
		v.DCLevel = 5;
		v.AGC = 1;
		v.Lens = 3;
		assertTrue(c.setVideoCtrl(1, v));
		// Changes only DNN, leaving DCLevel, AGC and Lens as they were just set.
		assertTrue(c.adjustVideoCtrl(1, JWespWebEyeConfigControl.VIDEO_CTRL_DNN, 1, 2));
		v = c.getVideoCtrl(1);
		assertEquals(5, v.DCLevel);
		assertEquals(1, v.AGC);
		assertEquals(3, v.Lens);
		assertEquals(2, v.DNN);
		// Channel 2 keeps its DCLevel of 0, so setVideoCtrl affects only the channel it is given.
		assertEquals(0, c.getVideoCtrl(2).DCLevel);
	}

	@Test
	public void schedulesAndNotices() {
		ScheduleTimeInfo t = c.getScheduleTimeInfo();
		t.weekdayStart = 1;
		t.weekdayEnd = 5;
		t.dayStart = 480;
		t.dayEnd = 1080;
		t.specialTime[3].dayStart = 60;
		assertTrue(c.setScheduleTimeInfo(t));
		t = c.getScheduleTimeInfo();
		assertEquals(5, t.weekdayEnd);
		assertEquals(480, t.dayStart);
		assertEquals(1080, t.dayEnd);
		assertEquals(60, t.specialTime[3].dayStart);

		ScheduleMapInfo m = c.getScheduleMapInfo();
		assertEquals(2, m.relayTotalCount);
		m.relayMap[3][1] = 0x00FF00FF;
		m.relay_post[1] = 30;
		m.isUseSpecialTime[2] = true;
		assertTrue(c.setScheduleMapInfo(m));
		m = c.getScheduleMapInfo();
		assertEquals(0x00FF00FF, m.relayMap[3][1]);
		assertEquals(30, m.relay_post[1]);
		assertTrue(m.isUseSpecialTime[2]);
		// Only index 2 was switched on; its neighbours keep their old values.
		assertFalse(m.isUseSpecialTime[1]);

		FtpInfo f = c.getFtpInfo();
		assertEquals(3, f.chFtpInfo.length);
		f.server = "ftp.example.org";
		f.username = "cam";
		f.password = "pw";
		f.path = "/pictures";
		f.chFtpInfo[1].resolution = 2;
		f.chFtpInfo[1].nameMethod.isChNum = true;
		f.chFtpInfo[1].isPeriod = true;
		f.chFtpInfo[1].periodInterval = 60;
		assertTrue(c.setFtpInfo(f));
		f = c.getFtpInfo();
		assertEquals("ftp.example.org", f.server);
		assertEquals("cam", f.username);
		assertEquals("pw", f.password);
		assertEquals("/pictures", f.path);
		assertEquals(2, f.chFtpInfo[1].resolution);
		assertTrue(f.chFtpInfo[1].nameMethod.isChNum && f.chFtpInfo[1].isPeriod);
		assertEquals(60, f.chFtpInfo[1].periodInterval);

		SmtpInfo s = c.getSmtpInfo();
		s.recipientAddr = "guard@example.org";
		s.senderAddr = "recorder@example.org";
		s.mailServer = "mail.example.org";
		s.isUseMailServer = true;
		s.period_interval = 15;
		s.attribute = 0x11;
		assertTrue(c.setSmtpInfo(s));
		s = c.getSmtpInfo();
		assertEquals("guard@example.org", s.recipientAddr);
		assertEquals("recorder@example.org", s.senderAddr);
		assertEquals("mail.example.org", s.mailServer);
		assertTrue(s.isUseMailServer);
		assertEquals(15, s.period_interval);
		assertEquals(0x11, s.attribute);
	}

	@Test
	public void sensorsRelaysAndDevices() {
		assertEquals(4, c.getSensorInfo().sensorCount);
		SensorMode mode = c.getSensorMode();
		assertEquals(4, mode.sensorCount);
		mode.mode = 0x5;
		assertTrue(c.setSensorMode(mode));
		assertEquals(0x5, c.getSensorMode().mode);
		assertEquals(2, c.getRelayInfo().relayCount);

		DeviceInfo devices = c.getDeviceInfo();
		assertEquals(2, devices.serialCount);
		assertEquals("Modem", devices.device[1].name);
		assertEquals(6, devices.device[1].type);
		SerialDeviceInfo serial = c.getSerialDevieInfo((byte) 2);
		assertEquals(2, serial.index);
		serial.buadrate = 7;
		serial.paritybit = 1;
		assertTrue(c.setSerialDeviceInfo((byte) 2, serial));
		serial = c.getSerialDevieInfo((byte) 2);
		assertEquals(7, serial.buadrate);
		assertEquals(1, serial.paritybit);
		// Writing serial device 2 leaves device 1 at its initial rate.
		assertEquals(0, c.getSerialDevieInfo((byte) 1).buadrate);

		ModemDeviceInfo modem = c.getModemDevieInfo();
		assertEquals("ATZ", modem.init_command);
		modem.init_command = "AT&F";
		assertTrue(c.setModemDeviceInfo(modem));
		assertEquals("AT&F", c.getModemDevieInfo().init_command);
		KeyboardDeviceInfo keyboard = c.getKeyboardDevieInfo();
		keyboard.BaseAddress = 0x300;
		assertTrue(c.setKeyboardDeviceInfo(keyboard));
		assertEquals(0x300, c.getKeyboardDevieInfo().BaseAddress);

		AudioDeviceInfo[] audio = c.getAudioDevieInfo();
		assertEquals(2, audio.length);
		audio[0].enable20db = true;
		audio[0].level = 3;
		audio[0].channel = 1;
		audio[1].enableRecord = true;
		audio[1].level = 7;
		audio[1].channel = 2;
		// setAudioDeviceInfo returns an object rather than a boolean, so only a non-null result is
		// checked.
		assertNotNull(c.setAudioDeviceInfo(audio));
		audio = c.getAudioDevieInfo();
		// Each device keeps its own flags: each one set a different flag, and the other flag stays
		// false.
		assertTrue(audio[0].enable20db && !audio[0].enableRecord);
		assertEquals(3, audio[0].level);
		assertEquals(1, audio[0].channel);
		assertTrue(audio[1].enableRecord && !audio[1].enable20db);
		assertEquals(7, audio[1].level);
		assertEquals(2, audio[1].channel);

		BaseAddrInfo base = c.getBaseAddrInfo();
		assertEquals(0, base.baseAddress);
		base.baseAddress = 0x1234;
		assertTrue(c.setBaseAddrInfo(base));
		assertEquals(0x1234, c.getBaseAddrInfo().baseAddress);

		SensorPresetInfo preset = c.getSenorPreset();
		assertEquals(3, preset.channelCount);
		assertEquals(4, preset.sensorCount);
		preset.wdd[0].postAlarm = 10;
		preset.wen[2].swingTime = 20;
		preset.wed[1].disableSpTime = 1;
		preset.wen[2].sensorPreset[3] = 5;
		assertTrue(c.setSenorPreset(preset));
		preset = c.getSenorPreset();
		assertEquals(10, preset.wdd[0].postAlarm);
		assertEquals(20, preset.wen[2].swingTime);
		assertEquals(1, preset.wed[1].disableSpTime);
		assertEquals(5, preset.wen[2].sensorPreset[3]);
	}

	@Test
	public void ptz() {
		PtzInfo[] ptz = c.getPtzInfo();
		assertEquals(3, ptz.length);
		assertEquals(2, ptz[0].preset.length);
		assertEquals("Street", ptz[0].preset[1].name);
		assertEquals(3, ptz[0].group.length);
		ptz[0].ptzMode = 2;
		ptz[0].bHasBlcMode = true;
		ptz[0].isBlcMode = true;
		ptz[0].isPanReverseMode = true;
		ptz[0].timeoutGiveTake = 30;
		ptz[0].preset[1].name = "Gate";
		ptz[0].group[2].name = "Tour";
		ptz[0].group[2].isEnable = true;
		ptz[0].group[2].waitTime = 5;
		ptz[0].group[2].bySeq[0] = 2;
		PtzAuxInfo aux = c.new PtzAuxInfo();
		aux.name = "Light";
		aux.isUse = true;
		aux.value = 9;
		ptz[2].auxInfo = new PtzAuxInfo[] { aux };
		assertTrue(c.setPtzInfo(ptz));

		ptz = c.getPtzInfo();
		assertEquals(2, ptz[0].ptzMode);
		assertTrue(ptz[0].bHasBlcMode && ptz[0].isBlcMode && ptz[0].isPanReverseMode);
		assertFalse(ptz[0].isTiltReverseMode);
		assertEquals(30, ptz[0].timeoutGiveTake);
		assertEquals("Gate", ptz[0].preset[1].name);
		assertEquals("Tour", ptz[0].group[2].name);
		// The test never sets byEnabledGroup; the recorder reports 3 after group 2 is enabled.
		assertEquals(3, ptz[0].byEnabledGroup);
		assertEquals(5, ptz[0].group[2].waitTime);
		assertEquals(2, ptz[0].group[2].bySeq[0]);
		assertEquals(1, ptz[2].auxInfo.length);
		assertEquals("Light", ptz[2].auxInfo[0].name);
		assertTrue(ptz[2].auxInfo[0].isUse);
		assertEquals(9, ptz[2].auxInfo[0].value);

		assertTrue(c.setPtzPreset((byte) 1, (byte) 2));
		// Preset 2 is accepted and 3 refused for a channel with two presets, so preset numbers
		// count from 1.
		assertFalse(c.setPtzPreset((byte) 1, (byte) 3)); // channel 1 has two presets
		assertTrue(c.getAllConfig().contains("ptz_preset=\"2\""));
	}

	@Test
	public void events() {
		JWespWebEyeConfigControl bad = control("admin", "4321");
		// loginevent fails with the same ERR_UNAUTH_USER code as login when the password is wrong.
		assertFalse(bad.loginevent(1, "SN-0001"));
		assertEquals(JWespWebEyeConfigControl.ERR_UNAUTH_USER, bad.getLastErrorCode());
		assertFalse(control("admin", "1234").loginevent(2, "SN-0002")); // another recorder's serial
		JWespWebEyeConfigControl e = control("admin", "1234");
		assertTrue(e.loginevent(2, "SN-0001"));

		EventSystemInfo info = e.getEventSystemInfo();
		assertEquals("NVR-STANDIN-4", info.modelName);
		assertEquals("SN-0001", info.serialNumber);
		assertEquals("00:11:22:33:44:55", info.mac);
		assertEquals(3, info.channelCount);
		assertEquals(4, info.sensorCount);
		assertEquals(2, info.relayCount);
		assertEquals(2, info.audioInCount);

		StatusInfo status = e.getEventCurrentStatus();
		// Sensors fill indexes 0 to 3 and relays 4 and 5, so the eventInfo index 5 read below is
		// relay 2.
		assertEquals(6, status.eventCount); // 4 sensors, 2 relays
		assertEquals(540, status.cameraInfo.timeZone);

		// Relay 2 set to 1 comes back as one pushed event: category 1, code 2, payload 1.
		assertTrue(e.setEventRelayOutput((byte) 2, (byte) 1));
		StatusInfo pushed = e.getEventInfo();
		assertEquals(1, pushed.eventCount);
		EventInfo relay = pushed.eventInfo.get(0);
		assertEquals(1, relay.category);
		assertEquals(2, relay.code);
		assertEquals(1, relay.payloadInfo.get(0).payload[0]);
		// c is a separate session, yet it sees the relay change.
		assertEquals(2, c.getRelayInfo().status);
		EventInfo last = e.getEventCurrentStatus().eventInfo.get(5);
		assertEquals(2, last.code);
		assertEquals(1, last.payloadInfo.get(0).payload[0]);
	}

	@Test
	public void rebootAndFactoryDefault() {
		// The reboot is logged with code 4.
		assertTrue(c.reboot());
		assertEquals(40, c.getRemainBootingTime());
		SystemLog[] log = c.getSystemLog();
		assertEquals(4, log[log.length - 1].code);

		SystemInfo s = c.getSystemInfo();
		s.userDefinedName = "Renamed";
		assertTrue(c.setSystemInfo(s));
		KeyboardDeviceInfo keyboard = c.getKeyboardDevieInfo();
		keyboard.BaseAddress = 0x300;
		assertTrue(c.setKeyboardDeviceInfo(keyboard));
		assertEquals("Renamed", c.getSystemInfo().userDefinedName);

		// Factory default restores both the system name and the keyboard address, and logs code 5.
		assertTrue(c.setToFactoryDefault());
		assertEquals("Stand-in recorder", c.getSystemInfo().userDefinedName);
		assertEquals(0, c.getKeyboardDevieInfo().BaseAddress);
		log = c.getSystemLog();
		assertEquals(5, log[log.length - 1].code);
	}
}
