/*
 * Stores tournament records in a local SQLite table named tournaments and reads them back as
 * MsaTournament objects. It fills SQL templates with String.format and runs them through
 * MsaSqlClient. A class-load block creates the table if it is missing. The list save either
 * rebuilds the table from named tournaments or patches the per-player columns of existing rows by
 * id. Single-field saves mark rows dirty, load can return only dirty rows, and clearDirtyFlag
 * resets the flag on every row.
 */
package com.vellafen.msalib.tournaments;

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
 * Keeps no state of its own beyond the SQL constants; every read and write goes to the database
 * through MsaSqlClient, and RECORD_DIRTY, RESULT_OK and the update actions are used unqualified.
 */
public class MsaTournamentsSqlManager implements MsaDataManager<MsaTournament> {

    // Create table.
    public static final String SQL_CREATE_TOURNAMENTS_IF_NOT_EXISTS =
            "CREATE TABLE IF NOT EXISTS tournaments" +
            "(`id` INT PRIMARY KEY, " +
            "`lm_id` TEXT NOT NULL, " +
            "`name` TEXT NOT NULL, " +
            "`description` TEXT NOT NULL, " +
            "`nlt_trigger` TEXT NOT NULL, " +
            "`custom` TEXT NOT NULL, " +
            "`image` TEXT NOT NULL, " +
            "`start_date` TEXT NOT NULL, " +
            "`end_date` TEXT NOT NULL," +
            "`max_free_plays` INT NOT NULL, " +
            "`remaining_time` INT NOT NULL, " +
            "`free_plays` INT NOT NULL, " +
            "`free_plays_consumed`  INT NOT NULL, " +
            "`games_played` INT NOT NULL, " +
            "`games_played_addition` INT NOT NULL, " +
            "`sec_until_update` INT NOT NULL, " +
            "`score` INT NOT NULL, " +
            "`rank` INT NOT NULL, " +
            "dirty INT NOT NULL," +
            "`timestamp` INT NOT NULL)";

    /**
     * Same schema as above but without IF NOT EXISTS, so it fails if the table is present; save
     * runs it right after dropping the table.
     */
    public static final String SQL_CREATE_TOURNAMENTS =
            "CREATE TABLE tournaments" +
            "(`id` INT PRIMARY KEY, " +
            "`lm_id` TEXT NOT NULL, " +
            "`name` TEXT NOT NULL, " +
            "`description` TEXT NOT NULL, " +
            "`nlt_trigger` TEXT NOT NULL, " +
            "`custom` TEXT NOT NULL, " +
            "`image` TEXT NOT NULL, " +
            "`start_date` TEXT NOT NULL, " +
            "`end_date` TEXT NOT NULL," +
            "`max_free_plays` INT NOT NULL, " +
            "`remaining_time` INT NOT NULL, " +
            "`free_plays` INT NOT NULL, " +
            "`free_plays_consumed`  INT NOT NULL, " +
            "`games_played` INT NOT NULL, " +
            "`games_played_addition` INT NOT NULL, " +
            "`sec_until_update` INT NOT NULL, " +
            "`score` INT NOT NULL, " +
            "`rank` INT NOT NULL, " +
            "dirty INT NOT NULL," +
            "`timestamp` INT NOT NULL)";

    // Delete/drop table.
    public static final String SQL_DELETE_TOURNAMENTS =
            "DELETE FROM tournaments";

    /**
     * Paired with SQL_CREATE_TOURNAMENTS in save to rebuild the table, which discards every stored
     * row along with the schema.
     */
    public static final String SQL_DROP_TOURNAMENTS_IF_EXISTS =
            "DROP TABLE IF EXISTS tournaments";

    // Insert.
    public static final String SQL_INSERT_TOURNAMENTS =
            "INSERT INTO tournaments(`id`, `lm_id`, `name`, `description`, `nlt_trigger`, `custom`, `image`, `start_date`, `end_date`, `max_free_plays`, `remaining_time`, " +
            "`free_plays`, `free_plays_consumed`, `games_played`, `games_played_addition`, `sec_until_update`, `score`, `rank`, `dirty`, `timestamp`) " +
            "VALUES(\"%d\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%d\",\"%d\", \"%d\", \"%d\", \"%d\", \"%d\", \"%d\", \"%d\", \"%d\", \"%d\", \"%d\")";

