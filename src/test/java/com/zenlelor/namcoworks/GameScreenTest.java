/*
 * Launches the game activity under Robolectric and checks what reaches the engine's native calls,
 * which Engine records by name and arguments. The tests cover the init on the first frames, the
 * lifecycle, and input from touch, keys, trackball and accelerometer. They also cover the
 * renderer's calls back into Java for text entry, the keyboard, rate dialogs, links, device info,
 * rotation, vibration and network status, and the reading back of recovery preferences and data
 * files. Work posted to the main looper is run with idle() before results are read, and
 * GameTestSupport.leave ends each launch.
 */
package com.zenlelor.namcoworks;

import static com.zenlelor.namcoworks.GameTestSupport.drawFrames;
import static com.zenlelor.namcoworks.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenlelor.game.recovery.PreferenceManager;
import com.zenlelor.util.file.DataFile;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.ExitTrap;
import standin.natives.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	@Before
	public void setUp()
	{
		// Cleared first, so indexes and counts cover only this test's calls.
		Engine.clear();
	}

	@After
	public void tearDown()
	{
		GameTestSupport.leave();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherStartsTheGameWhoseFirstFrameInitsTheEngine()
	{
		main game = launch().get();
		drawFrames(game, 2);

		List<String> calls = Engine.calls();
		// Init carries the APK path and a 1280 by 720 size; its index is kept so the order of
		// calls can be compared.
		int init = calls.indexOf("nativeInit[" + game.getApplicationInfo().sourceDir + ", 1280, 720]");
		// An index above 0 means some calls come first; the language and country codes must be
		// among them.
		assertTrue(calls.toString(), init > 0);
		assertTrue(calls.indexOf("nativeSendLanguageCode[EN]") < init);
		assertTrue(calls.indexOf("nativeSendCountryCode[US]") < init);
		// Rendering must follow init directly, at index init + 1.
		assertEquals(init + 1, calls.indexOf("nativeRender[]"));
	}

	@Test
	public void pauseResumeAndDestroyReachTheEngine()
	{
		ActivityController<main> controller = launch();
		drawFrames(controller.get(), 1);

		// One pause gives exactly one sync-flag call and one native pause.
		controller.pause();
		assertEquals(1, Engine.calls("nativeSetPMTMsaSyncingFlag").size());
		assertEquals(1, Engine.calls("nativePause").size());
		controller.resume().windowFocusChanged(true);
		assertEquals(1, Engine.calls("nativeResume").size());

		// Destroying a running engine ends the process.
		assertEquals(Integer.valueOf(0), ExitTrap.run(() -> controller.pause().stop().destroy()));
		assertEquals(1, Engine.calls("nativeDestroy").size());
	}

	@Test
	public void lowStorageShowsItsDialogWhoseOkFinishes()
	{
		// This test builds main with buildActivity rather than launch(), and the result is the
		// low-storage dialog.
		main game = Robolectric.buildActivity(main.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.free_memory_popup_body), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish after OK is posted, so idle runs it; afterwards the view field is null.
		idle();
		assertTrue(game.isFinishing());
		assertEquals(null, game.mGLView);
	}

	@Test
	public void touchKeysTrackballAndAccelerometerReachTheEngine()
	{
		main game = launch().get();
		drawFrames(game, 1);
		long now = SystemClock.uptimeMillis();

		// A down touch at 10,20 arrives as action 0 for pointer 0, with the same coordinates.
		game.mGLView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		assertEquals("[nativeTouchEvent[0, 0, 10.0, 20.0]]", Engine.calls("nativeTouchEvent").toString());

		game.mGLView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("[nativeKeyboardText[" + mainGLSurfaceView.FMKKeyCodes.KEYCODE_UP + ", 0, true]]", Engine.calls("nativeKeyboardText").toString());

		game.mGLView.onTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, -1f, 0));
		assertEquals(1, Engine.calls("nativeTrackballEvent").size());

		game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(game.accelerometer).setValues(new float[] { 1f, 2f, 3f }).build());
		assertEquals(1, Engine.calls("nativeAccelerometerEvent").size());
	}

	@Test
	public void textEntryBoxValidatesItsFilteredTextAndHides()
	{
		main game = launch().get();
		drawFrames(game, 1);
		mainRenderer renderer = game.mGLView.mRenderer;

		// The box is shown with the text "a b", yet it starts empty.
		renderer.JShowInputBox(8, 0, 0, 10, 10, 200, 40, "a b", "name");
		idle();
		assertEquals(View.VISIBLE, game.m_editText0.getVisibility());
		assertEquals("", game.m_editText0.getText().toString());
		game.m_editText0.setText("player_1");
		// DONE sends the typed text to nativeValidateInputEntry unchanged, underscore and digit
		// included.
		game.m_editText0.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("[nativeValidateInputEntry[player_1]]", Engine.calls("nativeValidateInputEntry").toString());

		renderer.JHideInputBox();
		idle();
		assertEquals(View.GONE, game.m_editText0.getVisibility());
		assertEquals(1, Engine.calls("nativeHideInputEntry").size());
	}

	@Test
	public void softKeyboardShowsAgainAfterTheEngineHidesIt()
	{
		main game = launch().get();
		mainRenderer renderer = game.mGLView.mRenderer;
		// Show, hide, then the input method closing itself; the second show must still raise the
		// keyboard.
		renderer.JShowHideKeyboard(true);
		renderer.JShowHideKeyboard(false);
		// the input method takes the hide's back key and closes
		game.mApplicationInputManager.hideSoftInputFromWindow(game.mGLView.getWindowToken(), 0);
		renderer.JShowHideKeyboard(true);
		assertTrue(shadowOf(game.mApplicationInputManager).isSoftInputVisible());
	}

	@Test
	public void rateDialogButtonsReachTheEngineAndRateNowOpensTheMarket()
	{
		main game = launch().get();
		mainRenderer renderer = game.mGLView.mRenderer;
		// Each pass opens a fresh dialog and clicks one of its three buttons, so each native rate
		// callback is expected exactly once.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (int button : buttons)
		{
			renderer.PromptRateMe("Rate the game?", "", "Rate", "Later", "Never");
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
		}
		assertEquals(1, Engine.calls("nativeRateAppNow").size());
		assertEquals(1, Engine.calls("nativeRateAppLater").size());
		assertEquals(1, Engine.calls("nativeRateAppNever").size());
		// Only the rate-now choice starts an activity: the market details page for the game's own
		// package.
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals("market://details?id=" + game.getPackageName(), market.getDataString());
	}

	@Test
	public void linksMailAndPhoneCallOpenTheirActivities()
	{
		main game = launch().get();
		// Three static calls, with idle running what they posted; their activities are then read
		// back in reverse order.
		mainRenderer.LaunchLink("http://example.com/news");
		mainRenderer.DoEmailLaunch("help@example.com", "Hello");
		mainRenderer.DoPhoneCallLaunch("15550100");
		idle();
		// the most recent first
		Intent call = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is passed on with a + in front: 15550100 becomes tel:+15550100.
		assertEquals("tel:+15550100", call.getDataString());
		// The mail intent sits in the started intent's EXTRA_INTENT, so the subject is read from
		// that inner intent.
		Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://example.com/news", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void deviceInfoAndAppControl()
	{
		main game = launch().get();
		// The id must be 32 uppercase hex digits.
		assertTrue(mainRenderer.GetUDID(), mainRenderer.GetUDID().matches("[0-9A-F]{32}"));
		// With Bluetooth unsupported, the id still takes the same 32-digit form.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(mainRenderer.GetUDID().matches("[0-9A-F]{32}"));
		assertEquals(game.getPackageName(), mainRenderer.GetAppPackageName());
		assertEquals(game.getFilesDir().getPath(), mainRenderer.JGetInternalPath());

		assertTrue(mainRenderer.JCreateFolder(mainRenderer.JGetInternalPath(), "saves"));
		// Creating a folder that already exists returns false.
		assertFalse(mainRenderer.JCreateFolder(mainRenderer.JGetInternalPath(), "saves"));
		NUSDKManager.JDeleteFolders(new String[] { mainRenderer.JGetInternalPath() + "/saves" });
		assertFalse(new java.io.File(game.getFilesDir(), "saves").exists());

		mainRenderer.JSetCanRotate(false);
		// Locking rotation sets some fixed orientation; allowing rotation returns it to
		// UNSPECIFIED.
		assertTrue(game.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mainRenderer.JSetCanRotate(true);
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());

		// Unlike the static calls above, JSetVibrate is called through the view's renderer
		// instance.
		game.mGLView.mRenderer.JSetVibrate(200);
		assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		mainRenderer.ExitApplication();
		assertTrue(game.isFinishing());
	}

	@Test
	public void networkStatusChangesReachTheEngine()
	{
		main game = launch().get();
		idle();
		// The first status the game reports after launch is online.
		assertEquals("[nativeNetworkStatusChanged[true]]", Engine.calls("nativeNetworkStatusChanged").toString());

		// A connectivity broadcast marked as having no connectivity makes the second status false.
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		assertEquals("nativeNetworkStatusChanged[false]", Engine.calls("nativeNetworkStatusChanged").get(1));
	}

	@Test
	public void recoveryPreferencesAndDataFilesAreReadBack() throws Exception
	{
		main game = launch().get();
		// The recovery preferences only exist once the game's own write below creates them.
		assertFalse(PreferenceManager.SharedPreferences_Exists("recovery"));
		game.getSharedPreferences("recovery", Context.MODE_PRIVATE).edit().putInt("level", 7).putBoolean("sound", true).putString("name", "Inky").commit();
		assertTrue(PreferenceManager.SharedPreferences_Exists("recovery"));
		assertEquals(7, PreferenceManager.SharedPreferences_GetInt("recovery", "level", 0));
		assertTrue(PreferenceManager.SharedPreferences_GetBool("recovery", "sound", false));
		assertEquals("Inky", PreferenceManager.SharedPreferences_GetString("recovery", "name", ""));

		DataFile save = new DataFile();
		// Loading a missing file returns false; that same object is then written and saved, and
		// the second load reads it back under the name save.dat.
		assertFalse(save.loadDataFilePrivate(game, "save.dat"));
		save.writeString("round 3");
		save.writeInt(2600);
		save.saveDataFile();
		DataFile load = new DataFile();
		// Values are read back in the order they were written: the string, then the int.
		assertTrue(load.loadDataFilePrivate(game, "save.dat"));
		assertEquals("round 3", load.readString());
		assertEquals(2600, load.readInt());
	}
}
