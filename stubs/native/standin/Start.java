package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlelor.drm.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.natives.Engine;

/**
 * The start: runs the program's launcher under Robolectric (the host), with the native libraries'
 * stand-ins, and prints what happens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		try
		{
			StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			System.out.println("launcher started: " + next);
		}
		catch (RuntimeException e)
		{
			System.out.println("start stopped: " + e);
		}
		System.out.println("what the engine was told: " + Engine.calls());
	}
}
