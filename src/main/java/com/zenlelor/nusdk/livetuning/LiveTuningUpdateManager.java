/*
 * Checks a server for content updates and installs them. A background service thread posts the
 * locally recorded file list and parses the JSON reply into in-memory file and pack tables. It
 * downloads COPY files into a temp directory, picks a storage location by free space, then unzips
 * or copies the files into the live directory and applies DEL and SQL commands. All state sits in
 * static fields shared by the service thread, UI callbacks and public setters, with volatile flags
 * and polling loops waiting for user answers. init must run before getAndExecuteCommands or
 * setBusyStateProps, and in visible mode startBusyState must run so the busy screen exists.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and nearly every method is static, so a process has one shared update state;
 * wasMandatoryUpdateSuccessful is the one instance method, and it reads the same static fields.
 */
public class LiveTuningUpdateManager 
{
   
    /** SQL command */
    static final String CMD_COMMAND_SQL = "SQL";

    /** DEL command */
    static final String CMD_COMMAND_DEL = "DEL";

    /** COPY command */
    static final String CMD_COMMAND_COPY = "COPY";

    /** Command key */
    static final String CMD_COMMAND = "command";

    /** Body key */
    static final String CMD_SQL_BODY = "body";

    /** Destination key */
    static final String CMD_DESTINATION = "dest";

    /** Source key */
    static final String CMD_SOURCE = "source";

    /** Overwrite key */
    static final String CMD_OVERWRITE = "overwrite";
    
    /** Update key */
    static final String UPD_UPDATE = "update";
    
    /** Body key in Update command */
    static final String UPD_BODY = "body";
    
    /** Pack key */
    static final String UPD_PACK = "pack";
    
    /** Pack name */
    static final String UPD_PACK_NAME = "name";
    
    /** Pack version */
    static final String UPD_PACK_VERSION = "version";
    
    /** AppVer key */
    static final String UPD_APPVER = "appver";
    
    private static final String   TAG    = "LiveTuningUpdateManager";
    
    private static AlertDialog.Builder  m_pSDCardAlert;
    /**
     * Compared against m_nTotalSize once a reply lists downloads; the default 5242880 is 5 × 1024
     * × 1024 bytes.
     */
    private static long                 m_WifiThreshold = 5242880; // 5MB default
    /**
     * Null until init runs. init does its setup only while this is null, and reset sets it back to
     * null when the service thread ends, so the next init call re-reads the saved directory and
     * reopens the database.
     */
    private static DataFile             m_pDMConfig = null;
    private static Activity             m_pMainActivity = null;
    /**
     * The saved install location: the bare name passed to init until a location has been chosen,
     * then the full internal or external path. Many branches test equality with m_pLiveDir to tell
     * whether a location was ever chosen.
     */
    private static String                 m_pLiveDirectoryName = null;
    /**
     * Base path that temp downloads are resolved against; updateDB_JSONUpdate replaces it with the
     * chosen storage plus /temp for each reply.
     */
    private static String               m_pTempDirectoryName = null;
    private static String               m_pInternalDirectory = null;
    /**
     * Stays null when getExternalFilesDir returns null, and then every equalsIgnoreCase test
     * against it is false.
     */
    private static String           m_pExternalDirectory = null;
    private static String               m_pLiveDir = null;
    /**
     * Sent to the server as the trigger field; getStoredFiles sends an empty string while it is
     * null.
     */
    private static String               strTrigger = null;
    /**
     * Created inside the service thread, so pauseDownload, resumeDownload and downloadToTemp need
     * a run to have created it.
     */
    private static WebConnection        m_pHTTPWebConn = null;
    /**
     * Keeps the service thread loop and the download and install loops going; stop clears it, and
     * reset sets it back to true once the thread has left its loop.
     */
    private static volatile boolean     bAlive = true;
    /**
     * Optional in visible mode. In invisible mode it is how the location and SD card prompts reach
     * the user, and without it those waits end only if the answer setters are called from
     * elsewhere.
     */
    static LiveTuningUpdateListener     listener = null;
    /**
     * True from the moment getAndExecuteCommands starts a run until the run finishes or fails; the
     * service thread does work only while it is set and sleeps in one-second steps otherwise.
     */
    private static boolean              m_bUpdating = false;
    /**
     * With m_bUpdating false, makes isOperationDone report true; set by startBusyState and at the
     * ends of runs.
     */
    private static boolean              m_bStarted = false;
    /**
     * Set when no storage has room for the downloads or the unpacked files. The service thread
     * reads it to choose between the shortfall screen and the normal outcome.
     */
    private static boolean              m_bNoMemory = false;
    /**
     * Set when core initialisation does not finish in time; error reads it to decide whether to
     * show the message, and didReceiveNoNetError returns it.
     */
    private static boolean              m_bNoConnectivity = false;
    private static Thread               m_pDMServiceThread = null;

    /**
     * Sum of the size fields of the file commands in the last reply, i.e. the bytes to download;
     * it is the download progress maximum.
     */
    private static long                 m_nTotalSize = 0;
    /**
     * Bytes the downloaded files take once unpacked: the archive's uncompressed size, or the plain
     * size. executeDB_JSONUpdate checks free space against it, and install uses it as the progress
     * maximum.
     */
    private static long                 m_nTotalUnzippedSize = 0;
    /**
     * Progress counter shared by the download callback and the install callbacks. It is zeroed
     * before pack installation and by reset, so earlier counts do not carry into pack progress.
     */
    private static int                  m_nCurrentSize = 0;
    
    /**
     * Value returned by getNLTDownloadSize. In invisible mode only, it is set to m_nTotalSize
     * before downloading and to m_nTotalUnzippedSize before installing.
     */
    private static long                 m_nNltDownloadSize = 0;
    
    /**
     * Busy-screen settings stored by setBusyStateProps and passed to BusyStateActivity.init there
     * and again in startBusyState.
     */
    private static int                  m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private static BusyStateActivity.BusyStateConfigInfo  m_busyInfo = null;
    private static String               m_strTitle = "";
    private static int                  m_nIcon = -1;
    private static String               m_strInfoText = "";
    private static String               m_strActionText = "";
    /**
     * When true, error shows the connectivity message even after a location was saved.
     */
    private static boolean              m_bShowNoConnectivity = false;
    /**
     * Milliseconds the service thread waits for NuCore initialisation before reporting no
     * connectivity.
     */
    private static int                  m_nGlobalTimeout = 60000;
    /**
     * Volatile so the spin loop in liveTunerError sees the dialog button clear it from the UI
     * thread.
     */
    private static volatile boolean     waitForLiveTuneErrorDialog = false;
    /**
     * Set by updateDB_JSONUpdate when the reply lists bytes to fetch, deletes to apply or newer
     * packs; cleared only by resumeAfterNLT and after a successful run.
     */
    private static boolean              m_bUpdateAvailable = false;

    /**
     * Created in init on the calling thread, and only when not invisible. startBusyState posts the
     * busy-screen setup through it, so that thread needs a Looper.
     */
    private static Handler              BusyStateHandler;
    private static  boolean             m_bLiveTuningInvisible = false;
    /**
     * Answer to requestDownloadLocation: 0 while waiting, 1 for internal memory, any other value
     * for external. Volatile because setNLTDownloadLocation writes it from another thread while
     * the service thread polls it.
     */
    static private volatile int         m_nLocationSet = 0;
    /**
     * Answer to onSDCardRemoved: 0 while waiting, 1 to switch to internal memory, any other
     * non-zero value to give up. Written by switchToInternalMemory.
     */
    static private volatile int         m_nUserChoseAnOption = 0;
    /**
     * Config key under which the chosen install location is stored, so later launches reuse it.
     */
    private static final String SAVE_DIR_NLT = "SaveDirNLT";
    
    public enum eNLTDownloadLocation
    {
        INTERNAL_MEMORY,
        EXTERNAL_MEMORY
    }
    
    
    
    /**
     * One file command from a reply, keyed by its destination path in Mock_FilesDB.Tables.Files.
     * CRC must equal the checksum of the downloaded file, Size counts toward the download total,
     * and Unzip says whether the download is an archive to extract.
     */
    static class FileSpec
    {
        public String  Command;
        public boolean Overwrite;
        public String  Source;
        public long    CRC;
        public boolean Unzip;
        public long    Size;
        
        public FileSpec()
        {
            Command   = null;
            Overwrite = false;
            Source    = null;
            CRC       = 0;
            Unzip     = false;
            Size      = 0;
        }
    }
    