    // Update.
    public static final String SQL_UPDATE_EXISTING_TOURNAMENT =
            "UPDATE tournaments SET `max_free_plays`=%d, `remaining_time`=%d, `free_plays`=%d, `games_played`=%d,`games_played_addition`='%d', `sec_until_update`=%d, `score`=%d, `rank`=%d " +
            "WHERE (id = %d)";

    /**
     * Takes the seconds value and then the tournament id, and leaves the dirty flag as it was.
     */
    public static final String SQL_UPDATE_SECONDS_UNTIL_FREEGAMES_UPDATE = "UPDATE tournaments SET `sec_until_update` = %d WHERE (id = %d)";

    /**
     * Argument order is free plays, free plays consumed, dirty value, id; save(Object, long)
     * passes RECORD_DIRTY so the row is returned by a dirty load.
     */
    public static final String SQL_UPDATE_TOURNAMENT_FREE_PLAYS =
            "UPDATE tournaments SET `free_plays`=%d, `free_plays_consumed`=%d, `dirty`=%d " +
            "WHERE (id = %d)";

    /**
     * Argument order is games played, games played addition, dirty value, id; like the free plays
     * update, it marks the row dirty.
     */
    public static final String SQL_UPDATE_TOURNAMENT_GAMES_PLAYED =
            "UPDATE tournaments SET `games_played`=%d, `games_played_addition`=%d, `dirty`=%d " +
            "WHERE (id = %d)";

    /**
     * Has no WHERE clause, so one run resets dirty, free plays, consumption, games, addition,
     * score and rank on every tournament row; it takes the dirty value followed by six numbers.
     */
    public static final String SQL_CLEAR_TOURNAMENT_PLAYER_DATA =
            "UPDATE tournaments SET `dirty`='%d', `free_plays`='%d', `free_plays_consumed`='%d', `games_played`='%d', `games_played_addition`='%d', `score`='%d', `rank`='%d'";

    /**
     * Also unfiltered: clearDirtyFlag(true) uses it to reset the flag and set the consumed and
     * addition counters to 0 on all rows.
     */
    public static final String SQL_CLEAR_DIRTY_FLAG_AND_ADDITION =
            "UPDATE tournaments SET `dirty`=%d, `free_plays_consumed`=%d, `games_played_addition`='%d'";

    /**
     * Unfiltered; clearDirtyFlag(false) uses it to reset only the flag on all rows.
     */
    public static final String SQL_CLEAR_DIRTY_FLAG =
            "UPDATE tournaments SET `dirty`=%d";

    // Select.
    public static final String SQL_SELECT_TOURNAMENTS =
            "SELECT `id`, `lm_id`, `name`, `description`, `nlt_trigger`, `custom`, `image`, `start_date`, `end_date`, `max_free_plays`,`remaining_time`, " +
            "`free_plays`, `free_plays_consumed`, `games_played`, `games_played_addition`, `sec_until_update`, `score`, `rank`, `timestamp` " +
            "FROM tournaments";

    /**
     * Lists 18 columns and leaves out timestamp, so indices 0 to 17 line up with the full select
     * but index 18 does not exist in this result.
     */
    public static final String SQL_SELECT_TOURNAMENTS_DIRTY =
            "SELECT `id`, `lm_id`, `name`, `description`, `nlt_trigger`, `custom`, `image`, `start_date`, `end_date`, `max_free_plays`, " +
            "`remaining_time`, `free_plays`, `free_plays_consumed`,`games_played`, `games_played_addition`, `sec_until_update`, `score`, `rank` " +
            "FROM tournaments WHERE `dirty` = %d";

