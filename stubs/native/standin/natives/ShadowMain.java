package standin.natives;

import com.zenlelor.namcoworks.main;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for the engine (libfmk) side of main: records each native call. */
@Implements(main.class)
public class ShadowMain extends ShadowActivity
{
	@Implementation
	protected void controllerStateChanged(int type, int state, boolean showToDebug)
	{
		Engine.record("controllerStateChanged", type, state, showToDebug);
	}
}
