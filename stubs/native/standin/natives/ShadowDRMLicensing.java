package standin.natives;

import com.pelvelio.LicensingLibrary.DRMLicensing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the licence library libsUtil: records each call and always refuses. TAA answers
 * NT_DTA with a non-zero status, and MRA never verifies.
 */
@Implements(DRMLicensing.class)
public class ShadowDRMLicensing extends ShadowActivity
{
	/** The status that TAA hands to NT_DTA: anything but 0 refuses. */
	public static final int REFUSED = 1;

	@RealObject
	private DRMLicensing realObject;

	@Implementation
	protected void I()
	{
		Engine.record("I");
	}

	@Implementation
	protected void TAA()
	{
		Engine.record("TAA");
		realObject.NT_DTA(REFUSED);
	}

	@Implementation
	protected void STFA(boolean firstLaunch)
	{
		Engine.record("STFA", firstLaunch);
	}

	@Implementation
	protected void DA()
	{
		Engine.record("DA");
	}

	@Implementation
	protected static void AIA()
	{
		Engine.record("AIA");
	}

	@Implementation
	protected static boolean GA(int gr, int maxgr)
	{
		Engine.record("GA", gr, maxgr);
		return false;
	}

	@Implementation
	protected static boolean VA(int response)
	{
		Engine.record("VA", response);
		return false;
	}

	@Implementation
	protected static int GBHV()
	{
		Engine.record("GBHV");
		return 0;
	}

	@Implementation
	protected static boolean TA(int response, char checkv)
	{
		Engine.record("TA", response, checkv);
		return false;
	}

	@Implementation
	protected static void STAA(int state)
	{
		Engine.record("STAA", state);
	}

	@Implementation
	protected static String DSGIV(String s)
	{
		Engine.record("DSGIV", s);
		return "";
	}

	@Implementation
	protected static boolean MRA(int response, char checkv)
	{
		Engine.record("MRA", response, checkv);
		return false;
	}

	@Implementation
	protected static String DGIK()
	{
		Engine.record("DGIK");
		return "DGIK";
	}

	@Implementation
	protected static String DGIV()
	{
		Engine.record("DGIV");
		return "";
	}

	@Implementation
	protected static boolean NA(int response)
	{
		Engine.record("NA", response);
		return false;
	}

	@Implementation
	protected static void AG(int gr, int maxgr)
	{
		Engine.record("AG", gr, maxgr);
	}
}
