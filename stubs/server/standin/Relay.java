// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the loopback port the app talks to. It passes each connection on to the HttpServer and collapses the leading slashes of a request path ("//UserArea/MyAds/ManageAdImage/..." as ManageAdImage builds it), which com.sun.net.httpserver refuses with 400.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Relay {

	private static final Pattern LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)"), CHUNKED = Pattern.compile("(?im)^transfer-encoding:.*chunked");
	private final ServerSocket socket;
	private final int target;
	private final ExecutorService threads = Executors.newCachedThreadPool();

	Relay(int target) throws IOException {
		this.target = target;
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		threads.execute(() -> {
			while (!socket.isClosed())
				try {
					Socket client = socket.accept();
					threads.execute(() -> serve(client));
				} catch (IOException e) {
					// closed by stop()
				}
		});
	}

	int port() {
		return socket.getLocalPort();
	}

	void close() throws IOException {
		socket.close();
		threads.shutdownNow();
	}

	private void serve(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
			c.setTcpNoDelay(true);
			server.setTcpNoDelay(true);
			Future<?> back = threads.submit(() -> copy(server, c));
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = server.getOutputStream();
			byte[] buf = new byte[8192];
			for (String head; (head = head(in)) != null;) {
				out.write(head.replaceFirst("^(\\S+ )/+", "$1/").getBytes(StandardCharsets.ISO_8859_1));
				if (CHUNKED.matcher(head).find()) {
					in.transferTo(out);
					break;
				}
				Matcher length = LENGTH.matcher(head);
				for (long n = length.find() ? Long.parseLong(length.group(1)) : 0, k; n > 0; n -= k) {
					k = in.read(buf, 0, (int) Math.min(buf.length, n));
					if (k < 0)
						throw new EOFException();
					out.write(buf, 0, (int) k);
				}
				out.flush();
			}
			server.shutdownOutput();
			back.get();
		} catch (IOException | InterruptedException | ExecutionException e) {
			// connection over
		}
	}

	/** The request line and headers up to the blank line, or null at the end of the stream. */
	private static String head(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch, n = 0; (ch = in.read()) != -1;) {
			b.write(ch);
			n = ch == '\n' ? n + 1 : ch == '\r' ? n : 0;
			if (n == 2)
				return b.toString(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// connection over
		}
	}
}
