package standin.natives;

import com.zenlelor.tokens.TokensBalanceWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of TokensBalanceWrapper: records each native call. */
@Implements(TokensBalanceWrapper.class)
public class ShadowTokensBalanceWrapper
{
	@Implementation
	protected static String nativeGetTokensServerAddress()
	{
		Engine.record("nativeGetTokensServerAddress");
		return System.getProperty("standin.tokens.server");
	}

	@Implementation
	protected static int nativeGetOfflineTokensUsed()
	{
		Engine.record("nativeGetOfflineTokensUsed");
		return 0;
	}

	@Implementation
	protected static void nativeProcessResponse(String sJTokensUpdateInfoMessage)
	{
		Engine.record("nativeProcessResponse", sJTokensUpdateInfoMessage);
	}

	@Implementation
	protected static void nativeRequestFailed()
	{
		Engine.record("nativeRequestFailed");
	}
}
