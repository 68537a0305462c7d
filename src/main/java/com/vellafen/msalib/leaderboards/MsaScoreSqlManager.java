/*
 * Keeps leaderboard scores in a local SQL table per leaderboard and reads them back as MsaScore
 * objects. Each row holds a player id, nickname, value, rank, timestamp, a filter slot and a dirty
 * flag that load can select on and clearDirtyFlag resets. save(List) replaces a table's rows
 * inside a transaction. save(caller, score) merges one new score into the current profile's rows:
 * it inserts four slot rows on the first score and afterwards updates them according to the
 * board's sort order and cumulative setting.
 */
package com.vellafen.msalib.leaderboards;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every query takes the table name as its first %s, built from the leaderboard identifier by
 * getScoreTableName; text values are spliced in as quoted literals, so they must pass through
 * escapeSqlString first.
 */
public class MsaScoreSqlManager implements MsaDataManager<MsaScore> {

    // ----------- SQL QUERIES --------------
    public static final String SQL_SELECT_SCORES = "SELECT `pid`, `usr`, `v`, `ci`, `rank`, `timestamp`, `dirty` FROM %s";
    /**
     * Rows with pid 0 match as well as those of the given player id.
     */
    public static final String SQL_SELECT_SCORE_DIRTY = "SELECT `pid`, `usr`, `v`, `ci`, `rank`, `timestamp`, `dirty` FROM %s WHERE (pid = %d OR pid = 0) AND `dirty` = %d";
    public static final String SQL_SELECT_SCORE = "SELECT `pid`, `usr`, `v`, `ci`, `rank`, `timestamp`, `dirty` FROM %s WHERE (pid = %d OR pid = 0)";
    public static final String SQL_SELECT_DAILY_SCORE = "SELECT `pid`, `usr`, `v`, `ci`, `rank`, `timestamp`, `dirty` FROM %s WHERE (pid = %d OR pid = 0) AND filter=0";
    public static final String SQL_INSERT_SCORE = "INSERT INTO %s(`pid`, `usr`, `v`, `ci`, `rank`, `filter`, `timestamp`, `dirty`)VALUES(%d, '%s', %d, '%s', %d, %d, %d, %d)";
    /**
     * Updates a single filter slot, chosen by the last argument, for the given player or pid 0.
     */
    public static final String SQL_UPDATE_SCORE = "UPDATE %s SET `v`=%d, `dirty`=%d WHERE (pid = %d OR pid = 0) AND filter=%d";
    private static final String SQL_DELETE_SCORES = "DELETE FROM %s";
    public static final String SQL_CLEAR_DIRTY_FLAG = "UPDATE %s SET `dirty`=%d";
    /**
     * The filter column holds the slot index 0 to 3 written by save(caller, score), or the list
     * position written by save(List).
     */
    public static final String SQL_CREATE_SCORE = "CREATE TABLE IF NOT EXISTS %s (`pid` INT NOT NULL, `usr` TEXT NOT NULL, `v` INT NOT NULL, `ci` TEXT NOT NULL, `rank` INT NOT NULL, `filter` INT NOT NULL, `timestamp` INT NOT NULL, `dirty` INT NOT NULL)";

    /**
     * initApiCalls, loadFromAggregateResponse, deleteData and addToSavingQueue always throw
     * UnsupportedOperationException.
     */
    public void initApiCalls() {
        throw new UnsupportedOperationException();
    }

    public List<MsaScore> loadFromAggregateResponse(String response,
                                                    Object caller) {
        throw new UnsupportedOperationException();
    }

    public List<MsaScore> loadAll(Object caller) {
        // The caller must be an MsaLeaderboard; any other object fails the cast with
        // ClassCastException.
        MsaLeaderboard lb = (MsaLeaderboard) caller;
        List<MsaScore> scoreList = new ArrayList<MsaScore>();
        String sql = String.format(SQL_SELECT_SCORES, getScoreTableName(lb.getIdentifier()));
        Cursor cr = MsaSqlClient.execSql(sql);

        // A failed query yields null rather than an empty list, while a table with no rows yields
        // an empty list.
        if (cr == null) {
            return null;
        }

        if (cr.moveToFirst()) {

            do {
                // Ids, scores and timestamps are read as long, as they are stored.
                long pid = cr.getLong(0);
                String usr = cr.getString(1);
                long score = cr.getLong(2);
                String ci = cr.getString(3);
                int rank = cr.getInt(4);
                long ts = cr.getLong(5);

                // The leaderboard identifier comes from the caller, since the table itself has no
                // leaderboard column.
                MsaScore s = new MsaScore(lb.getIdentifier(), pid, usr, score,
                        rank, ts);
                scoreList.add(s);

                cr.moveToNext();
            } while (!cr.isAfterLast());

        }

        cr.close();
        return scoreList;

    }

