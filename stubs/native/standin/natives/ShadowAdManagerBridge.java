package standin.natives;

import com.zenlelor.namcoworks.AdManagerBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of AdManagerBridge: records each native call. */
@Implements(AdManagerBridge.class)
public class ShadowAdManagerBridge
{
	@Implementation
	protected static void nativeInterstitialDismissed()
	{
		Engine.record("nativeInterstitialDismissed");
	}

	@Implementation
	protected static void nativeInterstitialFailed(String error)
	{
		Engine.record("nativeInterstitialFailed", error);
	}

	@Implementation
	protected static void nativeGotReward(int quantity, String placement)
	{
		Engine.record("nativeGotReward", quantity, placement);
	}
}
