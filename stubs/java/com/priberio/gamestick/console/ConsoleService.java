package com.priberio.gamestick.console;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the console's own database and download services (another installed app, which
 * cannot be had here). It answers the request intents that DatabaseInterfaceService and
 * DownloadService send, on the request's "response" Messenger, with the reply JSON written to a
 * file named by "destination". Purchases are not made (payment can not be made) unless a test
 * calls {@link #setPaid}. Downloads fetch the URL (the stand-in server on this machine).
 */
public class ConsoleService extends Service
{
	private static final String TAG = "ConsoleService";
	private static final String PLAYER = "player";
	private static final String DOWNLOAD = "com.priberio.gamestick.downloadservice.DOWNLOAD_";

	/** The items on sale for the game: id, name, cost, currency. */
	private static final Object[][] ITEMS = { { 1, "Extra lives", 0.99, "USD" }, { 2, "Maze pack", 2.0, "USD" } };
	private static final Object[][] ACHIEVEMENTS = { { 1, "First level" }, { 2, "High score" } };

	private static boolean paid;
	private static boolean emptyReplies;
	private static String contentServer = "";
	private static final Set<Integer> bought = new HashSet<Integer>();
	private static final Set<String> achieved = new HashSet<String>();
	private static final List<Integer> scores = new ArrayList<Integer>();
	private static String gameState;

	/** Only a test's own call makes a purchase go through. */
	public static synchronized void setPaid(boolean isPaid)
	{
		paid = isPaid;
	}

	/** The console leaves its reply files empty (a test's own call). */
	public static synchronized void setEmptyReplies(boolean empty)
	{
		emptyReplies = empty;
	}

	/** Where the items' content is served (the stand-in server on this machine). */
	public static synchronized void setContentServer(String baseUrl)
	{
		contentServer = baseUrl;
	}

	/** Forgets purchases, scores, achievements and the saved state; payments fail again, replies are written. */
	public static synchronized void reset()
	{
		paid = false;
		emptyReplies = false;
		bought.clear();
		achieved.clear();
		scores.clear();
		gameState = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final Messenger response = intent.getParcelableExtra("response");
		if (intent.getAction().startsWith(DOWNLOAD))
		{
			if (!intent.getAction().endsWith("CANCEL_INTENT"))
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						download(intent.getStringExtra("url"), response);
					}
				}).start();
			}
			return START_NOT_STICKY;
		}
		Bundle data = new Bundle();
		data.putInt("request_id", intent.getIntExtra("request_id", 0));
		data.putInt("user_data", intent.getIntExtra("user_data", 0));
		try
		{
			String json = answer(intent);
			data.putInt("id", 1);
			data.putString("destination", writeReply(json));
		}
		catch (RequestFailed e)
		{
			data.putInt("id", 2);
			data.putString("error_code", "server_error");
			data.putString("extra", e.getMessage());
		}
		catch (JSONException | IOException e)
		{
			data.putInt("id", 2);
			data.putString("error_code", "client_error");
			data.putString("extra", e.toString());
		}
		send(response, data);
		return START_NOT_STICKY;
	}

	private static class RequestFailed extends Exception
	{
		RequestFailed(String message)
		{
			super(message);
		}
	}

	/** The reply body for a request, or RequestFailed as the console's server would refuse it. */
	private static synchronized String answer(Intent intent) throws RequestFailed, JSONException
	{
		String request = intent.getStringExtra("request");
		JSONObject body = new JSONObject().put("success", true);
		if (request.equals("inapppurchase_getitemsforpurchase"))
		{
			body.put("products", items(null, false));
		}
		else if (request.equals("inapppurchase_getpurchaseditems"))
		{
			body.put("products", items(bought, false));
		}
		else if (request.equals("inapppurchase_getpurchaseditemurl"))
		{
			body.put("products", items(Collections.singleton(Integer.valueOf(intent.getStringExtra("itemid"))), true));
		}
		else if (request.equals("inapppurchase_purchaseitem"))
		{
			Integer id = Integer.valueOf(intent.getStringExtra("itemid"));
			if (items(Collections.singleton(id), false).length() == 0)
			{
				throw new RequestFailed("item " + id + " is not on sale");
			}
			if (!paid)
			{
				throw new RequestFailed("payment can not be made");
			}
			bought.add(id);
			body.put("action", "CLOSEPAYMENT");
		}
		else if (request.equals("leaderboard_savescore"))
		{
			scores.add(Integer.valueOf(intent.getStringExtra("score")));
		}
		else if (request.startsWith("leaderboard_"))
		{
			body.put("leaderBoard", leaderboard(request, intent));
		}
		else if (request.equals("game_savestate"))
		{
			gameState = intent.getStringExtra("data");
		}
		else if (request.equals("game_loadstate"))
		{
			if (gameState == null)
			{
				throw new RequestFailed("no saved game state");
			}
			body.put("gameState", gameState);
		}
		else if (request.equals("achievement_setachievementcomplete"))
		{
			achieved.add(intent.getStringExtra("achievementid"));
		}
		else if (request.equals("achievement_getallachievements"))
		{
			JSONArray list = new JSONArray();
			for (Object[] a : ACHIEVEMENTS)
			{
				list.put(new JSONObject().put("id", a[0]).put("achievementType", "game").put("achievementName", a[1])
						.put("description", a[1]).put("xpValue", 10).put("fileName", "").put("fileUrl", "")
						.put("isCurrentUserOwner", achieved.contains(String.valueOf(a[0])) ? 1 : 0));
			}
			body.put("achievements", list);
		}
		else if (!request.equals("analytic_gameevent"))
		{
			throw new RequestFailed("unknown request " + request);
		}
		return new JSONObject().put("body", body).toString();
	}

	/** The items on sale whose ids are in the set (all for null), with their content URL if asked. */
	private static JSONArray items(Set<Integer> ids, boolean withUrl) throws JSONException
	{
		JSONArray list = new JSONArray();
		for (Object[] item : ITEMS)
		{
			if (ids == null || ids.contains(item[0]))
			{
				JSONObject o = new JSONObject().put("id", item[0]).put("name", item[1]).put("cost", item[2]).put("currency", item[3]);
				list.put(withUrl ? o.put("url", contentServer + item[0]) : o);
			}
		}
		return list;
	}

	/** The saved scores ranked best first; top 50, a range of positions, or those near the player's best. */
	private static JSONArray leaderboard(String request, Intent intent) throws JSONException
	{
		List<Integer> ranked = new ArrayList<Integer>(scores);
		Collections.sort(ranked, Collections.reverseOrder());
		int from = 1;
		int to = 50;
		if (request.equals("leaderboard_getrange"))
		{
			from = Integer.parseInt(intent.getStringExtra("from"));
			to = Integer.parseInt(intent.getStringExtra("to"));
		}
		else if (request.equals("leaderboard_getnearest"))
		{
			// the player's best is position 1 here
			to = 1 + Integer.parseInt(intent.getStringExtra("range"));
		}
		JSONArray list = new JSONArray();
		for (int position = from; position <= Math.min(to, ranked.size()); position++)
		{
			list.put(new JSONObject().put("avatarId", 0).put("userPlayTag", PLAYER).put("score", ranked.get(position - 1)).put("position", position));
		}
		if ("asc".equals(intent.getStringExtra("sort")))
		{
			JSONArray reversed = new JSONArray();
			for (int i = list.length() - 1; i >= 0; i--)
			{
				reversed.put(list.get(i));
			}
			return reversed;
		}
		return list;
	}

	private String writeReply(String json) throws IOException
	{
		File file = File.createTempFile("reply", ".json", getCacheDir());
		FileWriter out = new FileWriter(file);
		out.write(emptyReplies ? "" : json);
		out.close();
		return file.getPath();
	}

	private void download(String url, Messenger response)
	{
		Bundle data = new Bundle();
		data.putString("url", url);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			File file = File.createTempFile("download", null, getCacheDir());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
			{
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			data.putInt("id", 1);
			data.putString("destination", file.getPath());
		}
		catch (IOException e)
		{
			data.putInt("id", 2);
			data.putString("message", e.getMessage());
		}
		send(response, data);
	}

	private static void send(Messenger response, Bundle data)
	{
		Message message = Message.obtain();
		message.setData(data);
		try
		{
			response.send(message);
		}
		catch (RemoteException e)
		{
			Log.w(TAG, "the requester is gone", e);
		}
	}
}
