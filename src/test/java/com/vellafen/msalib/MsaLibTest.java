package com.vellafen.msalib;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RelativeLayout;

import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.profile.MsaProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.natives.Engine;
import standin.server.MsaRoutes;

/** The online service library's jobs, each from the MsaJniInterface statics the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class MsaLibTest
{
	private Activity game;

	/** Plays MSALibManager.Init as the engine's JInitMsaLib reaches it, and waits for its start-up load. */
	@Before
	public void init() throws Exception
	{
		Engine.clear();
		MsaMainActivity.m_WebviewsCounter = 0;
		MsaJniInterface.m_bLoggingIn = false;
		String address = MsaRoutes.install();
		if (MsaLib.getContext() != null)
		{
			// the library's database stays open between tests (static): empty it as a fresh install
			SQLiteDatabase db = MsaSqlClient.getInstance(false).getWritableDatabase();
			try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%' AND name <> 'profileVersion'", null))
			{
				while (c.moveToNext())
				{
					db.execSQL("DELETE FROM " + c.getString(0));
				}
			}
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
		MsaLib.initMsaLib(game, "en", "com.vellafen.pacmantournaments", new RelativeLayout(game), false, false, address, "1", "1");
		waitUntil(MsaLib::serverDataReceived, 10000);
	}

	@Test
	public void initRegistersTheDeviceAndLoadsTheStartUpData()
	{
		assertEquals(List.of("nativeInit[]"), Engine.calls());
		assertEquals(1, MsaRoutes.requests("CreatePlayer").size());
		assertTrue(MsaRoutes.requests("CreatePlayer").get(0).contains("\"permanentAccount\":\"3\""));
		assertTrue(MsaLib.getMyProfile().getNotRegisteredPlayerId() > 0);
		assertEquals(1, MsaRoutes.requests("AggregateStartUp").size());
		assertEquals(0, MsaLib.getMyProfile().getIdentifier());
	}

	@Test
	public void registerUserLogsInOrReportsTheServerError() throws Exception
	{
		MsaJniInterface.registerUser("Pac");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		assertEquals("[nativeCallbackLogin[true]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals("Pac", MsaRoutes.player(MsaLib.getMyProfile().getIdentifier()).getString("nickname"));
		assertEquals(-1, MsaJniInterface.getLastRegisterError());

		Engine.clear();
		MsaJniInterface.registerUser("Pac");
		waitUntil(() -> !Engine.calls("nativeCallbackLogin").isEmpty(), 10000);
		assertEquals("[nativeCallbackLogin[false]]", Engine.calls("nativeCallbackLogin").toString());
		assertEquals(0, MsaJniInterface.getLastRegisterError());
	}
}
