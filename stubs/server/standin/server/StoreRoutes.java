package standin.server;

import com.priberio.gamestick.console.ConsoleService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The store's content on the stand-in server: each item's download at /store/items/<id>, which
 * the console's item URLs point at.
 */
public final class StoreRoutes
{
	public static final String ITEMS = "/store/items/";

	private StoreRoutes()
	{
	}

	public static void install() throws IOException
	{
		StandInServer.route(ITEMS, exchange -> {
			String id = exchange.getRequestURI().getPath().substring(ITEMS.length());
			if (id.matches("\\d+"))
			{
				StandInServer.reply(exchange, 200, "application/octet-stream", ("content of item " + id).getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				StandInServer.reply(exchange, 404, "{\"error\":\"no item " + id + "\"}");
			}
		});
		ConsoleService.setContentServer(StandInServer.start() + ITEMS);
	}
}
