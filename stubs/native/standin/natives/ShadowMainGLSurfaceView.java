package standin.natives;

import com.zenlelor.namcoworks.mainGLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the engine (libfmk) side of mainGLSurfaceView: records each native call. The
 * engine is not in a game unless a test's own call sets {@link #inGame} (and sets it back after).
 */
@Implements(mainGLSurfaceView.class)
public class ShadowMainGLSurfaceView extends ShadowGLSurfaceView
{
	public static boolean inGame;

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
		return inGame;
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
