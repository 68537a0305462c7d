/*
 * Stores three kinds of local data in an SQLite database reached through MsaSqlClient: the
 * signed-in player's profile rows in profiles, recently used profiles in usedProfiles, and one
 * device save row in gameSave. The static initializer creates the tables when the class loads, so
 * every method can assume they exist. load and loadAll turn query cursors back into profile
 * objects; the list form of save rebuilds profiles and upserts usedProfiles, and the action form
 * of save applies one targeted change. A dirty column marks rows changed locally, and
 * clearDirtyFlag resets it. SQL is built with String.format, with text passed through
 * MsaSqlClient.escapeString.
 */
package com.vellafen.msalib.profile;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.data.MsaSqlClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes care of loading profiles from the Profile SqlCache. Interacts with the Profile Manager in
 * order to load the needed profile.
 */
public class MsaProfileSqlManager implements MsaDataManager<MsaProfile> {

    /**
     * profileVersion holds a schema version number; the static initializer inserts 1 only when it
     * has to create this table.
     */
    public static final String SQL_CREATE_VERSION_TABLE = "CREATE TABLE IF NOT EXISTS profileVersion(`version` INT NOT NULL)";
    /**
     * The number is quoted, so SQLite receives text such as '1' and stores it through the INT
     * column's affinity; Locale.US keeps the digits ASCII.
     */
    public static final String SQL_UPDATE_VERSION_TABLE = "INSERT INTO profileVersion(`version`) VALUES('%d')";


    // Execute regardless (of dirty) - insert/update my profile
    public static final String SQL_INSERT_MY_PROFILE = "INSERT INTO profiles(`pid`, `email`, `name`, `temporary`, `days`, `hasAuthorizationCode`, `authorizationCode`, `lang`, `tsAchievements`, `group`, `dirty`) VALUES('%d', '%s', '%s', '%d', '%d', '%d', '%s', '%s','%d', '%d', '%d')";
    /**
     * UPDATE_NICKNAME passes RECORD_DIRTY here, so a renamed profile is picked up by a later
     * dirty-only load.
     */
    public static final String SQL_UPDATE_MY_PROFILE = "UPDATE profiles SET `name`='%s', `dirty`='%d' WHERE pid = '%d'";
    /**
     * Column positions 0 to 9 in this list, not the table's own column order, are what load reads
     * by index.
     */
    public static final String SQL_SELECT_MY_PROFILE = "SELECT `pid`, `email`, `name`, `temporary`, `days`, `hasAuthorizationCode`,`authorizationCode`, `lang`, `tsAchievements`, `group` FROM profiles";
    /**
     * Fallback used by load when the query with `group` yields a null cursor; reading index 9 then
     * fails and load substitutes UserGroupA.
     */
    public static final String SQL_SELECT_MY_PROFILE_WITHOUT_GROUP = "SELECT `pid`, `email`, `name`, `temporary`, `days`, `hasAuthorizationCode`,`authorizationCode`, `lang`, `tsAchievements` FROM profiles";
    /**
     * The dirty value is unquoted and compared as an integer; load fills it with RECORD_DIRTY.
     */
    public static final String SQL_SELECT_MY_PROFILE_IF_DIRTY = "SELECT `pid`, `email`, `name`, `temporary`, `days`, `hasAuthorizationCode`, `authorizationCode`, `lang`, `tsAchievements`, `group` FROM profiles WHERE `dirty` = %d";
    public static final String SQL_SELECT_MY_PROFILE_IF_DIRTY_WITHOUT_GROUP = "SELECT `pid`, `email`, `name`, `temporary`, `days`, `hasAuthorizationCode`, `authorizationCode`, `lang`, `tsAchievements` FROM profiles WHERE `dirty` = %d";
    /**
     * Besides the language, this sets tsAchievements to the given value; UPDATE_LANGUAGE passes 0,
     * so a language change resets the achievements timestamp.
     */
    public static final String SQL_UPDATE_LANGUAGE = "UPDATE profiles SET `lang` = '%s', `tsAchievements` = '%d' WHERE pid = '%d'";
    /**
     * Here dirty comes before group, unlike the SELECT lists, which is why reads go by the
     * SELECT's explicit column list.
     */
    public static final String SQL_CREATE_MY_PROFILE = "CREATE TABLE IF NOT EXISTS profiles(`pid` BIGINT PRIMARY KEY, `email` TEXT NOT NULL,`name` TEXT NOT NULL, `temporary` INT NOT NULL, `days` INT NOT NULL, `hasAuthorizationCode` INT NOT NULL, `authorizationCode` TEXT,`lang` TEXT NOT NULL, `tsAchievements` INT NOT NULL, `dirty` INT NOT NULL, `group` INT NOT NULL)";
    public static final String SQL_DELETE_MY_PROFILE = "DELETE FROM profiles";
    /**
     * save and deleteData drop and recreate profiles, so after either the table has exactly the
     * layout of SQL_CREATE_MY_PROFILE.
     */
    private static final String SQL_DROP_PROFILES_IF_EXISTS = "DROP TABLE IF EXISTS profiles";

