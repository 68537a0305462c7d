package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlelor.drm.StartupActivity;
import com.zenlelor.namcoworks.main;
import com.zenlelor.namcoworks.mainRenderer;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import standin.natives.Engine;
import standin.server.NuSdkRoutes;

/**
 * The start: runs the program under Robolectric (the host), with the native libraries'
 * stand-ins, from its launcher through the licence gate to the game screen, plays the GL thread's
 * part (Robolectric has no EGL) for the first frames, and prints what happens and what the engine
 * was told. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		// the service kit's servers: the stand-in on this machine
		NuSdkRoutes.install(System.getProperty("standin.nucore.key", "standin-nucore-key"));
		// a device with free space
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);

		StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println("launcher started: " + next);
		ActivityController<main> game = Robolectric.buildActivity(main.class, next).setup();
		game.windowFocusChanged(true);

		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		mainRenderer renderer = game.get().mGLView.mRenderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1280, 720);
		for (int frame = 0; frame < 3; frame++)
		{
			renderer.onDrawFrame(gl);
		}
		System.out.println("what the engine was told: " + Engine.calls());
	}
}