    public List<MsaScore> load(Object caller, long playerSqlId, boolean isDirty) {

        MsaLeaderboard lb = (MsaLeaderboard) caller;
        List<MsaScore> scoreList = new ArrayList<MsaScore>();
        String sql;

        // Only the dirty query filters by player id; the other branch reads every row of the
        // table.
        if (isDirty) {
            sql = String.format(Locale.US, SQL_SELECT_SCORE_DIRTY,
                    getScoreTableName(lb.getIdentifier()), playerSqlId, RECORD_DIRTY);
        } else {
            sql = String.format(SQL_SELECT_SCORES,
                    getScoreTableName(lb.getIdentifier()));
        }

        Cursor cr = MsaSqlClient.execSql(sql);

        if (cr == null) {
            return null;
        }

        if (cr.moveToFirst()) {

            do {
                String usr = cr.getString(1);
                long score = cr.getLong(2);
                String ci = cr.getString(3);
                int rank = cr.getInt(4);
                long ts = cr.getLong(5);

                // Each score gets playerSqlId as its player id, whatever pid the row holds,
                // including rows with pid 0.
                MsaScore s = new MsaScore(lb.getIdentifier(), playerSqlId, usr,
                        score, rank, ts);
                scoreList.add(s);

                cr.moveToNext();
            } while (!cr.isAfterLast());
            // Index 0 is read only after moveToFirst found a row, so the list cannot be empty
            // here.
            if (MsaLib.getDebugMode()) {
                Log.i("Myscore", "Load Score: " + scoreList.get(0).getScore());
            }

        }

        cr.close();
        return scoreList;

    }

    public void deleteData() {
        throw new UnsupportedOperationException();
    }

    public int save(List<MsaScore> itemList) {

        // A null or empty list succeeds without touching any table.
        if (itemList == null) {
            return RESULT_OK;
        }

        if (itemList.size() == 0) {
            return RESULT_OK;
        }

        MsaSqlClient.beginTransaction();
        try {

            int i, size;
            size = itemList.size();
            for (i = 0; i < size; ++i) {
                MsaScore score = itemList.get(i);
                String scoreTableName = getScoreTableName(score
                        .getLeaderboardId());

                // The table is cleared once, on the first item, using that item's leaderboard;
                // later items are inserted into their own table without a delete.
                if (i == 0) {
                    String sql = String.format(SQL_DELETE_SCORES,
                            scoreTableName);
                    Cursor cr = MsaSqlClient.execSql(sql);
                    if (cr == null) {
                        // Returning here still runs the finally block, so endTransaction is called
                        // without setTransactionSuccessfull.
                        return RESULT_ERROR;
                    }
                    cr.moveToFirst();
                    cr.close();
                }

                String usr = escapeSqlString(score.getPlayer().getNickname());
                String ci = "";
                // The loop index is stored as filter, so list order becomes slot order: the third
                // item gets filter 2. Rows are saved clean and ci is always empty.
                String sql = String.format(Locale.US, SQL_INSERT_SCORE, scoreTableName,
                        score.getPlayer().getIdentifier(), usr, score.getScore(),
                        ci, score.getRank(), i, score.getTimeStamp(), RECORD_NOT_DIRTY);
                Cursor cr = MsaSqlClient.execSql(sql);
                if (cr == null) {
                    return RESULT_ERROR;
                }
                cr.moveToFirst();
                cr.close();
            }

            // Reached only when the delete and every insert returned a cursor.
            MsaSqlClient.setTransactionSuccessfull();

        } catch (SQLException ex) {
            // Any SQLException from a statement ends with RESULT_ERROR after the transaction is
            // ended.
            if (MsaLib.getDebugMode()) {
                Log.i("msalib", ex.getMessage());
            }
            return RESULT_ERROR;
        } finally {
            MsaSqlClient.endTransaction();
        }

        return RESULT_OK;
    }

