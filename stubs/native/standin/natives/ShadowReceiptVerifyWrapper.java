package standin.natives;

import com.zenlelor.tokens.ReceiptVerifyWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of ReceiptVerifyWrapper: records each native call. */
@Implements(ReceiptVerifyWrapper.class)
public class ShadowReceiptVerifyWrapper
{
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
