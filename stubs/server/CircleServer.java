/*
 * 替身：应用服务器的小型替代品（真正的服务器无法获得）。
 * Stand-in for the app's server, which can't be had here. It speaks the three commands that
 * RegActivity and PublishActivity send and keeps users and posts in memory only.
 * Start: java stubs/server/CircleServer.java [port]   (port 8088 when none is given)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CircleServer implements Runnable {
	/** 用户：用户名、密码、性别、昵称；编号为下标加一 */
	public final List<String[]> users = Collections.synchronizedList(new ArrayList<String[]>());
	/** 圈圈：客户端发来的八个字段；编号为下标加一 */
	public final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());
	private final ServerSocket server;

	public CircleServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getport() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		CircleServer s = new CircleServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("listening on " + s.server.getInetAddress().getHostAddress() + ":" + s.getport());
		s.run();
	}

	/** 逐个处理连接，直到套接字关闭 */
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				handle(socket);
			} catch (Exception e) {
				if (!server.isClosed()) {
					System.out.println("error: " + e);
				}
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void handle(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String command = readLine(in);
		if (command == null) {
			return;
		}
		out.println("ok");
		String[] data = (String[]) new ObjectInputStream(in).readObject();
		out.println(answer(command.trim(), data));
	}

	private synchronized String answer(String command, String[] data) {
		switch (command) {
		case "request register check":
			return findUser(data[0]) ? "1" : "0";
		case "request register nick":
			if (findUser(data[0])) {
				return "0";
			}
			users.add(data);
			System.out.println("user " + users.size() + ": " + Arrays.toString(data));
			return String.valueOf(users.size());
		case "request post msg cat comm":
			posts.add(data);
			System.out.println("post " + posts.size() + ": " + Arrays.toString(data));
			return String.valueOf(posts.size());
		default:
			System.out.println("unknown command: " + command);
			return "0";
		}
	}

	private boolean findUser(String username) {
		synchronized (users) {
			for (String[] user : users) {
				if (user[0].equals(username)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 只读到换行为止，不多读，后面的对象流原样留给 ObjectInputStream */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
	}
}