    /**
     * One row per pid; baseUrl is stored on every row although it holds one shared value.
     */
    public static final String SQL_CREATE_USED_PROFILES = "CREATE TABLE IF NOT EXISTS usedProfiles(`pid` BIGINT PRIMARY KEY, `name` TEXT NOT NULL, `isBNID` INT NOT NULL,`baseUrl` TEXT NOT NULL, `avatar` TEXT NOT NULL)";
    /**
     * Only the existence of a row matters: callers test moveToFirst to choose between update and
     * insert.
     */
    public static final String SQL_FIND_USED_PROFILE = "SELECT * FROM usedProfiles WHERE `pid`='%d'";
    /**
     * The isBNID column receives the profile's account type, and loadAll compares it with
     * RegisteredBnidAccount.
     */
    public static final String SQL_INSERT_USED_PROFILE = "INSERT INTO usedProfiles(`pid`, `name`, `isBNID`, `baseUrl`, `avatar`) VALUES('%d', '%s', '%d', '%s', '%s')";
    public static final String SQL_UPDATE_USED_PROFILE = "UPDATE usedProfiles SET `name`='%s', 'isBNID'='%d', `avatar`='%s' WHERE pid = '%d'";
    /**
     * There is no WHERE clause, so every used-profile row gets the same base URL.
     */
    public static final String SQL_UPDATE_BASE_URL = "UPDATE usedProfiles SET `baseUrl`='%s'";
    /**
     * loadAll reads these by position: 0 pid, 1 name, 2 isBNID, 3 baseUrl, 4 avatar.
     */
    public static final String SQL_SELECT_USED_PROFILES = "SELECT `pid`, `name`, `isBNID`, `baseUrl`, `avatar` FROM usedProfiles";
    public static final String SQL_DELETE_USED_PROFILE = "DELETE FROM usedProfiles WHERE pid = '%d'";
    /**
     * Used for UPDATE_DATA_TIMESTAMP and changes only the row whose pid matches.
     */
    public static final String SQL_UPDATE_TIMESTAMP_ACHIEVEMENTS = "UPDATE profiles SET `tsAchievements`='%d' WHERE pid = '%d'";

    /**
     * gameSave has no key; the code keeps it to at most one row by inserting only after a select
     * finds none.
     */
    public static final String SQL_CREATE_SAVE_GAME_DATA= "CREATE TABLE IF NOT EXISTS gameSave(`pid_not_registered` INT NOT NULL, `save` TEXT NOT NULL, `dirty` INT NOT NULL)";
    public static final String SQL_INSERT_SAVE_GAME_DATA = "INSERT INTO gameSave(`pid_not_registered`, `save`, `dirty`) VALUES('%d', '%s', '%d')";
    public static final String SQL_SELECT_SAVE_GAME_DATA = "SELECT `pid_not_registered`, `save`, `dirty` FROM gameSave";
    public static final String SQL_DELETE_ALL_SAVE_GAME_DATA = "DELETE FROM gameSave";
    /**
     * No WHERE clause: the not-registered player id is written to every gameSave row.
     */
    public static final String SQL_UPDATE_SAVE_GAME_DATA_PID = "UPDATE gameSave SET `pid_not_registered` = '%d'";
    /**
     * Also unfiltered; writes the save text and dirty value to all rows, which with a single row
     * means that row.
     */
    public static final String SQL_UPDATE_SAVE_GAME_DATA_SAVE = "UPDATE gameSave SET `save` = '%s', `dirty` = '%d'";

