/*
 * Sends a UDP datagram to a host on port 6566, then collects JSON replies on the same socket until
 * a receive fails, parsing each one into an IPInfoJson. Call Send before recvForIPList, because
 * the receive loop reads from the socket that Send creates. Each receive waits at most iTimeOut
 * milliseconds, so the timeout exception is the normal end of discovery; it closes the socket and
 * returns the list gathered so far.
 */
package com.melmerix.socket;

import com.melmerix.Json.IPInfoJson;
import com.melmerix.Utils.FastJsonTools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class SocketIO{

	private final static int MAX_DATA_PACKET_LENGTH =1024;
	int remotePort = 6566;   //连接的端口
	/**
	 * In milliseconds; once 150 ms pass with no reply, the receive loop ends.
	 */
	int iTimeOut = 150;  //超时
	private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
	String sRecvData = "";  //返回数据
	private DatagramSocket wifiSocket = null;         //udp发送

	public void Send(String host, String dataString) //发送数据
	{
		try
		{
			// A new socket on each call; recvForIPList reads the replies from this same socket.
			wifiSocket = new DatagramSocket();
			wifiSocket.setSoTimeout(iTimeOut);
			DatagramPacket dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			byte[] data = dataString.getBytes();
			// setData swaps in the encoded string, so the packet no longer uses buffer, and
			// setLength limits the send to exactly that string's bytes.
			dataPacket.setData(data);
			dataPacket.setLength(data.length);
			dataPacket.setPort(remotePort);
			InetAddress broadcastAddr;

			broadcastAddr = InetAddress.getByName(host);
			dataPacket.setAddress(broadcastAddr);

			wifiSocket.send(dataPacket);
		}
		catch (Exception e) {
			if (wifiSocket != null) {
				wifiSocket.close();
				wifiSocket = null;
			}
			e.printStackTrace();
		}
	}

	public ArrayList<IPInfoJson> recvForIPList() //接收回复，直到超时，返回设备列表
	{
		int MAX_BUFFER_LEN = 1024;
		byte message[] = new byte[MAX_BUFFER_LEN];
		ArrayList<IPInfoJson> mIpList = new ArrayList<IPInfoJson>();

		try {
			DatagramPacket datagramPacket = new DatagramPacket(message, message.length);

			// The loop only ends through an exception, normally the timeout after iTimeOut ms with
			// no reply.
			while (true){
				wifiSocket.receive(datagramPacket);
				String JsonString = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
				if (JsonString!=null && JsonString.length()>0){
					IPInfoJson iPInfoJson = FastJsonTools.createJsonBean(JsonString,IPInfoJson.class);
					// Replies without IPAddr or name are dropped, while duplicate replies are
					// kept.
					if (iPInfoJson!=null && iPInfoJson.IPAddr!=null && iPInfoJson.name!=null){
						mIpList.add(iPInfoJson);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (wifiSocket != null) {
				wifiSocket.close();
				wifiSocket = null;
			}

			// Returning from the catch is the usual way this method exits.
			return mIpList;
		}
	}
}