    public int save(Object caller, long score) {
        MsaLeaderboard lb = (MsaLeaderboard) caller;
        String sql;
        Cursor cr;
        Cursor updateCr;
        int dirtyFlag;

        // Looks up the current profile's rows in this leaderboard, plus any with pid 0.
        sql = String.format(Locale.US, SQL_SELECT_SCORE,
                getScoreTableName(lb.getIdentifier()),
                MsaProfileManager.getInstance().getMyProfile().getIdentifier());
        cr = MsaSqlClient.execSql(sql);

        if (cr == null) {
            return RESULT_ERROR;
        }

        // verifica se e' il primo score
        if (cr.moveToFirst()) {

            // Index 2 is v and index 6 is dirty, following the column order of the select.
            long oldScore = cr.getLong(2);
            int oldDirtyFlag = cr.getInt(6);

            // The filter-0 row takes the new score when it is clean and the profile id is nonzero,
            // or, for a non-cumulative board, when the score is better: higher for descending (old
            // 120, new 150) or lower for ascending (old 30, new 25). A cumulative board that meets
            // the first clause also takes this branch, so v is set to score itself rather than a
            // sum.
            if ( (oldDirtyFlag == RECORD_NOT_DIRTY && MsaProfileManager.getInstance().getMyProfile()
                    .getIdentifier() != 0) ||
                    (!lb.isCumulative() && lb.getOrder() == MsaLeaderboard.LeaderboardSortOrderDescending && score > oldScore) ||
                    (!lb.isCumulative() && lb.getOrder() == MsaLeaderboard.LeaderboardSortOrderAscending && score < oldScore) ) {

                // The row becomes dirty only for a nonzero profile id; with id 0 it is stored
                // clean.
                if(MsaProfileManager.getInstance().getMyProfile()
                        .getIdentifier() != 0)
                    dirtyFlag = RECORD_DIRTY;
                else
                    dirtyFlag = RECORD_NOT_DIRTY;
                sql = String.format(Locale.US, SQL_UPDATE_SCORE, getScoreTableName(lb
                        .getIdentifier()), score, dirtyFlag, MsaProfileManager
                        .getInstance().getMyProfile().getIdentifier(), 0);
                updateCr = MsaSqlClient.execSql(sql);
                if (updateCr == null) {
                    cr.close();
                    return RESULT_ERROR;
                }
                updateCr.moveToFirst();
                updateCr.close();

            } else if (lb.isCumulative()) {
                // A cumulative board adds the new score to the stored value: old 40 plus 15 writes
                // 55. Both branches build the same statement apart from the flag.
                if(MsaProfileManager.getInstance().getMyProfile()
                        .getIdentifier() != 0) {
                    dirtyFlag = RECORD_DIRTY;
                    sql = String.format(Locale.US, SQL_UPDATE_SCORE, getScoreTableName(lb
                            .getIdentifier()), score + oldScore, dirtyFlag,
                            MsaProfileManager.getInstance().getMyProfile()
                                    .getIdentifier(), 0);
                } else {
                    dirtyFlag = RECORD_NOT_DIRTY;
                    sql = String.format(Locale.US, SQL_UPDATE_SCORE, getScoreTableName(lb
                            .getIdentifier()), score + oldScore, dirtyFlag,
                            MsaProfileManager.getInstance().getMyProfile()
                                    .getIdentifier(), 0);
                }
                updateCr = MsaSqlClient.execSql(sql);
                if (updateCr == null) {
                    cr.close();
                    return RESULT_ERROR;
                }
                updateCr.moveToFirst();
                updateCr.close();
            } else {
                // A non-cumulative score that is not better, on a row that is dirty or belongs to
                // id 0, changes nothing and reports RESULT_NOK.
                cr.close();
                return RESULT_NOK;
            }

            // Reached only after the filter-0 row was updated.
            MsaLeaderboardsManager.getInstance().setForceSubmit(true);

            // Remaining rows are updated by cursor position, which serves as the filter value: the
            // second row read updates filter 1. Each is compared with its own stored value, has no
            // dirty-flag clause and stays clean.
            while (cr.moveToNext()) {
                oldScore = cr.getLong(2);
                if (!lb.isCumulative() && ( lb.getOrder() == MsaLeaderboard.LeaderboardSortOrderDescending && score > oldScore ||
                        lb.getOrder() == MsaLeaderboard.LeaderboardSortOrderAscending && score < oldScore ) ) {
                    sql = String.format(Locale.US, SQL_UPDATE_SCORE, getScoreTableName(lb
                            .getIdentifier()), score, RECORD_NOT_DIRTY, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), cr.getPosition());
                    updateCr = MsaSqlClient.execSql(sql);
                    if (updateCr == null) {
                        cr.close();
                        return RESULT_ERROR;
                    }
                    updateCr.moveToFirst();
                    updateCr.close();
                } else if (lb.isCumulative()) {
                    sql = String.format(Locale.US, SQL_UPDATE_SCORE, getScoreTableName(lb
                            .getIdentifier()), score + oldScore, RECORD_NOT_DIRTY, MsaProfileManager.getInstance().getMyProfile().getIdentifier(), cr.getPosition());
                    updateCr = MsaSqlClient.execSql(sql);
                    if (updateCr == null) {
                        cr.close();
                        return RESULT_ERROR;
                    }
                    updateCr.moveToFirst();
                    updateCr.close();
                }

            }

        } else {

            // First score: four rows with filters 0 to 3, all holding the same value with rank 0
            // and timestamp 0. Only filter 0 is dirty, and none are when the profile id is 0.
            for (int i = 0; i <= 3; i++) {
                if (i == 0) {
                    dirtyFlag = RECORD_DIRTY;
                } else {
                    dirtyFlag = RECORD_NOT_DIRTY;

                }

                if(MsaProfileManager.getInstance().getMyProfile()
                        .getIdentifier() == 0)
                    dirtyFlag = RECORD_NOT_DIRTY;

                sql = String.format(Locale.US, SQL_INSERT_SCORE,
                        getScoreTableName(lb.getIdentifier()),
                        MsaProfileManager.getInstance().getMyProfile()
                                .getIdentifier(),
                        escapeSqlString(MsaProfileManager.getInstance().getMyProfile()
                                .getNickname()), score, "", 0, i,
                        0, dirtyFlag);

                updateCr = MsaSqlClient.execSql(sql);
                if (updateCr == null) {
                    cr.close();
                    return RESULT_ERROR;
                }
                updateCr.moveToFirst();
                updateCr.close();
            }

            MsaLeaderboardsManager.getInstance().setForceSubmit(true);
        }

