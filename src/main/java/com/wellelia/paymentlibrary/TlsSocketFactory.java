/*
 * Produces SSL sockets from a TLS SSLContext built with the given key and trust managers,
 * forwarding every createSocket overload and cipher suite query to the context's factory. Each
 * overload passes its result through enableTlsProtocols, which widens the enabled protocols of SSL
 * sockets before they are returned to the caller.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Wraps a delegate SSLSocketFactory and enables the TLSv1 to TLSv1.3
 * protocols on every socket it creates.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	/**
	 * Mirrors SSLContext.init's signature
	 */
	public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
		// Passing null as the SecureRandom makes init use the default source of randomness.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose is passed through unchanged.
		return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTlsProtocols(delegate.createSocket(host, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket() throws IOException {
		// Even unconnected sockets get the protocol list, so it is in place before any later
		// connect and handshake.
		return enableTlsProtocols(delegate.createSocket());
	}

	/**
	 * Sockets that are not SSLSocket are returned untouched; setEnabledProtocols throws
	 * IllegalArgumentException if the platform does not support one of the listed protocols.
	 */
	private Socket enableTlsProtocols(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			sslSocket.setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" });
		}
		return socket;
	}
}
