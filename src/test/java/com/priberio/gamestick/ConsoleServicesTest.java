/*
 * Robolectric tests that drive the console's database and download services against local store
 * routes and record their callbacks. recorder builds a dynamic proxy of a response interface that
 * stores each callback's argument in replies under the method name. serve() is expected to return
 * the number of requests just issued. After that, the tests wait until replies holds every awaited
 * callback name and then check the values.
 */
package com.priberio.gamestick;

import static com.zenlelor.iap.StoreTestSupport.serve;
import static org.junit.Assert.assertEquals;

import com.priberio.gamestick.console.ConsoleService;
import com.priberio.gamestick.databaseinterfaceservice.Achievements;
import com.priberio.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.priberio.gamestick.databaseinterfaceservice.LeaderboardData;
import com.priberio.gamestick.downloadservice.DownloadService;
import com.zenlelor.drm.DrmTestSupport;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreRoutes;

/** The console's requests that the store does not use, and its download service. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleServicesTest
{
	/** Each reply's first argument by callback name; a download's file is read while it exists. */
	private final Map<String, Object> replies = new ConcurrentHashMap<String, Object>();

	/**
	 * A callback that arrives twice keeps only its latest argument, so the size of replies counts
	 * distinct callback names, not calls. Returning null suits the void callbacks.
	 */
	private <T> T recorder(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// For DownloadSuccess the second argument is a file path, and the file's text is
			// stored in place of the first argument.
			Object first = method.getName().equals("DownloadSuccess") ? new String(Files.readAllBytes(Paths.get((String) args[1]))) : args[0];
			replies.put(method.getName(), first);
			return null;
		}));
	}

	@Test
	public void databaseRequestsReachTheConsoleAndRepliesTheResponse() throws Exception
	{
		ConsoleService.reset();
		StoreRoutes.install();
		DatabaseInterfaceService db = new DatabaseInterfaceService(RuntimeEnvironment.getApplication(), recorder(DatabaseInterfaceService.IJavaDatabaseInterfaceResponse.class));

		db.LeaderBoard_SaveScore(300, 1);
		db.LeaderBoard_SaveScore(700, 2);
		db.Game_SaveState("level 3".getBytes(), 3);
		db.Achievement_SetAchievementComplete("2", 4);
		db.Analytics_GameEvent(Collections.singletonMap("level", "3"), 5);
		db.LeaderBoard_GetTop50(6);
		db.LeaderBoard_GetRange(2, 2, 7);
		db.LeaderBoard_GetNearest(1, true, 8);
		db.Game_LoadState(9);
		db.Achievement_GetAllAchievements(10);
		db.InAppPurchase_GetPurchasedItemURL("2", 11);
		// Eleven requests were issued, and serve must find all eleven; the replies then arrive
		// asynchronously.
		assertEquals(11, serve());
		// the two scores answer under one name
		DrmTestSupport.waitUntil(() -> replies.size() == 10, 5000);

		// The top list starts with the higher of the two saved scores, 700 over 300.
		assertEquals(700, ((LeaderboardData) replies.get("LeaderBoard_GetTop50_Response")).GetEntries().get(0).Score());
		LeaderboardData range = (LeaderboardData) replies.get("LeaderBoard_GetRange_Response");
		// With only two scores saved, GetRange(2, 2, 7) yields one entry: 300 at position 2. The
		// three values are joined into one string so a single assertion shows them all.
		assertEquals("1 300 2", range.GetEntries().size() + " " + range.GetEntries().get(0).Score() + " " + range.GetEntries().get(0).Position());
		assertEquals(300, ((LeaderboardData) replies.get("LeaderBoard_GetNearest_Response")).GetEntries().get(0).Score());
		// The saved state comes back as a stream holding the same bytes that Game_SaveState sent.
		assertEquals("level 3", new String(((InputStream) replies.get("Game_LoadState_Response")).readAllBytes()));
		Achievements achievements = (Achievements) replies.get("Achievement_GetAllAchievements_Response");
		// Only achievement "2" was set complete; the first listed item reports no ownership and
		// the second does.
		assertEquals("false true", achievements.GetItems().get(0).isCurrentUserOwner() + " " + achievements.GetItems().get(1).isCurrentUserOwner());
		// The analytics reply carries back the request number 5 that was given with the event.
		assertEquals(5, replies.get("Analytics_GameEvent_Response"));
		String url = (String) replies.get("InAppPurchase_GetPurchasedItemURL_Response");

		DownloadService downloads = new DownloadService(RuntimeEnvironment.getApplication(), recorder(DownloadService.IDownloadResponse.class));
		downloads.DownloadResource(url);
		// A name that does not exist beside the item's file makes the second download fail, and
		// that reply carries the requested address.
		String missing = url.substring(0, url.lastIndexOf('/') + 1) + "none";
		downloads.DownloadPackage(missing);
		assertEquals(2, serve());
		// Success and failure come through separate callbacks, so the test waits for both names.
		DrmTestSupport.waitUntil(() -> replies.containsKey("DownloadSuccess") && replies.containsKey("DownloadFailed"), 5000);
		assertEquals("content of item 2", replies.get("DownloadSuccess"));
		assertEquals(missing, replies.get("DownloadFailed"));
	}

	@Test
	public void emptyReplyFilesAnswerWithNothing() throws Exception
	{
		ConsoleService.reset();
		// In this mode the console answers every request with an empty reply file.
		ConsoleService.setEmptyReplies(true);
		DatabaseInterfaceService db = new DatabaseInterfaceService(RuntimeEnvironment.getApplication(), recorder(DatabaseInterfaceService.IJavaDatabaseInterfaceResponse.class));

		db.LeaderBoard_GetTop50(1);
		db.InAppPurchase_GetPurchasedItemURL("2", 2);
		db.Achievement_GetAllAchievements(3);
		assertEquals(3, serve());
		DrmTestSupport.waitUntil(() -> replies.size() == 3, 5000);
		// reset runs again before the assertions, so the empty mode ends even when an assertion
		// fails.
		ConsoleService.reset();

		// Empty reply files give empty lists and an empty URL rather than null or an error.
		assertEquals(0, ((LeaderboardData) replies.get("LeaderBoard_GetTop50_Response")).GetEntries().size());
		assertEquals("", replies.get("InAppPurchase_GetPurchasedItemURL_Response"));
		assertEquals(0, ((Achievements) replies.get("Achievement_GetAllAchievements_Response")).GetItems().size());
	}
}