    /**
     * DEVICE_SAVE_SYNCHRONIZED fills this with RECORD_DIRTY and only tests whether any row
     * matches.
     */
    public static final String SQL_SELECT_DIRTY_SAVE_GAME_DATA = "SELECT `pid_not_registered`, `save`, `dirty` FROM gameSave WHERE `dirty` = '%d'";

    /**
     * Used for DEVICE_SAVE_CLEAR_DIRTY_FLAG with RECORD_NOT_DIRTY.
     */
    public static final String SQL_CLEAR_DIRTY_FLAG_SAVE = "UPDATE gameSave SET `dirty` = '%d'";

    /**
     * Applies to all profile rows at once; clearDirtyFlag supplies RECORD_NOT_DIRTY.
     */
    public static final String SQL_CLEAR_DIRTY_FLAG = "UPDATE profiles SET `dirty`=%d";

    /**
     * Executes all the SQL necessary to properly init the database etc.
     */
    static {
        // Whether the setup runs against a recreated MsaSqlClient; it stays false unless the catch
        // below switches it.
        boolean recreateClient = false;
        // The version check must run before the create statements, because a missing
        // profileVersion is what marks an older database.
        try {
            // make sure that the table is updated
            if (!MsaSqlClient.getInstance(recreateClient).tableExists("profileVersion")) {
                // if the version table didn't exist and the gameSave table does, it's a pre-update version.
                if (MsaSqlClient.getInstance(recreateClient).tableExists("gameSave")) {
                    // A gameSave table without profileVersion is taken as the older layout, and
                    // its rows are removed before the version is recorded.
                    MsaSqlClient.executeSqlStatement("DELETE FROM gameSave", recreateClient);
                }
                MsaSqlClient.executeSqlStatement(SQL_CREATE_VERSION_TABLE, recreateClient);
                // Formats to an insert of version 1, recorded once, together with creating the
                // table.
                MsaSqlClient.executeSqlStatement(String.format(Locale.US, SQL_UPDATE_VERSION_TABLE, 1), recreateClient);
            }

            // Create the My Profile table inside the DB file if it doesn't exist yet
            MsaSqlClient.executeSqlStatement(SQL_CREATE_MY_PROFILE, recreateClient);

            // Create the Used Profile table inside the DB file if it doesn't exist yet
            MsaSqlClient.executeSqlStatement(SQL_CREATE_USED_PROFILES, recreateClient);

            // All three creates use IF NOT EXISTS, so running them on every class load leaves
            // existing data untouched.
            MsaSqlClient.executeSqlStatement(SQL_CREATE_SAVE_GAME_DATA, recreateClient);
        } catch (android.database.sqlite.SQLiteException e) {
            // The SQLite error is only printed; statements after the failing one are skipped and
            // the class still loads.
            e.printStackTrace();
        } catch (NullPointerException e) {
            recreateClient = true; // ok try it with a recreated client
            // Reached only when the first client threw a NullPointerException; the same setup is
            // repeated against a recreated client. Any exception thrown here is not caught and
            // escapes the static initializer.
            if (!MsaSqlClient.getInstance(recreateClient).tableExists("profileVersion")) {
                // if the version table didn't exist and the gameSave table does, it's a pre-update version.
                if (MsaSqlClient.getInstance(recreateClient).tableExists("gameSave")) {
                    MsaSqlClient.executeSqlStatement("DELETE FROM gameSave", recreateClient);
                }
                MsaSqlClient.executeSqlStatement(SQL_CREATE_VERSION_TABLE, recreateClient);
                MsaSqlClient.executeSqlStatement(String.format(Locale.US, SQL_UPDATE_VERSION_TABLE, 1), recreateClient);
            }

            // Create the My Profile table inside the DB file if it doesn't exist yet
            MsaSqlClient.executeSqlStatement(SQL_CREATE_MY_PROFILE, recreateClient);

            // Create the Used Profile table inside the DB file if it doesn't exist yet
            MsaSqlClient.executeSqlStatement(SQL_CREATE_USED_PROFILES, recreateClient);

            MsaSqlClient.executeSqlStatement(SQL_CREATE_SAVE_GAME_DATA, recreateClient);
        }
    }

