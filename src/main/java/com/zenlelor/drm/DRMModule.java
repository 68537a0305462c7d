/*
 * Chooses and launches the licence check for the game. Settings reads key/value entries from the
 * settings XML resource, then the drm type from the build XML resource, into one table.
 * StartupActivity stores that table in the static settings field and sets the static type from it
 * before starting this activity. onCreate finds the game activity class from APP_ACTIVITY manifest
 * meta-data and configures DRMLicensing with a preferences file, the signature setting and that
 * class. It then either hands off to the DRMLicensing activity with a store-specific licence
 * object or, for NONE, starts the game directly, and it finishes itself in every case.
 */
package com.zenlelor.drm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelvelio.LicensingLibrary.BNLicense;
import com.pelvelio.LicensingLibrary.DRMLicensing;
import com.pelvelio.LicensingLibrary.MyLicenseChecker;
import com.pelvelio.LicensingLibrary.TMobileDRM;
import com.pelvelio.LicensingLibrary.VZWLicense;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DRMModule extends Activity
{

    /**
     * Constant names must match the drm.type setting exactly, because StartupActivity converts
     * that setting with valueOf.
     */
    public static enum Type
    {
        NONE,
        GOOGLE,
        NOOK,
        VCAST,
        TMOBILE
    }

    static public class Settings
    {

        public enum ID
        {
            /**
             * Each constant carries the dictionary key its value is stored under.
             */
            DRM_TYPE("drm.type"),
            NOOK_EAN("bn.nook.ean"),
            GOOGLE_BUY_URL("google.buy.url"),
            DRM_SIGNATURE("drm.signature"),
            GOOGLE_PUBLIC_KEY("google.public.key");
            public String key;

            ID(String key)
            {
                this.key = key;
            }
        };
        private final static String BUILD_DRM_TAG = "drm";
        private final static String BUILD_DRM_TAG_TYPE_ATT = "type";

        /**
         * Load order matters: the build resource is read second, so a drm tag's type attribute
         * overwrites any drm.type entry from the settings resource.
         */
        Settings(Activity act)
        {
            this.activity = act;
            this.Load(R.xml.settings);
            this.LoadBuildSettings(R.xml.build);
        }
        private Activity activity;
        /**
         * Filled only during construction; a later entry with a duplicate key overwrites the
         * earlier one.
         */
        private Hashtable<String, String> dictionary = new Hashtable<String, String>();

        public String toString()
        {
            return dictionary.toString();
        }

        public String get(ID id)
        {
            // Returns null for any key that was never loaded, for instance when neither resource
            // provides it.
            return !dictionary.containsKey(id.key) ? null : dictionary.get(id.key);
        }
        private static final String ENTRY_TAG = "entry";
        private static final String VALUE_ATT = "value";
        private static final String KEY_ATT = "key";

        /**
         * Only entry tags count, matched case-insensitively, while the key and value attribute
         * names must match exactly. An entry lacking either attribute is skipped. A parse or read
         * error ends the loop silently and keeps the entries read before it.
         */
        private void Load(int xmlFileId)
        {
            XmlResourceParser productsDataXML = activity.getResources().getXml(xmlFileId);
            // Open and read the xml file
            try
            {
                // Get the first parsing event - should be the START_DOCUMENT
                int eventtype = productsDataXML.next();
                // Parse the XML file until reach the end of document event
                while (eventtype != XmlPullParser.END_DOCUMENT)
                {
                    // Pull Parser trigger event when the document is started,
                    // the documents finished, a tag is started, the tag is
                    // finished or some text
                    switch (eventtype)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (productsDataXML.getName().equalsIgnoreCase(Settings.ENTRY_TAG))
                            {
                                String key = null;
                                String value = null;

                                for (int i = 0; i < productsDataXML.getAttributeCount(); i++)
                                {
                                    String attrname = productsDataXML.getAttributeName(i);
                                    String attrvalue = productsDataXML.getAttributeValue(i);
                                    if (attrname.equals(Settings.KEY_ATT))
                                    {
                                        key = attrvalue;
                                    }
                                    else if (attrname.equals(Settings.VALUE_ATT))
                                    {
                                        value = attrvalue;
                                    }
                                }
                                if (key != null && value != null)
                                {
                                    dictionary.put(key, value);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    // Jump back to the while loop condition to read in the
                    // characters between tags or about to hit a new tag
                    eventtype = productsDataXML.next();
                }

            }
            catch (XmlPullParserException e)
            {
            }
            catch (IOException e)
            {
            }
        }

        /**
         * Reads the type attribute of each drm tag into the drm.type key; when there are several
         * drm tags, the last one wins.
         */
        private void LoadBuildSettings(int xmlFileId)
        {
            XmlResourceParser productsDataXML = activity.getResources().getXml(xmlFileId);
            // Open and read the xml file
            try
            {
                // Get the first parsing event - should be the START_DOCUMENT
                int eventtype = productsDataXML.next();
                // Parse the XML file until reach the end of document event
                while (eventtype != XmlPullParser.END_DOCUMENT)
                {
                    // Pull Parser trigger event when the document is started,
                    // the documents finished, a tag is started, the tag is
                    // finished or some text
                    switch (eventtype)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (productsDataXML.getName().equalsIgnoreCase(BUILD_DRM_TAG))
                            {
                                for (int i = 0; i < productsDataXML.getAttributeCount(); i++)
                                {
                                    String attrname = productsDataXML.getAttributeName(i);
                                    String attrvalue = productsDataXML.getAttributeValue(i);
                                    if (attrname.equals(BUILD_DRM_TAG_TYPE_ATT))
                                    {
                                        dictionary.put(ID.DRM_TYPE.key, attrvalue);
                                        // Leaves only the attribute loop, so the first type
                                        // attribute of a tag is the one used.
                                        break;
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    // Jump back to the while loop condition to read in the
                    // characters between tags or about to hit a new tag
                    eventtype = productsDataXML.next();
                }

            }
            catch (XmlPullParserException e)
            {
            }
            catch (IOException e)
            {
            }
        }
    }
    /**
     * Null until StartupActivity creates it. onCreate below dereferences it, so this activity must
     * only be started after that.
     */
    static Settings settings = null;

    public static Settings settings()
    {
        return settings;
    }
    /**
     * Default that holds only until StartupActivity assigns the parsed type.
     */
    public static Type type = Type.NOOK;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Class<?> activity = getGameActivityClass();
        
        // Without a resolvable game class there is nothing to launch, so the activity just closes.
        if(activity ==null)
        {
            finish();
        }
        else
        {
            // Don't show Title & notification bar

            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            // Licensing state is static on DRMLicensing and must be set before that activity is
            // started below; the signature is null when the setting is missing.
            DRMLicensing.setSharedPrefsFile("PMPrefs");
            DRMLicensing.setSig(settings().get(Settings.ID.DRM_SIGNATURE));
            DRMLicensing.setMainClass(activity);

            onStop();
            // finish only schedules the close, so the launch that follows still runs from this
            // activity.
            finish();

            // Each of the four store types installs its own licence object and then starts the
            // DRMLicensing activity; only the NOOK object also receives the game class.
            if (type == Type.VCAST)
            {
                DRMLicensing.setDRM(new VZWLicense());
                Intent intent = new Intent(this, DRMLicensing.class);
                startActivity(intent);
            }
            else if (type == Type.GOOGLE)
            {
                DRMLicensing.setDRM(new MyLicenseChecker());
                Intent intent = new Intent(this, DRMLicensing.class);
                startActivity(intent);
            }
            else if (type == Type.TMOBILE)
            {
                DRMLicensing.setDRM(new TMobileDRM());
                Intent intent = new Intent(this, DRMLicensing.class);
                startActivity(intent);
            }
            else if (type == Type.NOOK)
            {
                DRMLicensing.setDRM(new BNLicense(activity));
                Intent intent = new Intent(this, DRMLicensing.class);
                startActivity(intent);
            }
            else
            {
                // Type.NONE reaches here and starts the game with no licence check.
                Intent intent = new Intent(this, activity);
                startActivity(intent);
            }
        }
   }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Apart from the platform behaviour, onStop only adds a warning log.
        Log.w(getClass().getSimpleName(), ".onStop()");
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Reads the APP_ACTIVITY meta-data of this activity's manifest entry and loads that class. It
     * returns null when the entry is absent, the component cannot be found or the class does not
     * exist, and prints the stack trace in the last two cases.
     */
    private Class<?> getGameActivityClass()
    {
    	Class<?> r = null;
    	try
    	{
	    	String mainActivityClassName = null;
			mainActivityClassName = this.getPackageManager().getActivityInfo(this.getComponentName(),PackageManager.GET_META_DATA).metaData.getString("APP_ACTIVITY");
		    if(mainActivityClassName != null)
		    {
		    	r = Class.forName(mainActivityClassName);
		    }
    	}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
    	return r;
    }
}
