package standin.natives;

import com.zenlelor.namcoworks.NUSDKManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine (libfmk) side of NUSDKManager: records each native call. The engine's
 * choice of live tuning without its busy screen (NLTIsInvisible) is the setting
 * "standin.nlt.invisible" (false unless set).
 */
@Implements(NUSDKManager.class)
public class ShadowNUSDKManager
{
	@Implementation
	protected void NLTUpdateFound()
	{
		Engine.record("NLTUpdateFound");
	}

	@Implementation
	protected void NLTSetCurrentState(int state)
	{
		Engine.record("NLTSetCurrentState", state);
	}

	@Implementation
	protected void NLTSetCurrentProgress(long progress)
	{
		Engine.record("NLTSetCurrentProgress", progress);
	}

	@Implementation
	protected void SetNLTDownloadDir(String dir)
	{
		Engine.record("SetNLTDownloadDir", dir);
	}

	@Implementation
	protected boolean NLTIsInvisible()
	{
		Engine.record("NLTIsInvisible");
		return Boolean.getBoolean("standin.nlt.invisible");
	}

	@Implementation
	protected void NAWVisibilityChanged(boolean bIsVisible)
	{
		Engine.record("NAWVisibilityChanged", bIsVisible);
	}

	@Implementation
	protected float nativeGetNuCoreTimerDelay()
	{
		Engine.record("nativeGetNuCoreTimerDelay");
		return 0;
	}

	@Implementation
	protected String nativeGetNuCoreSecretKey()
	{
		Engine.record("nativeGetNuCoreSecretKey");
		return System.getProperty("standin.nucore.key", "standin-nucore-key");
	}

	@Implementation
	protected void nativeGotPushRegID(String pRegID)
	{
		Engine.record("nativeGotPushRegID", pRegID);
	}

	@Implementation
	protected void requestNLTDownloadLocation()
	{
		Engine.record("requestNLTDownloadLocation");
	}

	@Implementation
	protected void launchRemoveUSBDialog()
	{
		Engine.record("launchRemoveUSBDialog");
	}

	@Implementation
	protected void SDCardRemovedDialog()
	{
		Engine.record("SDCardRemovedDialog");
	}

	@Implementation
	protected void notifyNoMemory(long nBytesNeeded)
	{
		Engine.record("notifyNoMemory", nBytesNeeded);
	}
}