    @Override
    public List<MsaProfile> loadAll(Object tag) {
        // Collects only rows with a positive pid; the list may end up empty even when the table
        // has rows.
        List<MsaProfile> usedProfileList = new ArrayList<>();
        Cursor c = MsaSqlClient.execSql(SQL_SELECT_USED_PROFILES);
        // A null cursor from execSql is passed on to the caller as null.
        if (c == null) {
            return null;
        }
        // An empty usedProfiles table also yields null rather than an empty list, so callers must
        // check for null.
        if (c.moveToFirst()) {
            do {
                long pid = c.getLong(0);
                String name = c.getString(1);
                // The stored int equals the account type written by save; only
                // RegisteredBnidAccount counts as BNID.
                boolean isBNID = c.getInt(2) == MsaMyProfile.RegisteredBnidAccount;
                String avatar = c.getString(4);
                // The manager takes the base URL from the first row read only while its own value
                // is empty; later rows cannot change it.
                if (MsaProfileManager.getInstance().getBaseUrlAvatars().length() == 0) {
                    MsaProfileManager.getInstance().setBaseUrlAvatars(c.getString(3));
                }
                // Rows with pid 0 or below are skipped; for example, rows with pids 0 and 7 give a
                // one-element list.
                if (pid > 0) {
                    MsaProfile usedProfile = new MsaProfile(pid, name);
                    usedProfile.setAvatar(avatar);
                    usedProfile.setBNID(isBNID);
                    usedProfileList.add(usedProfile);
                }
                // Moving then testing isAfterLast stops the loop after the last row, including for
                // a single row.
                c.moveToNext();
            } while (!c.isAfterLast());
            c.close();
        } else {
            c.close();
            return null;
        }
        return usedProfileList;
    }

    @Override
    public List<MsaProfile> getRecentlyUpdatedItems() {
        // No recently updated items are tracked here; callers always get null.
        return null;
    }

