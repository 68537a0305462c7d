package standin.natives;

import com.zenlelor.network.NetworkObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of NetworkObserver: records each native call. */
@Implements(NetworkObserver.class)
public class ShadowNetworkObserver
{
	@Implementation
	protected static void nativeNetworkStatusChanged(boolean bisConnected)
	{
		Engine.record("nativeNetworkStatusChanged", bisConnected);
	}
}
