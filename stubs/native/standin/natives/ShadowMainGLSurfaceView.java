package standin.natives;

import com.zenlelor.namcoworks.mainGLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** Stand-in for the engine (libfmk) side of mainGLSurfaceView: records each native call. */
@Implements(mainGLSurfaceView.class)
public class ShadowMainGLSurfaceView extends ShadowGLSurfaceView
{
	@Implementation
	protected int GetRenderableType()
	{
		Engine.record("GetRenderableType");
		return 2;
	}

	@Implementation
	protected boolean PMInGame()
	{
		Engine.record("PMInGame");
		return false;
	}

	@Implementation
	protected boolean PMInPauseMenu()
	{
		Engine.record("PMInPauseMenu");
		return false;
	}

	@Implementation
	protected boolean nativeIsCurrentTitlePage()
	{
		Engine.record("nativeIsCurrentTitlePage");
		return false;
	}
}