    @Override
    public void initApiCalls() {
        // Calling this on the SQL manager always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves profiles from the DB and sets them inside the MyProfile class.
     * @param tag is unused.
     * @param pid is unused.
     * @param dirty true if we need to load only dirty profiles
     * @return List<MsaProfile> containing the loaded profiles.
     */
    @Override
    public List<MsaProfile> load(Object tag, long pid, boolean dirty) {
        List<MsaProfile> myProfileList = new ArrayList<>();
        // Stays 0 when gameSave has no row, and every loaded profile then carries 0.
        int notRegisteredPid = 0;

        // not registered profile
        Cursor cSave = MsaSqlClient.execSql(SQL_SELECT_SAVE_GAME_DATA);
        // Only the first gameSave row is read, matching the single row the save paths maintain.
        if (cSave.moveToFirst()) {
            notRegisteredPid = cSave.getInt(0);
            // The device save text is set through a static call, so it is shared state rather than
            // per profile.
            MsaMyProfile.setDeviceSaveData(cSave.getString(1));
            if (cSave.getInt(2) == RECORD_NOT_DIRTY) {
                // not dirty not registered profile
            } else {
                // dirty not registered profile
            }
        }
        cSave.close();

        Cursor c;

        // With dirty true only rows whose dirty column equals RECORD_DIRTY are read, for example
        // after a nickname change.
        if (dirty) {
            // only dirty profiles
            String sqlStatement = String.format(Locale.US, SQL_SELECT_MY_PROFILE_IF_DIRTY, RECORD_DIRTY);
            c = MsaSqlClient.execSql(sqlStatement);
            if (c == null) {
                // Retry without `group`; reading column 9 from such a cursor lands in the
                // IllegalStateException handler below.
                c = MsaSqlClient.execSql(String.format(Locale.US, SQL_SELECT_MY_PROFILE_IF_DIRTY_WITHOUT_GROUP, RECORD_DIRTY));
            }
            if (c == null) {
                // Both queries failed; null tells the caller nothing could be read.
                return null;
            }
        } else {
            // all profiles
            c = MsaSqlClient.execSql(SQL_SELECT_MY_PROFILE);
            if (c == null) {
                c = MsaSqlClient.execSql(SQL_SELECT_MY_PROFILE_WITHOUT_GROUP);
            }
            if (c == null) {
                return null;
            }
        }

        // No matching rows returns null, not an empty list, the same as loadAll.
        if (c.moveToFirst()) {
            do {
                long identifier;
                String email;
                String name;
                int accountType;
                int days;
                boolean hasAuthorizationCode;
                String authorizationCode;
                String userLanguage;
                long tsAchievements;
                int group;

                // Indices follow the SELECT's column list: 0 pid, 1 email, 2 name, 3 temporary as
                // account type, 4 days, and so on.
                identifier = c.getLong(0);
                email = c.getString(1);
                name = c.getString(2);
                accountType = c.getInt(3);
                days = c.getInt(4);
                // Any nonzero value counts as true; save writes 1 or 0.
                hasAuthorizationCode = c.getInt(5) != 0;
                authorizationCode = c.getString(6);
                userLanguage = c.getString(7);
                tsAchievements = c.getLong(8);
                // Only the fallback query lacks index 9; for it the group defaults to UserGroupA.
                try {
                    group = c.getInt(9);
                } catch (IllegalStateException exception) {
                    group = MsaMyProfile.UserGroupA;
                }

                MsaMyProfile myProfile = new MsaMyProfile(email, identifier, name, userLanguage, tsAchievements, accountType, days, hasAuthorizationCode, authorizationCode, group);
                // The not-registered player id from gameSave is copied onto each profile in the
                // list.
                myProfile.setNotRegisteredPlayerId(notRegisteredPid);
                myProfileList.add(myProfile);
                c.moveToNext();
            } while (!c.isAfterLast());
            c.close();
        } else {
            c.close();
            return null;
        }

        return myProfileList;
    }

    @Override
    public void addToSavingQueue(List<MsaProfile> itemList) {

    }

    @Override
    public List<MsaProfile> loadFromAggregateResponse(String aggregateResponse, Object tag) {
        // Parsing aggregate responses is not supported by this SQL-backed manager and always
        // throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Saves a list of MsaProfile inside the DB file.
     * @param objectsToSave The list of objects to save.
     * @return 1 if all objects saved correctly.
     */
    @Override
    public int save(List<MsaProfile> objectsToSave) {
        // nothing to save, get back with result == 1
        if (objectsToSave == null || objectsToSave.size() == 0) {
            // Null or empty input returns RESULT_OK without opening a transaction, so the existing
            // profiles table is kept.
            return RESULT_OK;
        }

        // The transaction is marked successful only when the loop completes; any early return
        // skips that step, while finally always ends the transaction.
        MsaSqlClient.beginTransaction();
        Cursor c;
        String sqlStatement;
        try {
            // Dropping and recreating means the profiles table afterwards holds only the given
            // list, in the current column layout.
            MsaSqlClient.executeSqlStatement(SQL_DROP_PROFILES_IF_EXISTS, false);
            MsaSqlClient.executeSqlStatement(SQL_CREATE_MY_PROFILE, false);
            for (MsaProfile msaProfile : objectsToSave) {
                // Each element must be an MsaMyProfile; any other type throws ClassCastException,
                // which is not caught here and leaves after the finally block runs.
                final MsaMyProfile msaMyProfile = (MsaMyProfile) msaProfile;

                // dirty is false, because we just downloaded the information from the service
                c = null;
                try {
                    // Rows are written as not dirty; text goes through escapeString, and escape()
                    // first converts non-string or null values with String.valueOf.
                    sqlStatement = String.format(Locale.US,
                            SQL_INSERT_MY_PROFILE,
                            msaMyProfile.getIdentifier(),
                            MsaSqlClient.escapeString(msaMyProfile.getEmail()),
                            MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                            msaMyProfile.getAccountType(),
                            msaMyProfile.getDaysRemaining(),
                            msaMyProfile.getHasAuthorizationCode() ? 1 : 0,
                            escape(msaMyProfile.getAuthorizationCode()),
                            escape(msaMyProfile.getLanguage()),
                            msaMyProfile.getTimeStampAchievements(),
                            msaMyProfile.getGroup(),
                            RECORD_NOT_DIRTY);
                    c = MsaSqlClient.execSql(sqlStatement);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // c stays null when formatting or executing threw, so it is closed only when a
                // cursor came back.
                if (c != null) {
                    c.moveToFirst();
                    c.close();
                }

                // insert used profile
                if (msaMyProfile.getIdentifier() != 0) {
                    sqlStatement = String.format(Locale.US, SQL_FIND_USED_PROFILE, msaMyProfile.getIdentifier());
                    c = MsaSqlClient.execSql(sqlStatement);
                    // Returning inside the transaction skips setTransactionSuccessfull, so the
                    // remaining profiles are not processed.
                    if (c == null) {
                        return RESULT_ERROR;
                    }

                    // An existing row is updated; its baseUrl is kept because the update does not
                    // set that column.
                    if (c.moveToFirst()) {
                        c.close();
                        sqlStatement = String.format(Locale.US, SQL_UPDATE_USED_PROFILE,
                                MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                                msaMyProfile.getAccountType(),
                                escape(msaMyProfile.getAvatar()),
                                msaMyProfile.getIdentifier());
                        c = MsaSqlClient.execSql(sqlStatement);
                        if (c == null) {
                            return RESULT_ERROR;
                        }
                        c.moveToFirst();
                    } else {
                        if (msaMyProfile.getIdentifier() != 0) {
                            c.close();
                            // A new row takes the manager's current base URL along with the
                            // profile's name, account type and avatar.
                            sqlStatement = String.format(Locale.US, SQL_INSERT_USED_PROFILE,
                                    msaMyProfile.getIdentifier(),
                                    MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                                    msaMyProfile.getAccountType(),
                                    escape(MsaProfileManager.getInstance().getBaseUrlAvatars()),
                                    escape(msaMyProfile.getAvatar()));
                            c = MsaSqlClient.execSql(sqlStatement);
                            if (c == null) {
                                return RESULT_ERROR;
                            }
                            c.moveToFirst();
                        }
                    }
                    // Closes the cursor last assigned, either from the find query or from the
                    // insert or update.
                    c.close();
                }
            }

            // Reached only if no early return or SQLException occurred during the loop.
            MsaSqlClient.setTransactionSuccessfull();
        } catch (SQLException e) {
            // The exception message is logged only in debug mode, and the caller gets
            // RESULT_ERROR.
            if (MsaLib.getDebugMode()) {
                Log.i("msalib", e.getMessage());
            }
            return RESULT_ERROR;
        } finally {
            MsaSqlClient.endTransaction();
        }

        return RESULT_OK;
    }

    /**
     * Saves a MsaProfile inside the DB file, depending on the type of action passed in.
     * @param objectToSave The MsaProfile to save.
     * @param action The type of action which involves saving to the DB.
     * @return 1 if saving was successful.
     */
    @Override
    public int save(Object objectToSave, long action) {
        // The action determines which profile fields are read; any object that is not an
        // MsaMyProfile throws ClassCastException here.
        MsaMyProfile msaMyProfile = (MsaMyProfile) objectToSave;
        String sqlStatement = null;
        // Stays RESULT_OK unless an SQLException is caught; the other error paths return directly.
        int result = RESULT_OK;
        Cursor c;

        try {
            // The action is narrowed to int for the switch; each case either sets sqlStatement for
            // the shared execution below or returns.
            switch ((int)action) {
                case UPDATE_LANGUAGE:
                    sqlStatement = String.format(Locale.US, SQL_UPDATE_LANGUAGE,
                            escape(msaMyProfile.getLanguage()), 0, msaMyProfile.getIdentifier());
                    break;

                case UPDATE_DATA_TIMESTAMP: // achievements timestamp
                    sqlStatement = String.format(Locale.US, SQL_UPDATE_TIMESTAMP_ACHIEVEMENTS,
                            msaMyProfile.getTimeStampAchievements(), msaMyProfile.getIdentifier());
                    break;

                case UPDATE_NICKNAME: // my profile nickname
                    sqlStatement = String.format(Locale.US, SQL_UPDATE_MY_PROFILE,
                            MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                            RECORD_DIRTY,
                            msaMyProfile.getIdentifier());
                    break;

                case UPDATE_USED_PROFILE:
                    // The manager is updated before the database row, and that step runs even if
                    // the queries below fail.
                    MsaProfileManager.getInstance().updateUsedProfile();

                    // Same find-then-update-or-insert sequence as in the list save, here without a
                    // surrounding transaction.
                    sqlStatement = String.format(Locale.US, SQL_FIND_USED_PROFILE, msaMyProfile.getIdentifier());
                    c = MsaSqlClient.execSql(sqlStatement);
                    if (c == null) {
                        return RESULT_ERROR;
                    }

                    if (c.moveToFirst()) {
                        c.close();
                        sqlStatement = String.format(Locale.US, SQL_UPDATE_USED_PROFILE,
                                MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                                msaMyProfile.getAccountType(),
                                escape(msaMyProfile.getAvatar()),
                                msaMyProfile.getIdentifier());
                        c = MsaSqlClient.execSql(sqlStatement);
                        if (c == null) {
                            return RESULT_ERROR;
                        }
                        c.moveToFirst();
                    } else {
                        if (msaMyProfile.getIdentifier() != 0) {
                            c.close();
                            sqlStatement = String.format(Locale.US, SQL_INSERT_USED_PROFILE,
                                    msaMyProfile.getIdentifier(),
                                    MsaSqlClient.escapeString(msaMyProfile.getNickname()),
                                    msaMyProfile.getAccountType(),
                                    escape(MsaProfileManager.getInstance().getBaseUrlAvatars()),
                                    escape(msaMyProfile.getAvatar()));
                            c = MsaSqlClient.execSql(sqlStatement);
                            if (c == null) {
                                return RESULT_ERROR;
                            }
                        }
                    }
                    c.close();
                    // already executed, nothing left to run below
                    sqlStatement = null;
                    break;

                case REMOVE_LOCAL_PLAYER: // delete used profile
                    // Deletes only the row for this profile's identifier; an absent row still
                    // gives RESULT_OK.
                    sqlStatement = String.format(Locale.US, SQL_DELETE_USED_PROFILE, msaMyProfile.getIdentifier());
                    break;

                case UPDATE_BASE_URL:
                    // Applies the manager's base URL to every used-profile row.
                    sqlStatement = String.format(SQL_UPDATE_BASE_URL, escape(MsaProfileManager.getInstance().getBaseUrlAvatars()));
                    break;

                case SAVE_NOT_REGISTERED_PLAYER_ID:
                    // Keeps gameSave at one row: insert when empty, otherwise update the pid, for
                    // example an empty table with pid 42 gives a row of 42, empty save text, not
                    // dirty.
                    Cursor cSelect = MsaSqlClient.execSql(SQL_SELECT_SAVE_GAME_DATA);
                    if (!cSelect.moveToFirst()) {
                        // create empty row if not existing
                        sqlStatement = String.format(Locale.US, SQL_INSERT_SAVE_GAME_DATA, msaMyProfile.getNotRegisteredPlayerId(), "", RECORD_NOT_DIRTY);
                    } else {
                        sqlStatement = String.format(Locale.US, SQL_UPDATE_SAVE_GAME_DATA_PID, msaMyProfile.getNotRegisteredPlayerId());
                    }
                    cSelect.close();
                    break;

                case SEND_GAME_SAVE_PER_DEVICE: // add not registered device
                    // An empty row is inserted first, when needed, so the unfiltered update that
                    // follows has a row to change.
                    cSelect = MsaSqlClient.execSql(SQL_SELECT_SAVE_GAME_DATA);
                    if (!cSelect.moveToFirst()) {
                        // create empty row if not existing
                        c = MsaSqlClient.execSql(String.format(Locale.US, SQL_INSERT_SAVE_GAME_DATA, msaMyProfile.getNotRegisteredPlayerId(), "", RECORD_NOT_DIRTY));
                        c.close();
                    }
                    cSelect.close();
                    // save saveData and set dirty to true
                    sqlStatement = String.format(Locale.US, SQL_UPDATE_SAVE_GAME_DATA_SAVE, escape(MsaMyProfile.getDeviceSaveData()), RECORD_DIRTY);
                    break;

                case DEVICE_SAVE_CREATED: // check not registered device
                    // Acts as a query: RESULT_OK means a gameSave row exists, and no SQL runs
                    // after the switch.
                    cSelect = MsaSqlClient.execSql(SQL_SELECT_SAVE_GAME_DATA);
                    if (!cSelect.moveToFirst()) {
                        cSelect.close();
                        return RESULT_ERROR;
                    }
                    cSelect.close();
                    return RESULT_OK;

                case DEVICE_SAVE_SYNCHRONIZED: // check dirty not registered device
                    // RESULT_OK means at least one gameSave row is still dirty, RESULT_ERROR that
                    // none is.
                    cSelect = MsaSqlClient.execSql(String.format(Locale.US, SQL_SELECT_DIRTY_SAVE_GAME_DATA, RECORD_DIRTY));
                    if (!cSelect.moveToFirst()) {
                        cSelect.close();
                        return RESULT_ERROR;
                    }
                    cSelect.close();
                    return RESULT_OK;

                case DEVICE_SAVE_CLEAR_DIRTY_FLAG: // clear dirty flag of the save data
                    sqlStatement = String.format(Locale.US, SQL_CLEAR_DIRTY_FLAG_SAVE, RECORD_NOT_DIRTY);
                    break;

                // An unknown action sets no statement, so nothing runs and RESULT_OK is returned.
                default: break;

            }
            // Shared execution for every case that left a statement; a null cursor becomes
            // RESULT_ERROR.
            if (sqlStatement != null) {
                c = MsaSqlClient.execSql(sqlStatement);
                if (c == null) {
                    return RESULT_ERROR;
                }
                c.moveToFirst();
                c.close();
            }
        } catch (SQLException e) {
            // An SQLException from any case ends here and becomes RESULT_ERROR instead of
            // propagating.
            e.printStackTrace();
            result = RESULT_ERROR;
        }

        return result;
    }

    @Override
    public void clearDirtyFlag(Object tag) {
        Cursor c;
        // The tag is ignored; all profile rows become not dirty in one statement.
        String sqlString = String.format(Locale.US, SQL_CLEAR_DIRTY_FLAG, RECORD_NOT_DIRTY);

        c = MsaSqlClient.execSql(sqlString);
        // A null cursor is ignored, so failure is silent to the caller.
        if (c != null) {
            c.moveToFirst();
            c.close();
        }
    }

    @Override
    public void deleteData() {
        // Dropping and recreating leaves profiles empty in the current layout; usedProfiles and
        // gameSave are untouched.
        Cursor c = MsaSqlClient.execSql(SQL_DROP_PROFILES_IF_EXISTS);
        c.moveToFirst();
        c.close();

        c = MsaSqlClient.execSql(SQL_CREATE_MY_PROFILE);
        c.moveToFirst();
        c.close();
    }

    /**
     * String.valueOf accepts any value, so numbers become decimal text and null becomes the text
     * null before escaping.
     */
    private static String escape(Object value) {
        return MsaSqlClient.escapeString(String.valueOf(value));
    }
}
