package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's own online services: one small HTTP server on 127.0.0.1 that tests and
 * the start share. Each area adds the paths that its code calls with {@link #route}.
 */
public final class StandInServer
{
	private static HttpServer server;

	private StandInServer()
	{
	}

	/** Starts the server once, on a free port of this machine, and returns its base address. */
	public static synchronized String start() throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers requests under the path with the handler, in place of any earlier one. */
	public static synchronized void route(String path, HttpHandler handler) throws IOException
	{
		start();
		try
		{
			server.removeContext(path);
		}
		catch (IllegalArgumentException noneYet)
		{
			// first handler for this path
		}
		server.createContext(path, handler);
	}

	public static String body(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
		{
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void reply(HttpExchange exchange, int status, String json) throws IOException
	{
		reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}
