/*
 * Callbacks for TCP connection events and received bytes, plus state codes.
 */
package com.melmerix.socket;

public interface TCPSocketCallback {
	int TCP_DISCONNECTED = 0;
	int TCP_CONNECTED = 1;
	int TCP_DATA = 2;
	void  tcp_disconnect();
	void  tcp_connected();
	void  tcp_connecterror();
	void  tcp_receive(byte data[]);
}
