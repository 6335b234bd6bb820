package com.obvito.libwebeye;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens a TCP socket on a worker thread so the caller can bound the wait.
 */
class SocketOpener implements Runnable {
	private String host;
	private int port;
	private Socket socket = null;
	private boolean taken = false;

	/*
	 * This function will open socket from given host:port source. It will block
	 * main application too many times if you try to create too many
	 * connections, or sockets
	 */
	public static Socket openSocket(String _host, int _port, int _timeout) {
		// One thread per call, so many concurrent opens mean many blocked threads.
		SocketOpener opener = new SocketOpener(_host, _port);
		Thread t = new Thread(opener);
		t.start(); // start new thread that will open connection
		try {
			// A timeout of 0 makes join wait until the connect attempt finishes. An interrupt is
			// swallowed and ends the wait early.
			t.join(_timeout); // wait up to _timeout milliseconds
		} catch (InterruptedException e) {
		}

		return opener.getSocket(); // get whatever socket you get (or null)
	}

	public SocketOpener(String _host, int _port) {
		host = _host;
		port = _port;
	}

	public void run() {
		try {
			// On IOException socket stays null, so callers see null for both failure and timeout.
			Socket opened = new Socket(host, port); // try to open socket
			synchronized (this) {
				if (taken)
					opened.close(); // openSocket gave up waiting: nobody will close it
				else
					socket = opened;
			}
		} catch (IOException e) {
		}
	}

	public synchronized Socket getSocket() {
		taken = true;
		return socket;
	}
}
