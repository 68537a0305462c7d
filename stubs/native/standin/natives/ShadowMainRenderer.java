package standin.natives;

import com.zenlelor.namcoworks.mainRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine (libfmk) side of mainRenderer: records each native call. */
@Implements(mainRenderer.class)
public class ShadowMainRenderer
{
	@Implementation
	protected void nativeInit(String sApkPath, int w, int h)
	{
		Engine.record("nativeInit", sApkPath, w, h);
	}

	@Implementation
	protected void nativeDestroy()
	{
		Engine.record("nativeDestroy");
	}

	@Implementation
	protected void nativeResize(int w, int h)
	{
		Engine.record("nativeResize", w, h);
	}

	@Implementation
	protected void nativeTouchEvent(int action, int pointerID, float x, float y)
	{
		Engine.record("nativeTouchEvent", action, pointerID, x, y);
	}

	@Implementation
	protected void nativeTrackballEvent(boolean isPress, float x, float y)
	{
		Engine.record("nativeTrackballEvent", isPress, x, y);
	}

	@Implementation
	protected void nativeKeyReleased(int keyID)
	{
		Engine.record("nativeKeyReleased", keyID);
	}

	@Implementation
	protected void nativeKeyPressed(int iKeyId)
	{
		Engine.record("nativeKeyPressed", iKeyId);
	}

	@Implementation
	protected void nativeKeyboardText(int keyId, int keyPackedEvent, boolean bShift)
	{
		Engine.record("nativeKeyboardText", keyId, keyPackedEvent, bShift);
	}

	@Implementation
	protected void nativeHideInputEntry()
	{
		Engine.record("nativeHideInputEntry");
	}

	@Implementation
	protected void nativeAccelerometerEvent(float fX, float fY, float fZ)
	{
		Engine.record("nativeAccelerometerEvent", fX, fY, fZ);
	}

	@Implementation
	protected void nativePause()
	{
		Engine.record("nativePause");
	}

	@Implementation
	protected void nativeResume()
	{
		Engine.record("nativeResume");
	}

	@Implementation
	protected void nativeInitRenderer(int w, int h)
	{
		Engine.record("nativeInitRenderer", w, h);
	}

	@Implementation
	protected void nativeRender()
	{
		Engine.record("nativeRender");
	}

	@Implementation
	protected void nativeRefreshRenderer()
	{
		Engine.record("nativeRefreshRenderer");
	}

	@Implementation
	protected String nativeGetText(String IDTextString)
	{
		Engine.record("nativeGetText", IDTextString);
		return IDTextString;
	}

	@Implementation
	protected void nativeOnSoundCompletion(String name)
	{
		Engine.record("nativeOnSoundCompletion", name);
	}

	@Implementation
	protected void nativeKeyEventsSend(int count, int[] event, int[] keyID)
	{
		Engine.record("nativeKeyEventsSend", count, event, keyID);
	}

	@Implementation
	protected boolean nativeValidateInputEntry(String entry)
	{
		Engine.record("nativeValidateInputEntry", entry);
		return true;
	}

	@Implementation
	protected void nativeSendLanguageCode(String languageCode)
	{
		Engine.record("nativeSendLanguageCode", languageCode);
	}

	@Implementation
	protected void nativeSendCountryCode(String countryCode)
	{
		Engine.record("nativeSendCountryCode", countryCode);
	}

	@Implementation
	protected void nativeSetGameShouldShutDown()
	{
		Engine.record("nativeSetGameShouldShutDown");
	}

	@Implementation
	protected void nativeSetPMTMsaSyncingFlag()
	{
		Engine.record("nativeSetPMTMsaSyncingFlag");
	}

	@Implementation
	protected void nativeRateAppNow()
	{
		Engine.record("nativeRateAppNow");
	}

	@Implementation
	protected void nativeRateAppLater()
	{
		Engine.record("nativeRateAppLater");
	}

	@Implementation
	protected void nativeRateAppNever()
	{
		Engine.record("nativeRateAppNever");
	}

	@Implementation
	protected void nativeSendJsonProperties(String jsonProperties)
	{
		Engine.record("nativeSendJsonProperties", jsonProperties);
	}

	@Implementation
	protected void nativeSetVelocity(float x, float y)
	{
		Engine.record("nativeSetVelocity", x, y);
	}
}