    /**
     * In-memory tables for the last parsed reply. Packs maps pack names to specs, with the key
     * "null" holding files outside any pack; Files maps each destination path to its FileSpec. The
     * maps outlive a run: put replaces same-named entries, and only the "null" pack is removed, at
     * the end of an install that runs through.
     */
    static class Mock_FilesDB
    {
        static class Tables
        {
            static HashMap<String, PackSpec> Packs = new HashMap<String, PackSpec>();
            static HashMap<String, FileSpec> Files = new HashMap<String, FileSpec>();
        }
    }

    /**
     * Sets the size threshold compared against the total download size.<br />
     * Default value is 5MB.
     * 
     * @param   size_bytes  Size limit in bytes.
     */
    public static void setWifiThreshold(long size_bytes)
    {
      m_WifiThreshold = size_bytes;
    }
    
    /**
     * Pauses the current download.
     */
    static void pauseDownload()
    {
        // Needs the connection the service thread creates; before a run has started the field is
        // null.
        m_pHTTPWebConn.pauseConnection();
    }
    
    /**
     * Resumes the current download.
     */
    static void resumeDownload()
    {
        m_pHTTPWebConn.resumeConnection();
    }
    
    /**
     * Parses a server reply into the in-memory tables, runs its SQL commands right away, totals
     * the bytes to download, picks where the temp directory goes and sets m_bUpdateAvailable. A
     * missing update object, file or pack array, or appver field throws JSONException, which the
     * service thread treats as a failed run.
     */
    private static void updateDB_JSONUpdate(JSONObject updateJSON) throws JSONException 
    {
        m_nTotalSize = 0;
        
        JSONObject update = updateJSON.getJSONObject(UPD_UPDATE);
        JSONArray  fileArray = update.getJSONArray("file"); 

        JSONArray  packArray = update.getJSONArray(UPD_PACK);
        
        // Stored before any file is processed, so a reply that fails later in parsing has already
        // changed the saved app version sent with the next request.
        setConfigValue(UPD_APPVER, update.getString(UPD_APPVER));
        
        // Collects the files listed outside any pack; its version 0 is what the pack loops compare
        // when they reach the "null" key.
        PackSpec nullPackSpec = new PackSpec();
        nullPackSpec.Version = 0;
        
        // deletes and new pack versions are still an update when nothing is to be downloaded
        boolean bInstallPending = false;
        
        for (int i = 0; i < fileArray.length(); i++)
        {
            // SQL commands run inside addFileToDB and add 0 bytes; other commands add their size
            // field.
            long sz = addFileToDB(fileArray.getJSONObject(i), nullPackSpec);
            m_nTotalSize += sz;
            // A DEL for something that still exists counts as an update even when no bytes are to
            // be fetched.
            bInstallPending |= isDeletePending(fileArray.getJSONObject(i));
        }
        Mock_FilesDB.Tables.Packs.put("null", nullPackSpec);
        
        UtilLog.d("Pack Length",packArray.length()+"");
        for (int i = 0; i < packArray.length(); i++)
        {
            JSONObject crtPack = packArray.getJSONObject(i); 
            PackSpec packSpec = new PackSpec();
            // The version arrives as a string and goes through parseInt, so it must be a decimal
            // integer or this throws NumberFormatException.
            packSpec.Version = Integer.parseInt(crtPack.getString(UPD_PACK_VERSION));
            
            PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPack.getString(UPD_PACK_NAME));
            // Pending when the pack is unknown locally or the reply's version is higher, e.g.
            // stored 2 and incoming 3; equal versions add nothing.
            bInstallPending |= dbPackSpec == null || dbPackSpec.Version < packSpec.Version;
            
            JSONArray packFileArray = crtPack.getJSONArray("file");
            
            for (int j = 0; j < packFileArray.length(); j++)
            {
                long sz = addFileToDB(packFileArray.getJSONObject(j),packSpec);
                m_nTotalSize += sz;
                
                UtilLog.d("File SIZE ("+i+" , "+j+")",""+packFileArray.getJSONObject(j).toString()+" , "+packSpec.toString()+" , "+sz);
            }
            // Replaces any entry of the same name left from an earlier reply.
            Mock_FilesDB.Tables.Packs.put(crtPack.getString(UPD_PACK_NAME),packSpec);
        }

        
        String externalPath = "";
        // A null state is mapped to a non-mounted name so the comparisons below cannot throw.
        String state = Environment.getExternalStorageState();
        if(state == null) {
            state = "unmountable";
        }
        
        long freeC = 0;
        if (state.equalsIgnoreCase("mounted")) {
           externalPath = Environment.getExternalStorageDirectory().getPath();

           StatFs statfsC = new StatFs(externalPath);
           
           // Both StatFs values are ints, so the first is widened before multiplying: 3,000,000
           // free blocks of 4096 bytes is 12,288,000,000 bytes, far above the int range.
           freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize(); 
        }
        
        String internalPath = m_pMainActivity.getFilesDir().getPath();
        StatFs statfsM = new StatFs(internalPath);
        
        long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize(); 
        
        
        // Internal storage wins whenever it has strictly more free bytes than the download. For a
        // 10 MB download with 8 MB free internally and 50 MB on external storage, temp goes under
        // the external storage root.
        if (freeM > m_nTotalSize)
            m_pTempDirectoryName = m_pInternalDirectory;
        else if (freeC > m_nTotalSize)
            m_pTempDirectoryName = externalPath;
        else
        {
            // The service thread checks this flag right after parsing and ends or stops the run
            // before any file is downloaded.
            m_bNoMemory = true;
        }

        m_pTempDirectoryName += "/temp";
        UtilLog.d("TMP DIR", m_pTempDirectoryName);
        UtilLog.d("TMP Size",m_nTotalSize+"");

