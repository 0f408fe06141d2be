package com.melmerix.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in: a plain device stand-in of the printer (shared/API.md). Discovery answers on UDP 6566
 * at its own address and at its subnet's .255 address (shared by the stand-ins of that subnet,
 * replying to the sender's port); station mode on TCP 6565, hotspot mode on TCP 6564. Each
 * message read is one command, a reply is one JSON object; the commands change its status.
 */
public class PrinterStandIn {
	static final Map<String, DatagramSocket> SUBNETS = new HashMap<>();
	static final List<PrinterStandIn> RUNNING = new CopyOnWriteArrayList<>();
	static final String[][] ROUTERS = {{"HomeNet", "80", "WPA2"}, {"Office", "45", "WPA2"}};

	final String name, ip, subnet;
	final List<Closeable> sockets = new CopyOnWriteArrayList<>();
	int status = 200, progress;
	boolean lamp, refuseStart;
	String lastPrintText, ssid = ROUTERS[0][0], routerPassword;

	PrinterStandIn(String name, String ip) {
		this.name = name;
		this.ip = ip;
		subnet = ip.substring(0, ip.lastIndexOf('.') + 1);
	}

	public static PrinterStandIn start(String name, String ip) throws IOException {
		PrinterStandIn p = new PrinterStandIn(name, ip);
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 6566));
		p.sockets.add(udp);
		udp(udp, other -> other == p);
		p.serve(new ServerSocket(6565, 50, InetAddress.getByName(ip)), false);
		synchronized (SUBNETS) {
			if (!SUBNETS.containsKey(p.subnet)) {
				DatagramSocket all = new DatagramSocket(new InetSocketAddress(p.subnet + "255", 6566));
				SUBNETS.put(p.subnet, all);
				udp(all, other -> other.subnet.equals(p.subnet));
			}
			RUNNING.add(p);
		}
		return p;
	}

	public void startHotspot(String hotspotIp) throws IOException {
		serve(new ServerSocket(6564, 50, InetAddress.getByName(hotspotIp)), true);
	}

	public void stop() throws IOException {
		synchronized (SUBNETS) {
			RUNNING.remove(this);
			if (RUNNING.stream().noneMatch(other -> other.subnet.equals(subnet))) {
				SUBNETS.remove(subnet).close();
			}
		}
		for (Closeable c : sockets) {
			c.close();
		}
	}

	public synchronized int status() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized int progress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress;
	}

	/** A printer that refuses a start text (a fault such as no filament), answering errorCode 1. */
	public synchronized void setRefuseStart(boolean refuse) {
		refuseStart = refuse;
	}

	public synchronized boolean lampOn() {
		return lamp;
	}

	public synchronized String lastPrintText() {
		return lastPrintText;
	}

	public synchronized String ssid() {
		return ssid;
	}

	public synchronized String routerPassword() {
		return routerPassword;
	}

	static void udp(DatagramSocket s, Predicate<PrinterStandIn> who) {
		thread(() -> {
			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				s.receive(in);
				if (type(new String(in.getData(), 0, in.getLength(), UTF_8)) == 104) {
					for (PrinterStandIn p : RUNNING) {
						if (who.test(p)) {
							byte[] r = p.info().getBytes(UTF_8);
							s.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
						}
					}
				}
			}
		});
	}

	void serve(ServerSocket server, boolean hotspot) {
		sockets.add(server);
		thread(() -> {
			while (true) {
				Socket c = server.accept();
				sockets.add(c);
				thread(() -> {
					InputStream in = c.getInputStream();
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) > 0; ) {
						String msg = new String(buf, 0, n, UTF_8);
						c.getOutputStream().write((hotspot ? hotspot(msg) : station(msg)).getBytes(UTF_8));
					}
					c.close();
				});
			}
		});
	}

	synchronized String info() {
		JSONObject j = reply(0);
		j.putAll(Map.of("SSID", ssid, "IPAddr", ip, "name", name, "version", "1.0.3", "online", true, "deviceType", 3));
		return j.toJSONString();
	}

	synchronized String station(String msg) {
		int t = type(msg);
		boolean ok = true;
		if (t == 5) {
			progress += status == 204 ? 10 : 0;
			if (status == 203 || status == 209 || status == 204 && progress >= 100) {
				status = status == 203 ? 210 : 200;
				progress = 0;
			}
		} else if (t == 10) {
			lamp = true;
		} else if (t == 7 && status == 200 || t == 8 && status == 210) {
			status = t == 7 ? 203 : 200;
		} else if (t == 3 && status > 200 && status < 209) {
			status = 209;
		} else if (t == 2 && status == 204 || t == 4 && (status == 205 || status == 207)) {
			status = t == 2 ? 205 : 204;
		} else if (t < 0 && status == 200 && !refuseStart) {
			lastPrintText = msg;
			status = 204;
			progress = 0;
		} else {
			ok = false;
		}
		return reply(ok ? 0 : 1).toJSONString();
	}

	synchronized String hotspot(String msg) {
		int t = type(msg);
		if (t == 101) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < ROUTERS.length; i++) {
				list.add(Map.of("index", i, "SSID", ROUTERS[i][0], "signal", Integer.parseInt(ROUTERS[i][1]),
						"encryption", ROUTERS[i][2], "hasSaved", ROUTERS[i][0].equals(ssid) ? 1 : 0));
			}
			return list.toJSONString();
		}
		if (t == 104) {
			return new JSONObject(Map.of("SSID", "HiiBot-" + name, "name", name, "online", true)).toJSONString();
		}
		JSONObject params = t == 102 ? JSON.parseObject(msg).getJSONObject("commandParams") : null;
		int i = params != null ? params.getIntValue("index") : -1;
		if (i >= 0 && i < ROUTERS.length) {
			ssid = ROUTERS[i][0];
			routerPassword = params.getString("password");
		}
		return new JSONObject(Map.of("errorCode", i >= 0 && i < ROUTERS.length ? 0 : 1)).toJSONString();
	}

	JSONObject reply(int errorCode) {
		JSONObject j = new JSONObject();
		j.put("statusCode", status);
		j.put("printProgress", progress);
		j.put("currentTemperature", status == 200 || status == 209 ? 25 : status == 203 ? 150 : 210);
		j.put("errorCode", errorCode);
		return j;
	}

	static int type(String msg) {
		try {
			return JSON.parseObject(msg).getIntValue("commandType");
		} catch (RuntimeException e) {
			return -1;
		}
	}

	interface Task {
		void run() throws IOException;
	}

	static void thread(Task task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the socket was closed by stop() or by the app
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
