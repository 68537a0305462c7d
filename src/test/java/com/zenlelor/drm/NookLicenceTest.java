/*
 * Drives the NOOK type's licence check, which asks whether the app is authorised by sending a
 * broadcast and then waits for a reply broadcast. The tests collect the request broadcasts the
 * application sent, answer with an authorisation of 0, and follow the licence screen's error and
 * retry views. One test runs online; the other runs with both mobile and Wi-Fi disconnected.
 */
package com.zenlelor.drm;

import static com.zenlelor.drm.DrmTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvelio.LicensingLibrary.Constants;
import com.pelvelio.LicensingLibrary.DRMLicensing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.natives.Engine;

@RunWith(RobolectricTestRunner.class)
public class NookLicenceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Engine keeps its call record at class level, so it is cleared to let each test count TAA
		// calls from zero.
		Engine.clear();
	}

	/**
	 * Keeps only the authorisation check requests from the application's sent broadcasts, in the
	 * order they were sent, so a retry shows up as a second entry.
	 */
	private List<Intent> requests()
	{
		List<Intent> r = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
		{
			if (Constants.ACTION_APP_AUTHORIZATION_CHECK_REQUEST.equals(i.getAction()))
			{
				r.add(i);
			}
		}
		return r;
	}

	private void replyNotAuthorised()
	{
		// The reply's action is the response prefix plus ".main", which matches the APP_CLASS
		// value "main" carried by the request; the value 0 under APP_AUTHORIZATION is the refusal
		// both tests answer with.
		Intent reply = new Intent(Constants.ACTION_APP_AUTHORIZATION_CHECK_RESPONSE_PREFIX + ".main");
		reply.putExtra(Constants.APP_AUTHORIZATION, 0);
		app.sendBroadcast(reply);
	}

	@Test
	public void unauthorisedReplyOnlineShowsRetryFailAndExitRefuses() throws Exception
	{
		final DRMLicensing licence = DrmTypesTest.startLicenceScreen(DRMModule.Type.NOOK);
		Intent request = requests().get(0);
		assertEquals("0000000000000", request.getStringExtra(Constants.APP_EAN));
		assertEquals("main", request.getStringExtra(Constants.APP_CLASS));

		replyNotAuthorised();
		waitUntil(() -> licence.findViewById(R.id.bn_error) != null, 8000);
		assertNotNull(licence.findViewById(R.id.retry_button));

		licence.findViewById(R.id.exit_button).performClick();
		waitUntil(licence::isFinishing, 5000);
		// Exit after an online refusal calls TAA exactly once; the offline retry test expects
		// none.
		assertEquals(1, Engine.calls("TAA").size());
		assertNull(shadowOf(licence).getNextStartedActivity());
	}

	@Test
	public void offlineWithoutGraceRunsShowsNoNetRetryThatAsksAgain() throws Exception
	{
		// GR is stored as 6 before the screen starts, so the check reads it; with it, the offline
		// refusal shows the no-network retry text.
		app.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE).edit().putInt("GR", 6).commit();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.clearAllNetworks();
		// Both mobile and Wi-Fi are reported as disconnected, so the check finds no connection of
		// either type.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
		{
			network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}

		final DRMLicensing licence = DrmTypesTest.startLicenceScreen(DRMModule.Type.NOOK);
		replyNotAuthorised();
		waitUntil(() -> licence.findViewById(R.id.retry_text) != null, 8000);

		licence.findViewById(R.id.retry_button).performClick();
		waitUntil(() -> licence.findViewById(R.id.drm_menu_text) != null, 2000);
		// Two requests: the first at start, the second from the retry click, which also returns
		// the screen to its menu text.
		assertEquals(2, requests().size());
		assertEquals(0, Engine.calls("TAA").size());
	}
}
