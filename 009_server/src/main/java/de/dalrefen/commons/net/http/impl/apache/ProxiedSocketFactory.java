package de.dalrefen.commons.net.http.impl.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A socket factory whose sockets go the way the transport factory of the subclass says.
 */
public abstract class ProxiedSocketFactory extends SocketFactory {

	protected abstract CommonsHttpTransportFactory getTransportFactory();

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getTransportFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return createSocket(host.getHostAddress(), port);
	}

	/**
	 * The local address is not bound: the connection starts at the proxy.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return createSocket(address.getHostAddress(), port);
	}
}
