package recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the network video recorder (a device, not rebuilt here). It listens on 127.0.0.1
 * at the port of its settings file and speaks the recorder's binary protocol as the library's
 * classes write and read it: live view (category 1, {@link LiveProtocol}) and the settings and
 * event commands (categories 3 and 2, {@link ConfigProtocol}). Each connection is served by its
 * own {@link Session}.
 *
 * Start: java recorder.Recorder [settings file] [port]
 */
public class Recorder implements Runnable {
	final File settingsFile;
	final Properties settings = new Properties();
	final Map<String, String> users = new LinkedHashMap<>();
	final ConfigProtocol config;
	private final ServerSocket server;

	public Recorder(File settingsFile, int port) throws IOException {
		this.settingsFile = settingsFile;
		readSettings();
		config = new ConfigProtocol(this);
		int listen = port >= 0 ? port : Integer.parseInt(get("port", "9000"));
		server = new ServerSocket(listen, 50, InetAddress.getLoopbackAddress());
	}

	/** (Re)reads the settings file, and with it the users who may log in. */
	synchronized void readSettings() throws IOException {
		settings.clear();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		users.clear();
		for (String user : get("users", "").split(",")) {
			String[] pair = user.split(":", 2);
			if (pair.length == 2) {
				users.put(pair[0], pair[1]);
			}
		}
	}

	/** The port it listens on (useful when the settings or caller asked for port 0). */
	public int getPort() {
		return server.getLocalPort();
	}

	String get(String key, String fallback) {
		return settings.getProperty(key, fallback).trim();
	}

	int getInt(String key, int fallback) {
		return Integer.decode(get(key, Integer.toString(fallback)));
	}

	/** A file named in the settings, relative to the settings file's folder. */
	File file(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(settingsFile.getAbsoluteFile().getParentFile(), name);
	}

	/** Accepts connections until closed, one thread each. */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(new Session(this, socket), "recorder-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("recorder: " + e);
				}
			}
		}
	}

	/** Starts accepting on a background thread and returns at once. */
	public Recorder start() {
		Thread t = new Thread(this, "recorder");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		File file = new File(args.length > 0 ? args[0] : "stubs/recorder.properties");
		Recorder recorder = new Recorder(file, args.length > 1 ? Integer.parseInt(args[1]) : -1);
		System.out.println("Stand-in recorder listening on 127.0.0.1:" + recorder.getPort());
		recorder.run();
	}
}
