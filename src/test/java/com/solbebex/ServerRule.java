package com.solbebex;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

import server.CircleServer;

/** 每个测试前在空闲端口启动替身服务器，并把 ipsetting 指向它 */
public class ServerRule extends ExternalResource {
	CircleServer server;

	@Override
	protected void before() throws IOException {
		server = new CircleServer(0);
		new Thread(server).start();
		System.setProperty("ipsetting.address", "127.0.0.1");
		System.setProperty("ipsetting.port", String.valueOf(server.getport()));
	}

	@Override
	protected void after() {
		try {
			server.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** 让 ipsetting 指向无人监听的端口 */
	void pointAtClosedPort() throws IOException {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("ipsetting.port", String.valueOf(closed.getLocalPort()));
	}
}
