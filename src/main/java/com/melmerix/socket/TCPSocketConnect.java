/*
 * A Runnable TCP client. After setAddress, running it on a thread connects with a 5 second
 * timeout, reports tcp_connected, then reads in a loop and hands each chunk to tcp_receive. When
 * the stream ends or a read fails, it closes the socket and reports tcp_disconnect, unless
 * disconnect already cleared isConnect. write uses the stream opened by run, so it needs a
 * successful connect first.
 */
package com.melmerix.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPSocketConnect implements Runnable {

	public volatile boolean isConnect = false;
	private TCPSocketCallback callback;
	private String ip;
	private int port;
	private Socket socket = new Socket();
	private OutputStream out;

	public TCPSocketConnect(TCPSocketCallback callback) {
		this.callback = callback;
	}

	public void setAddress(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		InputStream in;
		try {
			socket.connect(new InetSocketAddress(ip, port), 5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			callback.tcp_connecterror();
			return;
		}
		isConnect = true;
		callback.tcp_connected();
		byte[] buffer = new byte[1024];
		try {
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Copies only the bytes read, since the buffer is reused by the next read.
				callback.tcp_receive(Arrays.copyOf(buffer, len));
			}
		} catch (IOException e) {
		}
		if (isConnect) {
			disconnect();
			callback.tcp_disconnect();
		}
	}

	public void write(byte[] data) {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		isConnect = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