        // Every earlier return path closes cr as well.
        cr.close();
        return RESULT_OK;

    }

    public void addToSavingQueue(List<MsaScore> itemList) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null rather than an empty list.
     */
    public List<MsaScore> getRecentlyUpdatedItems() {
        return null;
    }

    public static String getSqlCreateScoreTable(String tableName) {
        // The argument goes through getScoreTableName, so a dotted leaderboard identifier creates
        // the same table the other methods use.
        return String
                .format(SQL_CREATE_SCORE, getScoreTableName(tableName));
    }

    private static String getScoreTableName(String lbIdentifier) {
        // Dots become underscores, so a.b.c gives table a_b_c.
        return lbIdentifier.replace('.', '_');
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSqlString(String value) {
        // For O'Neil it returns O''Neil; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    public void clearDirtyFlag(Object caller) {

        MsaLeaderboard lb = (MsaLeaderboard) caller;
        String sql;
        Cursor cr;

        // Clears the flag on every row of the table, for all players and filters alike.
        sql = String.format(Locale.US, SQL_CLEAR_DIRTY_FLAG, getScoreTableName(lb
                .getIdentifier()), RECORD_NOT_DIRTY);
        cr = MsaSqlClient.execSql(sql);

        // A failed query is ignored, since the method reports nothing.
        if (cr == null) {
            return;
        }

        cr.moveToFirst();
        cr.close();
    }

}
