/*
 * A JUnit rule that, before each test, starts a CircleServer on a free loopback port in its own
 * thread and points the ipsetting system properties at it; after the test it closes that server.
 * Tests may redirect the port to a closed socket or to a one-shot server. The static await helpers
 * poll while draining the main looper, because the activities do their network work off the main
 * thread.
 */
package com.solbebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import server.CircleServer;

/** 每个测试前在空闲端口启动替身服务器，并把 ipsetting 指向它 */
public class ServerRule extends ExternalResource {
	CircleServer server;

	@Override
	protected void before() throws IOException {
		// Port 0 lets the system choose a free port, and getport reports which one it chose.
		server = new CircleServer(0);
		new Thread(server).start();
		System.setProperty("ipsetting.address", "127.0.0.1");
		System.setProperty("ipsetting.port", String.valueOf(server.getport()));
	}

	@Override
	protected void after() {
		try {
			// Closing the socket makes the blocked accept throw, and run then sees isClosed and
			// leaves its loop.
			server.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** 让 ipsetting 指向无人监听的端口 */
	void pointAtClosedPort() throws IOException {
		// Binding and then closing yields a port with no listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("ipsetting.port", String.valueOf(closed.getLocalPort()));
	}

	/** 让 ipsetting 指向只接一次连接的服务器：收下数据后答 reply，reply 为 null 时不答就关闭 */
	void answerOnce(String reply) throws IOException {
		ServerSocket once = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Both the listener and the single accepted socket close after one exchange.
			try (once; Socket socket = once.accept()) {
				InputStream in = socket.getInputStream();
				int b;
				// The command line is read byte by byte so that nothing past the newline is taken
				// from the object stream that follows.
				while ((b = in.read()) != -1 && b != '\n') {
				}
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// This answers "ok" and then reads one serialized object, the same exchange
				// CircleServer.handle uses.
				out.println("ok");
				new ObjectInputStream(in).readObject();
				// With a null reply the socket closes without a line, so the client reads end of
				// stream.
				if (reply != null) {
					out.println(reply);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// The port is set right away; the thread's accept waits until the activity connects.
		System.setProperty("ipsetting.port", String.valueOf(once.getLocalPort()));
	}

	/** 网络操作在后台线程：等它把结果交回界面线程，最多五秒 */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each idle runs results posted to the
		// main looper. On a timeout it returns without failing, so callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