    static {
        // Runs once when the class is loaded, so the table exists before any method here queries
        // it.
        try {
            MsaSqlClient.executeSqlStatement(SQL_CREATE_TOURNAMENTS_IF_NOT_EXISTS, false);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch(NullPointerException ex) {
            // If the first call throws a NullPointerException, the same statement is retried once
            // with the flag set to true; a SQLiteException is only printed.
            MsaSqlClient.executeSqlStatement(SQL_CREATE_TOURNAMENTS_IF_NOT_EXISTS, true);
        }
    }

    /**
     * Parsing a server response is not handled by this SQL store; any call throws
     * UnsupportedOperationException.
     */
    @Override
    public List<MsaTournament> loadFromAggregateResponse(String jsonTxt, Object addtionalData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearDirtyFlag(Object additionalData) {
        // additionalData must be a non-null Boolean: null fails when unboxed with a
        // NullPointerException and any other type fails the cast. Both branches update every row,
        // not one tournament.
        if ((Boolean)additionalData) {
            Cursor cursor = MsaSqlClient.execSql(String.format(Locale.US, MsaTournamentsSqlManager.SQL_CLEAR_DIRTY_FLAG_AND_ADDITION, RECORD_NOT_DIRTY, 0, 0));
            if(cursor != null) {
                // The cursor carries no rows that are needed; it is moved and then closed so it is
                // not left open.
                cursor.moveToFirst();
                cursor.close();
            }
        } else {
            Cursor cursor = MsaSqlClient.execSql(String.format(Locale.US, MsaTournamentsSqlManager.SQL_CLEAR_DIRTY_FLAG, RECORD_NOT_DIRTY));
            if(cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }
        }
    }

    @Override
    public List<MsaTournament> loadAll(Object addtionalData) {
        MsaTournament element;
        List<MsaTournament> localData = new ArrayList<MsaTournament>();
        // Columns come back in the order of SQL_SELECT_TOURNAMENTS, from id at index 0 to
        // timestamp at index 18.
        Cursor cursor = MsaSqlClient.execSql(SQL_SELECT_TOURNAMENTS);

        // A null cursor yields null rather than a list, while a table with no rows yields an empty
        // list because moveToFirst returns false.
        if(cursor == null)
            return null;

        if(cursor.moveToFirst()) {
            do
            {
                int identifier = cursor.getInt(0);
                String lm_id = cursor.getString(1);
                String name = cursor.getString(2);
                String description = cursor.getString(3);
                String nltTrigger = cursor.getString(4);
                // Index 5, the custom column, is skipped; save always writes it as an empty
                // string.
                String image = cursor.getString(6);
                String startDate = cursor.getString(7);
                String endDate = cursor.getString(8);
                int maxFreePlays = cursor.getInt(9);
                long remainingTime = cursor.getLong(10);
                int freePlays = cursor.getInt(11);
                int freePlaysConsumed = cursor.getInt(12);
                int gamesPlayed = cursor.getInt(13);
                int gamesPlayedAddition = cursor.getInt(14);
                long secUntilUpdate = cursor.getLong(15);
                int score = cursor.getInt(16);
                int rank = cursor.getInt(17);

                // The constructor order differs from the column order: nltTrigger and lm_id follow
                // the dates, and rank comes before score.
                element = new MsaTournament(identifier, name, description, startDate, endDate, nltTrigger, lm_id,
                        image, maxFreePlays, remainingTime, freePlays, freePlaysConsumed,
                        gamesPlayed, gamesPlayedAddition, rank, score,
                        secUntilUpdate);

                // Only the full select carries timestamp, at index 18, so loadAll is the one
                // reader here that restores it on the element.
                long timestamp = cursor.getLong(18);
                element.setTimestamp(timestamp);

                localData.add(element);
                // The do-while sits behind the moveToFirst check, so the body runs only when a row
                // exists and stops once moveToNext moves past the last row.
                cursor.moveToNext();
            }
            while(cursor.isAfterLast() == false);
        }
        cursor.close();

        return localData;
    }

    @Override
    public List<MsaTournament> load(Object objectFilter, long itemId, boolean getDirtyItem) {
        MsaTournament element;
        List<MsaTournament> localData = new ArrayList<MsaTournament>();
        Cursor cursor;
        // With getDirtyItem true only rows whose dirty column equals RECORD_DIRTY come back; in
        // this class those rows are written by save(Object, long).
        if (getDirtyItem) {
            cursor = MsaSqlClient.execSql(String.format(Locale.US, SQL_SELECT_TOURNAMENTS_DIRTY, RECORD_DIRTY));
        } else {
            cursor = MsaSqlClient.execSql(SQL_SELECT_TOURNAMENTS);
        }

        if(cursor == null) {
            return null;
        }

        if(cursor.moveToFirst()) {
            do
            {
                int identifier = cursor.getInt(0);
                String lm_id = cursor.getString(1);
                String name = cursor.getString(2);
                String description = cursor.getString(3);
                String nltTrigger = cursor.getString(4);
                String image = cursor.getString(6);
                String startDate = cursor.getString(7);
                String endDate = cursor.getString(8);
                int maxFreePlays = cursor.getInt(9);
                long remainingTime = cursor.getLong(10);
                int freePlays = cursor.getInt(11);
                int freePlaysConsumed = cursor.getInt(12);
                int gamesPlayed = cursor.getInt(13);
                int gamesPlayedAddition = cursor.getInt(14);
                long secUntilUpdate = cursor.getLong(15);
                int score = cursor.getInt(16);
                int rank = cursor.getInt(17);

                // setTimestamp is not called here, unlike loadAll, because the dirty select has no
                // timestamp column.
                element = new MsaTournament(identifier, name, description, startDate, endDate, nltTrigger, lm_id,
                        image, maxFreePlays, remainingTime, freePlays, freePlaysConsumed,
                        gamesPlayed, gamesPlayedAddition, rank, score,
                        secUntilUpdate);

                localData.add(element);
                cursor.moveToNext();
            }
            while(cursor.isAfterLast() == false);
        }
        cursor.close();

        return localData;
    }

    @Override
    public void deleteData() {
        // The DELETE template has no format specifiers, so String.format returns it unchanged;
        // every row is removed but the table stays.
        Cursor cursor = MsaSqlClient.execSql(String.format(MsaTournamentsSqlManager.SQL_DELETE_TOURNAMENTS));
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    @Override
    public List<MsaTournament> getRecentlyUpdatedItems() {
        // Returns null rather than a list of recently updated tournaments.
        return null;
    }

    @Override
    public int save(List<MsaTournament> tournamentsList) {
        // Null or empty input returns RESULT_OK without opening a transaction.
        if((tournamentsList == null) || (tournamentsList.size() == 0)) {
            return RESULT_OK;
        }

        // All statements below share this transaction; it is marked successful only after the
        // whole loop finishes, and endTransaction always runs in the finally block.
        MsaSqlClient.beginTransaction();

        try {
            // The first tournament that has a name rebuilds the table; the ones after it add rows.
            boolean bTableRebuilt = false;
            // List order matters. For [A with no name, B named, C named], A's row is updated
            // first; then B drops and recreates the table, which discards that update, and B and C
            // are inserted into the new table.
            for (MsaTournament tournament : tournamentsList) {
                // Without a tournament name only the dynamic data gets updated.
                if(tournament.getName() == null) {
                    // Update data.
                    String sql = String.format(Locale.US, MsaTournamentsSqlManager.SQL_UPDATE_EXISTING_TOURNAMENT, tournament.getMaxFreePlays(), tournament.getRemainingTime(),
                            tournament.getFreePlays(), tournament.getGamesPlayed(), tournament.getGamesPlayedAddition(), tournament.getSecUntilUpdate(),
                            tournament.getMyScore(), tournament.getMyRank(), tournament.getIdentifier());

                    // An UPDATE that matches no row is not an error in SQLite, so an id with no
                    // stored row is not detected here.
                    Cursor cursor = MsaSqlClient.execSql(sql);
                    if(cursor == null) {
                        // Returning here skips setTransactionSuccessfull, so endTransaction in the
                        // finally block closes a transaction that was never marked successful.
                        return RESULT_ERROR;
                    }
                    cursor.moveToFirst();
                    cursor.close();
                } else {
                    if (!bTableRebuilt) {
                        bTableRebuilt = true;
                        // Drop and re-create the tournaments table so that the table exists for the statements below.
                        try {
                            // The first tournament that has a name rebuilds the table from scratch.
                            // A failed drop or create is only logged, and the DELETE and INSERT
                            // below still run.
                            MsaSqlClient.executeSqlStatement(SQL_DROP_TOURNAMENTS_IF_EXISTS, false);
                            MsaSqlClient.executeSqlStatement(SQL_CREATE_TOURNAMENTS, false);
                        } catch (SQLiteException ex) {
                            ex.printStackTrace();
                        }
                        // Delete data.
                        String sql = String.format(MsaTournamentsSqlManager.SQL_DELETE_TOURNAMENTS);
                        // After a fresh create this DELETE finds no rows; it still empties the
                        // table when the drop or create failed and was only logged.
                        Cursor cursor = MsaSqlClient.execSql(sql);
                        if(cursor == null) {
                            return RESULT_ERROR;
                        }
                        cursor.moveToFirst();
                        cursor.close();
                    }

                    // Insert data.
                    Cursor cursor = MsaSqlClient.execSql(String.format(Locale.US, SQL_INSERT_TOURNAMENTS, tournament.getIdentifier(), MsaSqlClient.escapeString(tournament.getLeaderboardId()),
                            MsaSqlClient.escapeString(tournament.getName()), MsaSqlClient.escapeString(tournament.getDescription()), MsaSqlClient.escapeString(tournament.getTriggerNlt()),
                            "", MsaSqlClient.escapeString(tournament.getImageUrl()), MsaSqlClient.escapeString(tournament.getStartDate()), MsaSqlClient.escapeString(tournament.getEndDate()),
                            tournament.getMaxFreePlays(), tournament.getRemainingTime(), tournament.getFreePlays(), 0, tournament.getGamesPlayed(), tournament.getGamesPlayedAddition(),
                            tournament.getSecUntilUpdate(), tournament.getMyScore(), tournament.getMyRank(), RECORD_NOT_DIRTY, tournament.getTimestamp()));

                    // Each insert writes custom as an empty string, free_plays_consumed as 0 and
                    // dirty as RECORD_NOT_DIRTY. Text values go through escapeString, the template
                    // puts every value, numbers too, in double quotes, and Locale.US keeps the
                    // digits ASCII.
                    if(cursor != null) {
                        cursor.moveToFirst();
                        cursor.close();
                    } else {
                        return RESULT_ERROR;
                    }
                }
            }
            // Reached only after every statement in the loop returned a cursor.
            MsaSqlClient.setTransactionSuccessfull();
            return RESULT_OK;
        } catch (SQLException e) {
            // SQLiteException extends SQLException, so database failures land here; the message is
            // logged only in debug mode, and the method then returns RESULT_ERROR.
            if(MsaLib.getDebugMode()) {
                Log.i("msalib", e.getMessage());
            }
        } finally {
            MsaSqlClient.endTransaction();
        }
        return RESULT_ERROR;
    }

    @Override
    public int save(Object elementData, long updateAction) {
        // The cast fails for anything that is not an MsaTournament. The update action picks one of
        // three writes, and any other value returns RESULT_OK without touching the database.
        MsaTournament tournament = (MsaTournament)elementData;
        if (updateAction == UPDATE_TOURNAMENT_FREE_PLAYS) {
            // Update free plays.
            String sql = String.format(Locale.US, MsaTournamentsSqlManager.SQL_UPDATE_TOURNAMENT_FREE_PLAYS, tournament.getFreePlays(), tournament.getFreePlaysConsumed(), RECORD_DIRTY, tournament.getIdentifier());

            Cursor cursor = MsaSqlClient.execSql(sql);
            if(cursor == null) {
                return RESULT_ERROR;
            }
            cursor.moveToFirst();
            cursor.close();
        } else if (updateAction == UPDATE_TOURNAMENT_GAMES_PLAYED) {
            // Update games played.
            String sql = String.format(Locale.US, MsaTournamentsSqlManager.SQL_UPDATE_TOURNAMENT_GAMES_PLAYED, tournament.getGamesPlayed(), tournament.getGamesPlayedAddition(), RECORD_DIRTY, tournament.getIdentifier());

            Cursor cursor = MsaSqlClient.execSql(sql);
            if(cursor == null) {
                return RESULT_ERROR;
            }
            cursor.moveToFirst();
            cursor.close();
        } else if (updateAction == REMOVE_TOURNAMENT_PLAYER_DATA) {
            // Clear the player's tournament data.
            String sql = String.format(Locale.US, MsaTournamentsSqlManager.SQL_CLEAR_TOURNAMENT_PLAYER_DATA, RECORD_NOT_DIRTY, 0, 0, 0, 0, 0, 0);

            // The given tournament is not consulted here: the template has no WHERE clause, so
            // every row is reset, with dirty set to RECORD_NOT_DIRTY.
            Cursor cursor = MsaSqlClient.execSql(sql);
            if(cursor == null) {
                return RESULT_ERROR;
            }
            cursor.moveToFirst();
            cursor.close();
        }

        return RESULT_OK;
    }

    /**
     * Calling it always throws UnsupportedOperationException.
     */
    @Override
    public void initApiCalls()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The list passed in is not stored or written; rows reach the table only through the save
     * methods.
     */
    @Override
    public void addToSavingQueue(List<MsaTournament> data) {
    }
}
