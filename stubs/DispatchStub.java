/*
 * Stand-in for the dispatch server, which can't be had here: not the real server, only what the
 * app's socket client needs of it, on this machine's loopback address.
 *
 *   java stubs/DispatchStub.java <port> [file]
 *
 * - <port>: frames of a 4-byte big-endian length and UTF-8 text. Each frame received is printed;
 *   a keep-alive request (nnAlive) is answered with an nrAlive of its value + 1. After a client
 *   connects, each non-blank line of [file] is sent to it as one frame (a new order, an order
 *   list, a state change: messages that the user wrote).
 * - <port> + 1: HTTP, any path: the server-info document (srvInfGs) naming this stand-in.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchStub {
	private static final Pattern ALIVE = Pattern.compile("<nnAlive>.*?<mValue>(-?\\d+)</mValue>", Pattern.DOTALL);

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		List<String> lines = args.length > 1 ? Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8) : List.of();
		InetAddress lo = InetAddress.getLoopbackAddress();

		byte[] info = ("<srvInfGs><mMsg>ok</mMsg><mSuc>true</mSuc><mSrvInf><mAddr>" + lo.getHostAddress()
				+ "</mAddr><mPort>" + port + "</mPort><mVer>1</mVer><mListenCount>1</mListenCount></mSrvInf></srvInfGs>")
				.getBytes(StandardCharsets.UTF_8);
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, port + 1), 0);
		http.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, info.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(info);
			}
		});
		http.start();

		ServerSocket server = new ServerSocket(port, 50, lo);
		System.out.println("listening on " + lo.getHostAddress() + ":" + port + ", server info on " + (port + 1));
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, lines)).start();
		}
	}

	private static void serve(Socket s, List<String> lines) {
		System.out.println("connected " + s.getRemoteSocketAddress());
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			for (String line : lines) {
				if (!line.isBlank()) send(out, line);
			}
			while (true) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				String frame = new String(b, StandardCharsets.UTF_8);
				System.out.println("recv " + frame.replace('\n', ' '));

				Matcher m = ALIVE.matcher(frame);
				if (m.find()) {
					send(out, "<nrAlive><dataType>24</dataType><mValue>" + (Long.parseLong(m.group(1)) + 1) + "</mValue></nrAlive>");
				}
			}
		} catch (IOException e) {
			System.out.println("closed " + s.getRemoteSocketAddress());
		}
	}

	private static void send(DataOutputStream out, String frame) throws IOException {
		byte[] b = frame.getBytes(StandardCharsets.UTF_8);
		// One write for the whole frame, as the client reads it in one go.
		byte[] f = ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
		synchronized (out) {
			out.write(f);
			out.flush();
		}
		System.out.println("sent " + frame);
	}
}