        // A reply with only SQL commands, or with nothing pending, leaves the flag as it was.
        if (m_nTotalSize > 0 || bInstallPending)
            m_bUpdateAvailable = true;
        
    }
    
    /** A DEL command (outside packs) whose file, or its record, is still here. */
    private static boolean isDeletePending(JSONObject fileCmd)
    {
        // optString yields an empty string for a missing field. The DEL counts only while the live
        // file exists or the files table still returns a CRC other than -1 for that destination.
        String dest = fileCmd.optString(CMD_DESTINATION);
        return CMD_COMMAND_DEL.equalsIgnoreCase(fileCmd.optString(CMD_COMMAND))
            && (UniteFiles.createFile(m_pMainActivity, dest, UniteFiles.LIVE_DIR).exists() || SQLDBManager.getFilesDB_FileCRC(dest, null) != -1);
    }
    
    /**
     * Reloads the config file on every call and returns an empty string when the file, its map or
     * the key is missing. Callers therefore cannot tell an absent key from an empty value, and
     * init relies on this empty result to detect a first launch.
     */
    private static String getConfigValue(String value)
    {
        final String CONFIG_FILE = "LiveTuningDM.CFG";
        boolean bConfigExists = m_pDMConfig.loadDataFilePrivate(m_pMainActivity, CONFIG_FILE);

        if(bConfigExists)
        {
            HashMap<String, String> hmConfig = m_pDMConfig.readHash();
            if(hmConfig != null )
                {
                    // Get the current config
                    String s = hmConfig.get(value);
                    return (s == null ? "" : s);
                }
            }
        
        return "";
    }
    
    /**
     * Read-modify-write of the whole config file: it reloads the file, puts one key and saves, and
     * the next getConfigValue reloads from that saved file. A failed save is only printed; the
     * caller is not told.
     */
    private static void setConfigValue(String key, String value)
    {
        final String CONFIG_FILE = "LiveTuningDM.CFG";
        m_pDMConfig.loadDataFilePrivate(m_pMainActivity, CONFIG_FILE);
        HashMap<String, String> hConfig = m_pDMConfig.readHash();

        if (hConfig == null) {
            hConfig = new HashMap<String, String>();
            m_pDMConfig.writeHash(hConfig);
        }

        hConfig.put(key, value);

        try {
            m_pDMConfig.saveDataFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static boolean isUpdateAvailable()
    {
        return m_bUpdateAvailable;
    }
    
    /**
     * Clearing the flag makes the next executeDB_JSONUpdate return true at once without
     * downloading or installing, until a new reply sets it again.
     */
    public static void resumeAfterNLT()
    {
        m_bUpdateAvailable = false;
    }
    
    /**
     * Turns one command object into either an immediate SQL execution or a FileSpec entry, and
     * returns the bytes it adds to the download total: 0 for SQL, the size field otherwise. A
     * destination seen twice keeps only the last FileSpec in the shared Files table, whichever
     * pack listed it.
     */
    private static long addFileToDB(JSONObject fileCmd, PackSpec pack)
    {
        JSONMessagePayload cmdPayload = new JSONMessagePayload(fileCmd);

        String command = cmdPayload.getPayloadStringValue(CMD_COMMAND);

        long size = 0;
        if (CMD_COMMAND_SQL.equals(command)) 
        {
            SQLDBManager.executeSQL(cmdPayload.getPayloadStringValue(CMD_SQL_BODY));
        }
        else 
        {
            FileSpec fileSpec = new FileSpec();
            fileSpec.Command   = command;
            fileSpec.Overwrite = cmdPayload.getPayloadBooleanValue(CMD_OVERWRITE);
            fileSpec.Source    = cmdPayload.getPayloadStringValue(CMD_SOURCE);
            fileSpec.CRC       = cmdPayload.getPayloadLongValue("crc");
            // The reply gives unzip as a number; any non-zero value marks the file as an archive.
            fileSpec.Unzip     = cmdPayload.getPayloadIntValue("unzip") != 0;
            fileSpec.Size      = cmdPayload.getPayloadLongValue("size");

            Mock_FilesDB.Tables.Files.put(cmdPayload.getPayloadStringValue(CMD_DESTINATION), fileSpec);
            // The pack records only the destination; the spec itself lives in the shared Files
            // table.
            pack.Files.add(cmdPayload.getPayloadStringValue(CMD_DESTINATION));
            size = fileSpec.Size;
        }
        
        return size;
    }

    /**
     * False before any start; true once startBusyState or a finished run has set m_bStarted and no
     * run is in progress.
     */
    public static boolean isOperationDone() 
    {
        return m_bStarted && !m_bUpdating;
    }
    /**
     * Get locally stored file information.
     * Get locally stored file information which will be send to the data server
     *
     * @return app version, trigger and files information stored in a hash table
     */
    private static Hashtable<String, String> getStoredFiles(){
        // Builds the three request fields the service thread posts: json with the files recorded
        // in the database, appver from the config file, and the trigger. The last two fall back to
        // empty strings.
        Hashtable<String, String> htStoredFiles = new Hashtable<String, String>();

        // Get files and app details from the database
        String appVer  = getConfigValue(UPD_APPVER);
        String jsonFiles = SQLDBManager.generateFileStringJSON();
           
        htStoredFiles.put("json", jsonFiles);
        htStoredFiles.put(UPD_APPVER, ""+appVer);
        htStoredFiles.put("trigger", (strTrigger == null) ? "" : strTrigger);

        return htStoredFiles;
    }
    
    /**
     * Sets up paths, the config handle, the busy-screen Handler and the files database once; a
     * second call does nothing until reset has cleared m_pDMConfig after a run. Call
     * setLiveTuningInvisible first if needed, since the Handler is created only when not
     * invisible.
     */
    public static void init(Activity mainActivity,String liveDirName)
    {
        UtilLog.d("LIVETUNING","INIT");
        if (m_pDMConfig == null)
        {
            m_pMainActivity = mainActivity;
            m_pLiveDir = liveDirName;
            m_pInternalDirectory = mainActivity.getFilesDir().getPath();
            m_pDMConfig = new DataFile();
            
            // An empty result means no location was saved yet, so the bare live directory name is
            // stored; from then on, equality with m_pLiveDir marks that no location has been
            // chosen.
            m_pLiveDirectoryName  = getConfigValue(SAVE_DIR_NLT);
            
            if (m_pLiveDirectoryName.compareTo("") == 0)
            {
                m_pLiveDirectoryName = liveDirName;
                setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
            }
            
            File fDownloadDir = mainActivity.getExternalFilesDir(null);

            if (fDownloadDir != null)
                m_pExternalDirectory = fDownloadDir.getPath() + "/" + liveDirName;
                        
            // Overrides the plain files path set above; from here on, the internal location
            // includes the live directory name.
            m_pInternalDirectory = mainActivity.getFilesDir().getPath()+  "/" + liveDirName;
            
            if (!m_bLiveTuningInvisible)
                BusyStateHandler = new Handler();
            
            UtilLog.d("INTERNAL",m_pInternalDirectory);
            UtilLog.d("EXTERNAL",m_pExternalDirectory+"");
            UtilLog.d("DIRECTORY",m_pLiveDirectoryName);
            
            // Only a starting value; each parsed reply replaces it in updateDB_JSONUpdate.
            m_pTempDirectoryName = Environment.getDataDirectory().getPath()+"/temp";
            
            // The SQLDBManager calls in the rest of the class use this database, so init must come
            // before a run.
            SQLDBManager.createOrOpenDB(mainActivity, UniteFiles.PRIVATE);
        }
    }
    
    /**
     * True once a chosen location path has replaced the bare live directory name in
     * m_pLiveDirectoryName.
     */
    public boolean wasMandatoryUpdateSuccessful()
    {
        return !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir);
    }
    
    public static String getDownloadDirAbsolutePath()
    {
        // Before a location is chosen, this is the bare name passed to init, not an absolute path.
        return m_pLiveDirectoryName;
    }
    
    public static String getTempDirAbsolutePath()
    {
        return m_pTempDirectoryName;
    }
    
    public static String getLiveDirName()
    {
        return m_pLiveDir;
    }
    
    /**
     * Reads the config file on each call, so it returns the last saved value rather than the
     * in-memory field.
     */
    public static String getDownloadDirRelativePath()
    {
        return getConfigValue(SAVE_DIR_NLT);
    }
    
    /**
     * Fetches each COPY file that needs it into the temp directory, first the files outside packs,
     * then those of each pack newer than its stored version. It sums their unpacked sizes into
     * m_nTotalUnzippedSize. It returns false when bAlive is found cleared or a loose file fails to
     * download; pack files feed packSuccess instead.
     */
    private static boolean executeDB_JSONDownload()
    {
        m_nTotalUnzippedSize = 0;
        
        // Process no pack files
        PackSpec nullPackSpecDownload   = Mock_FilesDB.Tables.Packs.get("null");
        
        // Requires updateDB_JSONUpdate to have stored the "null" pack; without it this lookup is
        // null and the iterator call throws.
        Iterator<String> fileIterator = nullPackSpecDownload.Files.iterator();
        
        while (fileIterator.hasNext()) 
        {
            String filename = fileIterator.next();
            
            if (!bAlive)
                return false;
            
            FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
            
            // Resolved in the temp directory, so a file left there by an earlier run counts as
            // present and is not fetched again.
            File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.TEMP_DIR);
            
            // The path relative to the temp base when the file lies under it, otherwise just its
            // name. With base /x/temp and file /x/temp/img/a.png this gives /img/a.png, leading
            // slash included.
            String tempFile = outFile.getName();
            if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());

            if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command)) 
            {
              long dbCRC = SQLDBManager.getFilesDB_FileCRC(filename, null);
              // Fetched only when the temp copy is missing or overwrite is set, and the CRC
              // recorded in the database differs from the wanted one; a stored CRC equal to the
              // reply's skips the file even with overwrite. One failed loose file ends the
              // download step, and with it the run.
              if ((!outFile.exists() || fileSpec.Overwrite) && dbCRC != fileSpec.CRC) 
              {
                  // Retrieve the file from the server.
                  if(downloadToTemp(fileSpec.Source, tempFile, fileSpec.CRC, fileSpec.Size))
                  {
                      if (fileSpec.Unzip)
                      {
                          String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                        
                          // No unzip() is called here: this Decompress object is used only to read
                          // the archive's uncompressed size, and extraction happens in
                          // executeDB_JSONInstall.
                          Decompress d = new Decompress(tmpFilePath, outFile.getParent());
                          
                          m_nTotalUnzippedSize += d.getUncompressedTotalSize();

                      }
                      else
                          m_nTotalUnzippedSize += fileSpec.Size;

                  }
                  else
                      return false;
              }
            }
        }

          
      // Handle pack updates
      Set<String> packNamesSetDownload = Mock_FilesDB.Tables.Packs.keySet();
      // HashMap keys come in no fixed order, and the "null" key is among them, so the loose files
      // are visited again here as a pack with version 0.
      Iterator<String> packNamesDownload = packNamesSetDownload.iterator();
      
      boolean packSuccess = true;
      
      while (packNamesDownload.hasNext()) 
      {
          if (!bAlive)
              return false;
          
          String crtPackName = packNamesDownload.next();
          
          PackSpec crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
          
          PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
          // -1 when the pack is unknown locally, so any incoming version, 0 included, counts as
          // newer.
          int dbPackVersion = -1;
          if (dbPackSpec != null)
            dbPackVersion = dbPackSpec.Version;
          
          // Incoming 3 with stored 3 is skipped; incoming 3 with stored 2 is fetched.
          if (crtPackSpec.Version <= dbPackVersion) 
          {
            // Pack up to date
            UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
          }
          else
          {
                // Prepare DB update
                SQLDBManager.updatePacksTable(crtPackName, -1);
                UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);

                // Perform updates: download files
                fileIterator = crtPackSpec.Files.iterator();
                while (fileIterator.hasNext()) 
                {
                    String filename = fileIterator.next();
                    
                    UtilLog.d("pack + file", "Pack " + crtPackName +", filename = " + filename);
                    if (!bAlive)
                        return false;
                    
    
                    UtilLog.d(TAG, "Pack " + crtPackName +", filename = " + filename);
                    
                    FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
    
                    File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.TEMP_DIR);
    
                    if(CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command)) 
                    {
                        // Pack files are not checked against a stored CRC: a missing temp copy, or
                        // overwrite, is enough.
                        if (!outFile.exists() || fileSpec.Overwrite) 
                        {
                          // The compound & always evaluates downloadToTemp, so after one failure
                          // the later files are still fetched but their sizes are no longer added.
                          // packSuccess also stays false for the remaining packs.
                          packSuccess &= downloadToTemp(fileSpec.Source, filename, fileSpec.CRC, fileSpec.Size);
                          if (packSuccess) {
                              if (fileSpec.Unzip)
                              {
                                  String tempFile = outFile.getName();
                                  if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                                      tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());

                                  String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                                
                                  Decompress d = new Decompress(tmpFilePath, outFile.getParent());


                                  m_nTotalUnzippedSize += d.getUncompressedTotalSize();
                              }
                              else
                                  m_nTotalUnzippedSize += fileSpec.Size;

                          }
                        }
                        else
                            packSuccess |= true;
                    }
                }
                UtilLog.d("UNZIPPED SIZE", m_nTotalUnzippedSize+"");
                UtilLog.d(TAG, "packSuccess: " + packSuccess);
          }
      }
      
      return packSuccess; 
    }

    /**
     * Moves the downloaded files into the live directory, applies DEL commands, records CRCs and
     * pack versions, and reports install progress. With m_bNoMemory set it returns true at once
     * without touching anything, and the caller checks that flag afterwards. It returns false if
     * bAlive is cleared or a plain copy fails, and copyFromTemp has already reported that error.
     */
    private static boolean executeDB_JSONInstall()
    {
        if(m_bNoMemory)
            return true;
        
        // Process no pack files
        PackSpec nullPackSpecInstall   = Mock_FilesDB.Tables.Packs.get("null");
        
        Iterator<String> fileIterator = nullPackSpecInstall.Files.iterator();
        
        //-------------- no pack files ----------------------------------------------------------------------
        while (fileIterator.hasNext()) 
        {
            String filename = fileIterator.next();
            
            if (!bAlive)
                return false;
                
            FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
            
            // Unlike the download step, existence is checked on the live file here.
            File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_DIR);

            String tempFile = filename;
            if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());

            if (CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command)) 
            {
              long dbCRC = SQLDBManager.getFilesDB_FileCRC(filename, null);
              // Same gate as the download step, but against the live file: a live file already
              // present without overwrite, or a recorded CRC equal to the reply's, is left alone.
              if ((!outFile.exists() || fileSpec.Overwrite) && dbCRC != fileSpec.CRC) 
              {
                  if (fileSpec.Unzip)
                  {
                      
                      String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                      
                      // Extracts the temp archive into the folder of the live destination.
                      Decompress d = new Decompress(tmpFilePath, outFile.getParent());

                      
                      
                      // Reports each extracted chunk to the listener in invisible mode, or to the
                      // busy screen otherwise.
                      d.setListener(new DecompressListener() {
                        
                        @Override
                        public void onProgressChanged(byte[] buffChunk, int copiedSize,
                                long totalSize) {
                            
                            m_nCurrentSize += copiedSize;
                            
                            if (m_bLiveTuningInvisible)
                            {
                                
                                if (listener != null)
                                    listener.onProgressChange(m_nCurrentSize);
                            }
                            else
                                BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                            
                        }
                    });

                      d.unzip();
                  }
                  else if (!copyFromTemp(tempFile, outFile))
                     return false;
                  
                  // Once the content is in place, the temp file is removed or marked for deletion
                  // on exit, and the CRC is recorded; that record is what lets the next run skip
                  // the file.
                  UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity, tempFile, UniteFiles.TEMP_DIR) );
                  
                  //Performing operations
                  SQLDBManager.updateFilesTable(filename, null, fileSpec.CRC);
              }
              
            }
            else if (CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command)) 
            {
              // Delete file
              UniteFiles.deleteFileOrDeleteOnExit(outFile);
              // DEL removes both the live file and its record, with no CRC or overwrite check.
              SQLDBManager.deleteFromFilesTable(filename, null);
            }
        }
        //------------------------------------------------------------------------------------------------------------
          
        // Handle pack updates
        Set<String> packNamesSetInstall = Mock_FilesDB.Tables.Packs.keySet();
        Iterator<String> packNamesInstall = packNamesSetInstall.iterator();
        
        // Install progress starts from zero; anything counted during downloads and loose-file
        // installs is discarded here.
        m_nCurrentSize = 0;
        
        if (!m_bLiveTuningInvisible)
        {
            // The progress bar is started only when there is something to unpack, though its
            // maximum is set either way.
            if (m_nTotalUnzippedSize > 0)
                BusyStateActivity.startProgress(false);
            
            BusyStateActivity.setMaxProgress(m_nTotalUnzippedSize);
        }
        else
        {
            if (listener != null)
                listener.onStateChange(BusyStateActivity.eNLTStates.INSTALL);
            
            // Invisible mode exposes the install total through getNLTDownloadSize.
            setNLTDownloadSize(m_nTotalUnzippedSize);
            
        }
          
        //--------------- setup packs ----------------------------------------
          while (packNamesInstall.hasNext()) 
          {
              String crtPackName = packNamesInstall.next();
              
              PackSpec crtPackSpec = Mock_FilesDB.Tables.Packs.get(crtPackName);
              
              PackSpec dbPackSpec = SQLDBManager.getPacksTable_PackSpec(crtPackName);
              int dbPackVersion = -1;
              if (dbPackSpec != null)
                dbPackVersion = dbPackSpec.Version;
              
              if (crtPackSpec.Version <= dbPackVersion) 
              {
                // Pack up to date
                UtilLog.d(TAG, "Pack " + crtPackName + " is up to date.");
              }
              else
              {
                    // Prepare DB update
                    SQLDBManager.updatePacksTable(crtPackName, -1);
                    // The pack's new version is written only after all its files are handled; a
                    // return false inside the loop leaves the -1 written just above.
                    UtilLog.d(TAG, "Updating pack " + crtPackName + " to version " + crtPackSpec.Version);

                    // Perform updates: install files
                    fileIterator = crtPackSpec.Files.iterator();
                    while (fileIterator.hasNext()) 
                    {
                        String filename = fileIterator.next();
                        if (!bAlive)
                            return false;
        
                        UtilLog.d(TAG, "SUCCESS! ->Pack " + crtPackName +", filename = " + filename);

                        FileSpec fileSpec = Mock_FilesDB.Tables.Files.get(filename);
        
                        File outFile = UniteFiles.createFile(m_pMainActivity, filename, UniteFiles.LIVE_DIR);

                        String tempFile = filename;
                        if (outFile.getAbsolutePath().contains(m_pTempDirectoryName))
                            tempFile = outFile.getAbsolutePath().substring(m_pTempDirectoryName.length());

                        if(CMD_COMMAND_COPY.equalsIgnoreCase(fileSpec.Command)) 
                        {
                            if (!outFile.exists() || fileSpec.Overwrite) 
                            {
                                if (fileSpec.Unzip)
                                {
                                    
                                    String tmpFilePath = getTempDirAbsolutePath()+"/"+tempFile;
                                    
                                    Decompress d = new Decompress(tmpFilePath, outFile.getParent());

                                    
                                    
                                    d.setListener(new DecompressListener() {
                                      
                                      @Override
                                      public void onProgressChanged(byte[] buffChunk, int copiedSize,
                                              long totalSize) {
                                          
                                          m_nCurrentSize += copiedSize;
                                          
                                          if (m_bLiveTuningInvisible)
                                          {
                                              
                                              if (listener != null)
                                                  listener.onProgressChange(m_nCurrentSize);
                                          }
                                          else
                                              BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                                          
                                      }
                                  });

                                    d.unzip();
                                }
                                else
                                {
                                   // Plain files count their size field toward progress before the
                                   // copy starts.
                                   m_nCurrentSize += fileSpec.Size;
                                   
                                   if (m_bLiveTuningInvisible)
                                   {
                                       
                                       if (listener != null)
                                           listener.onProgressChange(m_nCurrentSize);
                                   }
                                   else
                                       BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                                    
                                   if (!copyFromTemp(tempFile, outFile))
                                       return false;
                                }
                                
                                UniteFiles.deleteFileOrDeleteOnExit(UniteFiles.createFile(m_pMainActivity, tempFile, UniteFiles.TEMP_DIR) );

                                // Recorded with the pack name so the files table ties the file to
                                // its pack.
                                SQLDBManager.updateFilesTable(filename, crtPackName, fileSpec.CRC);
                            }
                        }
                        else if (CMD_COMMAND_DEL.equalsIgnoreCase(fileSpec.Command)) 
                        {
                            UniteFiles.deleteFileOrDeleteOnExit(outFile);
                            SQLDBManager.deleteFromFilesTable(filename, crtPackName);
                        }
                    }

                    // Pack installed; update database
                    SQLDBManager.updatePacksTable(crtPackName, crtPackSpec.Version);
              }
          }
          //--------------------------------------------------------
          
          if(getConfigValue(SAVE_DIR_NLT).equalsIgnoreCase(m_pLiveDir))
              setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
          
          // If the config still holds the bare live directory name, the in-memory location was
          // saved just above in its place. Dropping the loose-file entry makes the next reply
          // rebuild it, while named packs stay in the map.
          Mock_FilesDB.Tables.Packs.remove("null");
          return true;
    }
    
    /**
     * Runs one update after a reply has been parsed: download, then a free-space check against the
     * unpacked size, a location choice when none was made yet, and the install. It returns true at
     * once when no update is pending, and false when a download fails or no storage fits.
     */
    private static boolean executeDB_JSONUpdate()
    {
        if (!m_bUpdateAvailable)
            return true;
        
        if (executeDB_JSONDownload())
        {
            
            // nothing downloaded now: the install still applies the deletes, the files already in temp and the pack versions
            if (m_nTotalUnzippedSize <= 0)
                return executeDB_JSONInstall();
            
            // Reached only when something was unpacked this run; with nothing new, the install
            // runs directly without a space check or location choice.
            String externalPath = "";
            long freeC = 0;
            String state = Environment.getExternalStorageState();
            if(state == null) {
                state = "unmountable";
            }
            
            UtilLog.d("SDCARD STATE", state);
            
            if (state.equalsIgnoreCase("mounted")) {
                externalPath = Environment.getExternalStorageDirectory().getPath();

                UtilLog.d("EXTERNAL STORAGE", externalPath);
                StatFs statfsC = new StatFs(externalPath);
                
                freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();
                
                UtilLog.d("EXTERNAL SIZE", freeC+"");
            }
            
            String internalPath = m_pMainActivity.getFilesDir().getPath();
            StatFs statfsM = new StatFs(internalPath);
            
            long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize(); 
            
            UtilLog.d("INTERNAL SIZE", freeM+"");
            
            // Only while no location has been chosen, i.e. the location is still the bare name.
            if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
            {
                int option = 0;
                
                // option is a bit set, 1 for room on external storage and 2 for room internally.
                // With 40 MB to unpack, 30 MB free internally and 100 MB externally it ends as 1
                // and external is used. Each test needs strictly more free bytes than required,
                // and the chosen location is saved to the config after this block.
                if (freeC > m_nTotalUnzippedSize)
                {
                    option++;
                
                    // external has enough space
                    m_pLiveDirectoryName = m_pExternalDirectory;
                }
                if (freeM > m_nTotalUnzippedSize)
                {
                    option+=2;
                
                    // internal takes precedence if both possible
                    m_pLiveDirectoryName = m_pInternalDirectory;
                }
                
                if (option == 0)
                {
                    // nowhere to download the files
                    m_bNoMemory = true;
                    return false;
                }
                
                // both options possible, ask user
                if (option == 3)
                {
                    // Both fit, so the user decides, and the service thread blocks, polling every
                    // 100 ms, until the answer arrives.
                    if (!m_bLiveTuningInvisible)
                    {
                    
                        // Reset before the prompt so an old answer cannot end the wait; 1 means
                        // internal, and any other non-zero value external.
                        BusyStateActivity.locationSet = 0;
                        BusyStateActivity.startChooseLocation(m_nTotalUnzippedSize, freeM, freeC);
                                
                        while(BusyStateActivity.locationSet == 0)
                        {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                UtilLog.d("NLT", "Exception on thread sleep");
                            }
                        }
                        // 1 is internal memory chosen
                        if(BusyStateActivity.locationSet == 1)
                            m_pLiveDirectoryName = m_pInternalDirectory;
                        else
                            m_pLiveDirectoryName = m_pExternalDirectory;
                        
                    }
                    else
                    {
                        // ask the listener for the download location
                        
                        m_nLocationSet = 0;
                        
                        // Same handshake for invisible mode through setNLTDownloadLocation; the
                        // listener is told the install state before being asked.
                        if (listener != null)
                            listener.onStateChange(BusyStateActivity.eNLTStates.INSTALL);
                        
                        if (listener != null)
                            listener.requestDownloadLocation();
                        else
                            UtilLog.d("NLT", "Error! You must have a listener if you choose invisible NLT.");
                        
                        while(m_nLocationSet == 0 )
                        {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                UtilLog.d("NLT", "Exception on thread sleep");
                            }
                        }
                        // 1 is internal memory chosen
                        if(m_nLocationSet == 1)
                            m_pLiveDirectoryName = m_pInternalDirectory;
                        else
                            m_pLiveDirectoryName = m_pExternalDirectory;
                    }
                }
                
                // save new directory info in CFG file
                setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
                
            }
            else
            {        
                // A location was chosen earlier, so only that storage is checked, with no
                // fallback: external with 20 MB free for 25 MB unpacked sets m_bNoMemory.
                if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory) && freeC <= m_nTotalUnzippedSize)
                    m_bNoMemory = true;
                
                if (m_pLiveDirectoryName.equalsIgnoreCase(m_pInternalDirectory) && freeM <= m_nTotalUnzippedSize)
                    m_bNoMemory = true;
            }
            
            if (m_bNoMemory && m_bLiveTuningInvisible && listener != null)
                listener.notifyNoMemory(m_nTotalUnzippedSize);
            
            // With m_bNoMemory set, the install returns true without doing anything, and the
            // caller reports the shortfall.
            return executeDB_JSONInstall();
        }
        return false;
    }
    
    /**
     * Reports a download or copy error through the listener and, in visible mode, shows the
     * localised message and blocks the calling thread until its button is pressed. Without a
     * listener nothing is reported or shown.
     */
    private static void liveTunerError(String error)
    {
        if (listener != null)
        {
            // The argument is true while no location has been chosen, the same expression the
            // other onFailed calls pass when they do not pass false.
            listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
            
            if (!m_bLiveTuningInvisible)
            {
                waitForLiveTuneErrorDialog = true;

                BusyStateActivity.showCustomErrorDialog( LocalizedStringManager.getLocalizedString(error),  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            waitForLiveTuneErrorDialog = false;

                            BusyStateActivity.stop();
                        }
                    });

                // Empty spin on the volatile flag; the dialog's click handler ends it.
                while(waitForLiveTuneErrorDialog) {

                }
            }
        }
    }
    
    /**
     * Downloads one file into the temp directory and returns true only when the connection reports
     * no error and the received CRC equals the expected one. Stream failures are reported through
     * liveTunerError; a connection error or CRC mismatch just returns false, and the caller's
     * failure path reports it.
     */
    private static boolean downloadToTemp(String source, String destination, long CRC, long totalSize) {
        boolean result = false;
        try {
            UtilLog.d("Dest", destination);
            OutputStream downloadStream = UniteFiles.createFileOutputStream(m_pMainActivity, destination, UniteFiles.TEMP_DIR, false);
            
            if (downloadStream == null) {
                liveTunerError("NLT_DOWNLOAD_ERROR");
                return result;
            }
    
            // Prepare the connection; downloads are not encrypted
            m_pHTTPWebConn.addUniteInitHeader();
            m_pHTTPWebConn.enableEncryption(false);
            
            m_pHTTPWebConn.downloadFile(source,downloadStream, totalSize);
            
            m_pHTTPWebConn.waitForServerResponse(-1);
            
            // -1 is the connection's no-error value, as in the service thread.
            if(m_pHTTPWebConn.getError() != -1)
                return result;
            
            long crc = m_pHTTPWebConn.getLastCrc();
            // getLastCrc is compared with the reply's crc field for this file.
            if(crc != CRC)  {
                return result;
            }
            
            result = true;
            
        } catch (FileNotFoundException e) {
            liveTunerError("NLT_DOWNLOAD_ERROR");
            return result;
        } 
        return result;
    }
    
    /** Copies the downloaded temp file to its place; false (the error reported) if it could not. */
    private static boolean copyFromTemp(String tempFile, File outFile)
    {
        InputStream in = null;
        OutputStream out = null;
        
        try
        {
            in = UniteFiles.createFileInputStream(m_pMainActivity, tempFile, UniteFiles.TEMP_DIR);
            // false truncates an existing live file instead of appending to it.
            out = new FileOutputStream(outFile, false);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; bytes move through a 1 KB
            // buffer.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            
            in.close();
            out.close();
            return true;
      }
      catch (Exception e)
      {
         try
         {
            if (in != null)
               in.close();
            if (out != null)
            {
               out.close();
               // A partly written output is removed, and the caller returns before the database
               // record would be updated.
               UniteFiles.deleteFileOrDeleteOnExit(outFile);
            }
            liveTunerError("NLT_UPDATE_ERROR");
         }
         catch (Exception e1)
         {
            liveTunerError("NLT_UPDATE_ERROR");
         }
         return false;
      }
    }
    
    /**
     * Shows the busy screen. In invisible mode it only marks the operation started; otherwise it
     * posts to the Handler from init, so init must have run, and sets up the screen with the
     * stored properties and a listener for close and cancel.
     */
    public static void startBusyState()
    {
        if (m_bLiveTuningInvisible)
        {
            m_bStarted = true;
            return;
        }
        
        BusyStateHandler.post(new Runnable() {
            @Override
            public void run() {
                BusyStateActivity.init(m_nOrientation, m_strTitle, m_strInfoText, m_strActionText, m_busyInfo);
                
                m_bStarted = true;
                
                BusyStateActivity.startBusyActivity(m_pMainActivity);
                
                BusyStateActivity.setListener(new BusyStateListener() {
                    
                    @Override
                    public void onClose() {
                        
                        // A close after cancel counts as a failed update for the listener.
                        if (BusyStateActivity.m_bCancelPressed)
                        {
                            if (listener != null)
                                listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                        }
                        
                        // stop only clears bAlive; the service thread notices at its next check.
                        stop();
                        
                        UtilLog.d("START_UPDATE", m_bStarted+" , "+m_bUpdating+"");
                        
                        // These two make isOperationDone true once the screen closes.
                        m_bStarted = true;
                        m_bUpdating = false;
                        
                        BusyStateActivity.stop();
                    }
                    
                    @Override
                    public void onCancel() {
                        // Clearing bAlive makes the download and install loops return false at
                        // their next check and ends the service loop; it is done only while the
                        // service thread is alive.
                        BusyStateActivity.cancel();
                        
                        if (m_pDMServiceThread != null && m_pDMServiceThread.isAlive())
                        {
                            bAlive = false;
                        }
                    }
                });
            }
        });
    }
    
  /**
   * Starts an update run: it stores the trigger, marks a run in progress and starts the service
   * thread if none is alive; a live idle thread picks the run up through m_bUpdating. init must
   * have run, since m_pLiveDirectoryName is read at once.
   */
  public static void getAndExecuteCommands(final String trigger)
  {
      UtilLog.d("LIVETUNING","START");
      // Recreated here when reset has nulled it after a previous run.
      if(m_pDMConfig == null)
          m_pDMConfig = new DataFile();
      
    // Once a location is saved, the screen starts on the update-check text.
    if (!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
    {
        m_strInfoText = "NLT_UPDATE_CHECK";
        
        if (!m_bLiveTuningInvisible)
            BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
    }
    
    // Set even when a run is already going; getStoredFiles reads it only when the thread builds
    // its next request.
    strTrigger = trigger;
    

   // A call during a run changes only the trigger.
   if(!m_bUpdating)
    {
       
        UtilLog.d("LIVETUNING","UPDATE");

       m_bUpdating = true;

       if(m_pDMServiceThread == null || !m_pDMServiceThread.isAlive())
       {
            m_pDMServiceThread = new Thread("LiveTuningUpdateManager-ServiceThread")
            {
                @Override
                public void run()
                {
                    // The service thread gets its own Looper before the connection is created on
                    // it, and each exit path below quits it.
                    Looper.prepare(); m_pHTTPWebConn = new WebConnection();
                    m_pHTTPWebConn.setWebConnectionListener(new WebConnectionListener() {
                        
                        @Override
                        public void onDownloadedData(WebConnection conn, byte[] buffDownloadedData, int copiedSize,
                                long totalDownloadSize) 
                        {
                            // Counts bytes across all files of the run, since m_nCurrentSize is
                            // zeroed only at install time and by reset.
                            m_nCurrentSize += copiedSize;

                            if (m_bLiveTuningInvisible)
                            {

                                if (listener != null)
                                    listener.onProgressChange(m_nCurrentSize);
                            }
                            else
                                BusyStateActivity.setCurrentProgress(m_nCurrentSize);
                            
                        }
                        
                        @Override
                        public void onError(int nStatus) {
                            // In invisible mode nothing is shown here.
                            UtilLog.d("ERROR", "NO CONNECTIVITY");
                            
                            if (!m_bLiveTuningInvisible)
                            {
                                BusyStateActivity.setErrorMessage("Download file error. Please retry.");

                                BusyStateActivity.cancel();
                            }
                        }
                    });
                      
                    long lStart = System.currentTimeMillis();

                    // Wait for initialization to complete
                    int count = 0;
                    // Polls every 3 s while core init is pending. The timeout is checked before
                    // each sleep and the counter after it, so with the default 60000 ms the
                    // counter ends the wait first, after the fourth sleep, about 12 s.
                    while(!NuCore.isInitSuccessfull() && m_bUpdating)
                    {
                        if(System.currentTimeMillis() - lStart > m_nGlobalTimeout)
                        {
                            m_bNoConnectivity = true;
                            
                            if (!m_bLiveTuningInvisible)
                                error("No connectivity!\nPlease check your settings.");
                            else
                                LiveTuningUpdateManager.stop();
                            
                            if (listener != null)
                                listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                            
                            // In visible mode the thread spins until the user confirms the error
                            // screen.
                            if (!m_bLiveTuningInvisible)
                                while(!BusyStateActivity.confirmOK) {}
                            
                            if (Looper.myLooper() != null)
                                Looper.myLooper().quit();
                            
                            return;
                        }
                        
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch(Exception e) {}
                        
                        // count++ == 3 is true on the fourth pass (0, 1, 2, 3); a cleared
                        // m_bUpdating also ends the wait as a failure.
                        if(!m_bUpdating || count++ == 3)
                        {
                            m_bNoConnectivity = true;
                            
                            if (!m_bLiveTuningInvisible)
                                error("No connectivity!\nPlease check your settings.");
                            else
                                LiveTuningUpdateManager.stop();
                            
                            if (listener != null)
                                listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                            
                            if (!m_bLiveTuningInvisible)
                                while(!BusyStateActivity.confirmOK) {}
                            
                            if (Looper.myLooper() != null)
                               Looper.myLooper().quit();
                            
                             return;
                            
                        }
                    }
                    
                    // Requests are encrypted with the game key; downloads switch encryption off,
                    // and the loop switches it back on before each request.
                    m_pHTTPWebConn.addUniteInitHeader();
                    m_pHTTPWebConn.enableEncryption(true);
                    m_pHTTPWebConn.setEncryptionKey(NuCore.getGameKey());
                      
                    // Service loop: one update per pass while m_bUpdating is set and one-second
                    // idle sleeps otherwise, until bAlive is cleared.
                    while(bAlive)
                    {
                        UtilLog.d("NLT_DEBUG", "IN THREAD!!!");
                           if(m_bUpdating) 
                           {
                               String externalPath = "";
                               String state = Environment.getExternalStorageState();
                               if(state == null) {
                                   state = "unmountable";
                               }

                               if (!m_bLiveTuningInvisible)
                                   BusyStateActivity.m_bSDCardOK = true;

                               // Storage matters only before a location is chosen or when the
                               // chosen one is external, and only while external storage is not
                               // mounted.
                               if((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) || m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory)) && !state.equalsIgnoreCase("mounted") )
                               {
                                   // Storage shared over USB or being checked: wait until it is
                                   // mounted again, then recompute the external path.
                                   if ( state.equalsIgnoreCase("shared") || state.equalsIgnoreCase("checking")) {

                                       if (m_bLiveTuningInvisible)
                                       {
                                           // let the listener show the remove-USB dialog
                                           if (listener != null)
                                               listener.launchRemoveUSBDialog();
                                           else
                                               UtilLog.d("NLT", "Error! You must have a listener if you choose invisible NLT.");
                                           
                                           // wait until the storage is mounted again
                                            while(!"mounted".equalsIgnoreCase(Environment.getExternalStorageState()))
                                            {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (Exception e) {}
                                            }
                                       }
                                       else
                                       {
                                       
                                           BusyStateActivity.m_bSDCardOK = false;

                                           BusyStateActivity.startRemoveUSBDialog();

                                           // Spins until the busy screen sets m_bSDCardOK again.
                                           while(!BusyStateActivity.m_bSDCardOK)
                                               {}
                                       }
                                        
                                       // Recomputed now that the storage is mounted; it stays
                                       // unchanged if getExternalFilesDir still returns null.
                                       File fDownloadDir = m_pMainActivity.getExternalFilesDir(null);

                                       if (fDownloadDir != null)
                                           m_pExternalDirectory = fDownloadDir.getPath() + "/" + m_pLiveDir;
                                       
                                   }
                                   else
                                   {
                                       // Any other non-mounted state with external storage chosen
                                       // leaves the files out of reach, so the run fails unless
                                       // the invisible-mode listener answers with a switch to
                                       // internal memory.
                                       if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                       {
                                           m_bNoMemory = true;

                                           if (!m_bLiveTuningInvisible)
                                               error("Insert SDCard or reinstall application");
                                           else
                                           {
                                               if (listener != null)
                                                   listener.onSDCardRemoved();
                                               else 
                                                   UtilLog.d("NLT", "Error! You must have a listener if you choose invisible NLT.");
                                               
                                               while(m_nUserChoseAnOption == 0)
                                               {
                                                   try {
                                                       Thread.sleep(100);
                                                   } catch (Exception e) {}
                                               }

                                               if(m_nUserChoseAnOption == 1)
                                               {
                                                   // user wants to download to internal memory
                                                   m_pLiveDirectoryName = m_pInternalDirectory;
                                                   setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
                                                   // continue starts the pass again with m_bUpdating
                                                   // still set; the location is no longer external, so
                                                   // the storage check passes.
                                                   continue;
                                               }
                                           }
                                           
                                           if (listener != null)
                                               listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                                            
                                           // Clearing bAlive as well ends the service thread after
                                           // this pass.
                                           m_bUpdating = false;
                                           bAlive = false;
                                            
                                           if (!m_bLiveTuningInvisible)
                                               while(!BusyStateActivity.confirmOK) {}
                                           
                                           continue;
                                       }

                                   }
                               }

                               // start getting file info from sdk
                               Hashtable<String, String> htStoredFiles = getStoredFiles();

                               // Extract fields & values from hashtable
                               String[] keys = new String[htStoredFiles.keySet().size()];
                               // keys[i] is paired with vals[i] by position, which relies on the
                               // two views of the unchanged table iterating in the same order.
                               keys = htStoredFiles.keySet().toArray(keys);
                               String[] vals = new String[htStoredFiles.values().size()];
                               vals = htStoredFiles.values().toArray(vals);

                               for(int i=0; i<keys.length; ++i)
                                   UtilLog.d("KEY_VAL " + i, keys[i] + " ; " + vals[i]);


                               // send the "stored files" info to the data management server
                               UtilLog.d("NLT ", NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)));
                               // Turned back on because downloadToTemp switches encryption off.
                               m_pHTTPWebConn.enableEncryption(true);
                               m_pHTTPWebConn.sendRequest(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning)), keys, vals);

                               // Wait for the server to get back to us, then handle incoming commands
                               m_pHTTPWebConn.waitForServerResponse();
                               // -1 means the request succeeded.
                               if (m_pHTTPWebConn.getError() == -1) 
                               {
                                   String response = m_pHTTPWebConn.getResponseBody();

                                   UtilLog.d(TAG, "receivedResponse: " + response);
                                   UtilLog.d("RESPONSE",response);
                                       
                                   // EXECUTE JSON FROM RESPONSE
                                   JSONObject data = null;
                                   try 
                                   {
                                       data = new JSONObject(response);

                                       // update database from JSON
                                       updateDB_JSONUpdate(data);
                                   } 
                                   catch (JSONException e) 
                                   {
                                       UtilLog.d(TAG, "Response parsing failed.\n");
                                       UtilLog.d(TAG, e.getStackTrace().toString());

                                       // A bad reply ends the run but not the thread, which goes
                                       // back to idling; SQL commands and appver handled before
                                       // the parse error stay applied.
                                       m_bUpdating = false;
                                       continue;
                                   }

                                   if (m_bUpdateAvailable)
                                   {
                                       if (listener != null)
                                           listener.onUpdateFound();

                                       if (!m_bLiveTuningInvisible)
                                       {
                                           // Visible mode spins until the busy screen exists, so
                                           // startBusyState must have been called.
                                           while(BusyStateActivity.getActivity() == null) {}
                                       }

                                       if (m_nTotalSize >= m_WifiThreshold)
                                       {
                                           // no action is taken for large downloads
                                       }

                                       if (!m_bLiveTuningInvisible)
                                       {
                                           // Download progress runs against the compressed total.
                                           BusyStateActivity.startProgress(true);
                                           BusyStateActivity.setMaxProgress(m_nTotalSize);
                                       }
                                       else
                                       {
                                           if (listener != null)
                                                listener.onStateChange(BusyStateActivity.eNLTStates.DOWNLOAD);
                                           
                                           setNLTDownloadSize(m_nTotalSize);
                                       }
                                   }
                                   
                                   // No storage had room for the temp files during parsing.
                                   if (m_bNoMemory)
                                   {
                                       // No location chosen yet: the run fails with an error and
                                       // ends before anything is fetched.
                                       if (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
                                       {
                                           if (!m_bLiveTuningInvisible)
                                               error("Not enough memory");
                                           if (listener != null)
                                               listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                                           
                                           if (!m_bLiveTuningInvisible)
                                               while(!BusyStateActivity.confirmOK) {}
                                           
                                           m_bUpdating = false;
                                           continue;
                                       }
                                       
                                       // Otherwise the shortfall is shown: 20 MB to fetch against
                                       // 15 MB free shows 5 MB missing.
                                       if (!m_bLiveTuningInvisible)
                                       {
                                           if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                           {
                                               String externalPath1 = Environment.getExternalStorageDirectory().getPath();

                                               StatFs statfsC = new StatFs(externalPath1);

                                               long freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize();

                                               BusyStateActivity.confirmOK = false;

                                               BusyStateActivity.incomplete(m_nTotalSize-freeC, LocalizedStringManager.getLocalizedString("NLT_SD"));

                                               while(!BusyStateActivity.confirmOK) {}
                                           }
                                           else
                                           {
                                               String internalPath = Environment.getDataDirectory().getPath();

                                               StatFs statfsM = new StatFs(internalPath);

                                               long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();

                                               BusyStateActivity.confirmOK = false;

                                               BusyStateActivity.incomplete(m_nTotalSize-freeM, LocalizedStringManager.getLocalizedString("NLT_MEM"));

                                               while(!BusyStateActivity.confirmOK) {}
                                           }
                                       }
                                       else
                                       {
                                           if (listener != null)
                                                listener.onStateChange(BusyStateActivity.eNLTStates.ERROR);
                                       }
                                       
                                       if (listener != null)
                                           listener.onFailed(false);

                                       // stop only clears bAlive, so executeDB_JSONUpdate still
                                       // runs below; when an update is pending, its download step
                                       // returns false at its first bAlive check.
                                       LiveTuningUpdateManager.stop();
                                   }
                                   
                                   if (executeDB_JSONUpdate())
                                   {
                                       // The install was skipped for lack of room, so the
                                       // shortfall is reported against the unpacked size.
                                       if(m_bNoMemory)
                                       {
                                           if (!m_bLiveTuningInvisible)
                                           {
                                               if (m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
                                               {
                                                   externalPath = Environment.getExternalStorageDirectory().getPath();

                                                   StatFs statfsC = new StatFs(externalPath);

                                                   long freeC = (long) statfsC.getAvailableBlocks() * statfsC.getBlockSize(); 

                                                   BusyStateActivity.confirmOK = false;

                                                   BusyStateActivity.incomplete(m_nTotalUnzippedSize-freeC, LocalizedStringManager.getLocalizedString("NLT_SD"));

                                                   while(!BusyStateActivity.confirmOK) {}
                                               }
                                               else
                                               {
                                                   String internalPath = Environment.getDataDirectory().getPath();

                                                   StatFs statfsM = new StatFs(internalPath);

                                                   long freeM = (long) statfsM.getAvailableBlocks() * statfsM.getBlockSize();

                                                   BusyStateActivity.confirmOK = false;

                                                   BusyStateActivity.incomplete(m_nTotalUnzippedSize-freeM, LocalizedStringManager.getLocalizedString("NLT_MEM"));

                                                   while(!BusyStateActivity.confirmOK) {}
                                               }
                                           }
                                           else
                                           {
                                               if (listener != null)
                                                   listener.onStateChange(BusyStateActivity.eNLTStates.ERROR);
                                           }
                                           
                                           if (listener != null)
                                               listener.onFailed(false);
                                       }
                                       else
                                       {
                                           // Something was unpacked: show the completion screen
                                           // and wait for confirmation, or tell the listener.
                                           if (m_nTotalUnzippedSize > 0)
                                           {
                                               if (!m_bLiveTuningInvisible)
                                               {
                                                   BusyStateActivity.confirmOK = false;

                                                   BusyStateActivity.complete();

                                                   while(!BusyStateActivity.confirmOK) {}
                                               }
                                               else
                                               {
                                                   if (listener != null)
                                                        listener.onStateChange(BusyStateActivity.eNLTStates.COMPLETE);
                                               }
                                           } 
                                           else
                                           {
                                               m_bStarted = true;
                                               m_bUpdating = false;
                                               // nothing was downloaded, so there is nothing to confirm: the busy screen closes
                                               BusyStateActivity.stop();
                                           }
                                           
                                           // Cleared so a repeated executeDB_JSONUpdate does
                                           // nothing until the next reply.
                                           m_bUpdateAvailable = false;
                                           
                                           if (listener != null)
                                                listener.onSuccess();
                                        }                                       
                                       UtilLog.d("COMPLETE", "STOP");

                                       // A run whose update step returned true ends the service
                                       // thread, and the next getAndExecuteCommands starts a new
                                       // one; the failure branch below has no stop, so the thread
                                       // stays and idles.
                                       LiveTuningUpdateManager.stop();
                                   }
                                   else
                                   {
                                       if (!m_bLiveTuningInvisible)
                                       {
                                           if (m_bNoMemory)
                                               error("Not enough memory");
                                           else
                                               error("Pack download failed.");
                                       }
                                       
                                       if (listener != null)
                                           listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));

                                       if (!m_bLiveTuningInvisible)
                                           while(!BusyStateActivity.confirmOK) {}
                                   }
                                   
                                   // Ends the run; the thread keeps looping but idles until
                                   // m_bUpdating is set again.
                                   m_bUpdating = false;
                               }
                               else
                               {
                                   // no reply from the server: report it, the run is over, and wait for the next start
                                   if (listener != null)
                                       listener.onFailed((m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir)));
                                   m_bStarted = true;
                                   m_bUpdating = false;
                               }
                           }
                           else 
                           {
                               try
                               {
                                   Thread.sleep(1000);
                               }
                               catch(InterruptedException e) {}
                           }
                       }
                    // Reached once bAlive is cleared: clears the config handle, stops the
                    // connection and re-arms bAlive for the next thread.
                    reset();

                    if (Looper.myLooper() != null)
                       Looper.myLooper().quit();

                }
           };

           // A daemon thread does not keep the JVM from exiting.
           m_pDMServiceThread.setDaemon(true);

           m_pDMServiceThread.start();
       }
    }
  }
  
  /**
   * Returns counters and handles to their start values, while m_bUpdateAvailable, m_bStarted,
   * m_bNoMemory, m_bNoConnectivity and the saved location keep theirs. With m_pDMConfig null
   * again, the next init call redoes its setup.
   */
  private static void reset()
  {
    m_pDMConfig = null;

    if (m_pHTTPWebConn != null)
       m_pHTTPWebConn.stopConnection();

    bAlive = true;
    m_bUpdating = false;
    
    m_nTotalSize = 0;
    m_nTotalUnzippedSize = 0;
    m_nCurrentSize = 0;
    m_nIcon = -1;
  }
  
  /**
   * Only clears bAlive: the loops stop at their next check, and no sleep or wait is interrupted.
   */
  public static void stop()
  {
      bAlive = false;
  }
  
  public static void setListener(LiveTuningUpdateListener listener)
  {
      LiveTuningUpdateManager.listener = listener;
  }
  
  /**
   * Stores the busy-screen text and layout and passes them to BusyStateActivity.init. The info
   * text is the download text before a location is chosen and the update-check text after. It
   * reads m_pLiveDirectoryName, so init must have run.
   */
  public static void setBusyStateProps(int orientation,
                                       String title,
                                       String actionText,
                                       boolean showNoConnectivity,
                                       BusyStateActivity.BusyStateConfigInfo busyStateConfig)
  {
      m_nOrientation = orientation;
      m_strTitle = title;
      m_strInfoText = "NLT_DOWNLOAD";
      m_strActionText = actionText;
      m_bShowNoConnectivity = showNoConnectivity;
      m_busyInfo = busyStateConfig;

      if (!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
      {
          
          m_strInfoText = "NLT_UPDATE_CHECK";
          BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
      }
      BusyStateActivity.init(orientation, title, m_strInfoText, actionText, busyStateConfig);
  }
  
  public static void setGlobalTimeout(int timeout)
  {
      m_nGlobalTimeout = timeout;
  }
  
  /**
   * Ends a run on the busy screen. A connectivity failure after a location was saved, with
   * showNoConnectivity off, closes the screen quietly and releases the confirmOK waits. The
   * message is shown and the screen cancelled when showNoConnectivity or m_bNoMemory is set or no
   * location is chosen yet; otherwise the screen just closes.
   */
  private static void error(String error)
  {
      if(m_bNoConnectivity && !m_bShowNoConnectivity && !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
      {
          stop();
          UtilLog.d("NO CONNECT", m_bStarted+" , "+m_bUpdating+"");
          m_bStarted = true;
          m_bUpdating = false;
          
          // Set directly so the thread's wait for the user's confirmation ends without a dialog.
          BusyStateActivity.confirmOK = true; 
          
          
          BusyStateActivity.stop();
      }

      if(m_bShowNoConnectivity || m_bNoMemory || m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
      {
          UtilLog.d("NO CONNECT","FIRST TIME");
          BusyStateActivity.setErrorMessage(error);
          BusyStateActivity.cancel();
      }
      else
      {
          BusyStateActivity.stop();
      }
  }
  
  public static void stopBusyState()
  {
      BusyStateActivity.stop();
  }
  
  /**
   * Must be set before init when invisible mode is wanted, since init creates the Handler only
   * when this is false, and before a run, since most branches read it.
   */
  public static void setLiveTuningInvisible(boolean invis)
  {
      m_bLiveTuningInvisible = invis;
  }
  
  public static boolean checkSDCardMounted()
  {
      String state = Environment.getExternalStorageState();
      if(state == null) {
          state = "unmountable";
      }
      
      // A null state counts as not mounted.
      return state.equalsIgnoreCase("mounted");
  }
  
  public static long getNLTDownloadSize()
  {
      return m_nNltDownloadSize;
  }
  
  private static void setNLTDownloadSize(long size)
  {
      m_nNltDownloadSize = size;
  }
  
  /**
   * Answers requestDownloadLocation: 1 selects internal memory, any other non-zero value external
   * storage, and 0 keeps the service thread waiting.
   */
  public static void setNLTDownloadLocation(int location)
  {
      m_nLocationSet = location;
  }
  
  public static boolean checkSDCardBusy()
  {
      String state = Environment.getExternalStorageState();
      
      if(state == null) {
          state = "unmountable";
      }
      
      // True while external storage is shared over USB or being checked, the states in which the
      // service thread waits for it to be mounted again.
      return ( !state.equalsIgnoreCase("mounted") && ( state.equalsIgnoreCase("shared") || state.equalsIgnoreCase("checking"))) ;
  }
  
  /**
   * Shows a message asking to end USB sharing that the back key cannot dismiss. Only the Builder
   * is kept, not the dialog that show returns, and the call must run on the UI thread.
   */
  public static void launchRemoveUSBDialog()
  {
      m_pSDCardAlert = new AlertDialog.Builder(m_pMainActivity); 
      
      m_pSDCardAlert.setCancelable(false);
      
      m_pSDCardAlert.setMessage(LocalizedStringManager.getLocalizedString("NLT_REMOVE_USB"));
      
      m_pSDCardAlert.show();
  }
  
  public static boolean didReceiveNoNetError()
  {
      return m_bNoConnectivity;
  }
  
  public static boolean didReceiveNoMemoryError()
  {
      return m_bNoMemory;
  }
  
  public static void switchToInternalMemory(boolean sw)
  {
      // true answers onSDCardRemoved with 1, which switches to internal memory and retries; false
      // gives 2, which ends the run.
      m_nUserChoseAnOption =  ( sw == true) ? 1 : 2;
  }
}
