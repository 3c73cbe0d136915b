// Stand-in for the chat library's connection configuration. Host and port name where the real server
// listens; in-process the service name alone picks the chat server.
package org.a.a;

public class g_2 {

	public enum a_2 {
		enabled
	}

	final String serviceName;

	public g_2(String host, int port, String serviceName) {
		this.serviceName = serviceName;
	}

	// Transport switches of the real library (TLS mode and on/off options for the socket). An
	// in-process connection has no socket, so they have no effect.

	public void a(a_2 securityMode) {
	}

	public void b(boolean on) {
	}

	public void c(boolean on) {
	}

	public void d(boolean on) {
	}
}
