/*
 * Keeps one current tournament, merged from a local SQL-backed cache and an HTTP data manager, and
 * shares it through a lazily created singleton. Both load methods follow the same path: read the
 * first cached row, fetch the server's version, then either replace the cache on an id change or
 * copy the server's live fields onto the cached object, save it back, and update
 * m_currentTournament. If the server returns nothing, the cache and in-memory copy are cleared.
 * Most mutating methods run on a fresh Thread and report through MsaCallback on that worker
 * thread. Every method treats index 0 of the local list as the tournament.
 */
package com.vellafen.msalib.tournaments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;

public class MsaTournamentsManager
{

    private static MsaTournamentsManager sharedInstance = null;

    private MsaTournamentsManager()
    {
        m_currentTournament = null;
    }

    /**
     * Synchronized so two threads calling this at the same moment cannot each create an instance;
     * every caller then shares the same data managers and m_currentTournament.
     */
    public static synchronized MsaTournamentsManager getInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new MsaTournamentsManager();
        }
        return sharedInstance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so clone cannot create a second manager with its own cache handles.
        throw new CloneNotSupportedException();
    }

    // Data Managers
    MsaDataManager<MsaTournament> m_onlineDM = new MsaTournamentsHttpManager();
    /**
     * Every method here treats element 0 of this store's loadAll result as the tournament, and
     * writes back through save, either the whole list or one column group selected by a
     * MsaDataManager constant.
     */
    MsaDataManager<MsaTournament> m_localDM = new MsaTournamentsSqlManager();

    /**
     * In-memory result of the last load; the offline branch of loadCurrentTournament returns it as
     * is, so it may be stale or null.
     */
    MsaTournament m_currentTournament;

    public void initApiCalls()
    {
        m_onlineDM.initApiCalls();
    }

    public void loadCurrentTournament(final MsaCallback<MsaTournament> callback)
    {
        // With no connected network the store is not read at all, and the callback receives
        // whatever m_currentTournament already holds, possibly null.
        ConnectivityManager connMgr = (ConnectivityManager) MsaLib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            // Perform a network tournaments load
            Runnable r = new Runnable() {
                public void run() {
                    // Get the cached tournament from the local data
                    List<MsaTournament> localTournaments = m_localDM.loadAll(null);
                    List<MsaTournament> onlineTournaments;
                    // Stays 0 when the cache is empty, so the id comparison below then treats any
                    // online id other than 0 as a tournament change.
                    int localTournamentId = 0;
                    MsaTournament currentTournament = null;
                    if (localTournaments != null && localTournaments.size() > 0)
                    {
                        localTournamentId = localTournaments.get(0).getIdentifier();
                        currentTournament = localTournaments.get(0);

                        localTournaments.get(0).getGamesPlayed();
                    }

                    // The cached tournament and its id go to the server manager, which returns the
                    // server's view of the current tournament.
                    onlineTournaments = m_onlineDM.load(currentTournament, localTournamentId, false);

                    if (onlineTournaments != null && onlineTournaments.size() > 0)
                    {
                        // handle connected state, returns a tournament object
                        if (onlineTournaments.get(0).getIdentifier() != -1)
                        {
                            // Example: cached id 12 and online id 15 take the change branch, and
                            // the server object replaces the cache; cached id 12 and online id 12
                            // take the merge branch. The empty-cache checks catch an online id of
                            // 0 when nothing was cached.
                            if (localTournamentId != onlineTournaments.get(0).getIdentifier() || localTournaments == null || localTournaments.size() <= 0)
                            {
                                // TOURNAMENT CHANGE!
                                m_currentTournament = onlineTournaments.get(0);
                                // A profile identifier of 0 is the no-profile case, so the new
                                // tournament starts with zero games played instead of the server's
                                // count.
                                if (MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0L)
                                {
                                    // Without a profile id, clear games played
                                    m_currentTournament.setGamesPlayed(0);
                                }
                            }
                            else
                            {
                                // Merging onto the cached object keeps its locally held columns
                                // and overwrites only the fields copied below.
                                m_currentTournament = localTournaments.get(0);

                                // set the tournament responses from the server
                                MsaTournament onlineTournament = onlineTournaments.get(0);
                                m_currentTournament.setMyScore(onlineTournament.getMyScore(), onlineTournament.getMyRank());
                                m_currentTournament.setFreePlays(onlineTournament.getFreePlays());

                                // Games played is taken from the server only for a player with a
                                // profile id; otherwise the local count is kept.
                                if (MsaProfileManager.getInstance().getMyProfile().getIdentifier() != 0L)
                                {
                                    m_currentTournament.setGamesPlayed(onlineTournament.getGamesPlayed());
                                }

                                m_currentTournament.setRemainingTime(onlineTournaments.get(0).getRemainingTime());
                                m_currentTournament.setSecUntilUpdate(onlineTournaments.get(0).getSecUntilUpdate());

                                // The descriptive fields are copied only when the server sent a
                                // non-empty description, so a response without one leaves the
                                // cached name, dates, image and leaderboard untouched.
                                if (onlineTournament.getDescription() != null && onlineTournament.getDescription().length() > 0)
                                {
                                    // keep the top part of the tournament synced with the server data
                                    m_currentTournament.setName(onlineTournament.getName());
                                    m_currentTournament.setDescription(onlineTournament.getDescription());
                                    m_currentTournament.setStartDate(onlineTournament.getStartDate());
                                    m_currentTournament.setEndDate(onlineTournament.getEndDate());
                                    m_currentTournament.setTriggerNlt(onlineTournament.getTriggerNlt());
                                    m_currentTournament.setLeaderboardId(onlineTournament.getLeaderboardId());
                                    m_currentTournament.setImageUrl(onlineTournament.getImageUrl());
                                    m_currentTournament.setMaxFreePlays(onlineTournament.getMaxFreePlays());
                                    m_currentTournament.setTimestamp(onlineTournament.getTimestamp());
                                }
                            }

                            // Both branches save a one-element list, so the store holds only the
                            // current tournament. When the online id is -1 this save is skipped,
                            // and m_currentTournament keeps its earlier value.
                            List<MsaTournament> tournamentList = new ArrayList<MsaTournament>();
                            tournamentList.add(m_currentTournament);
                            m_localDM.save(tournamentList);
                        }
                    }
                    else
                    {
                        // A null or empty server result means no current tournament: memory and
                        // the SQL cache are both cleared before the callback gets null.
                        m_currentTournament = null;

                        // Clear the local cached data
                        deleteCachedData();
                    }

                    if (callback != null)
                    {
                        // Runs on the worker thread started below, not on the caller's thread.
                        callback.execAsync(m_currentTournament);
                    }
                }
            };

            // Each call starts its own thread, so overlapping calls can run these load steps at
            // the same time.
            Thread t = new Thread(r);
            t.start();
        }
        else
        {
            if (callback != null)
            {
                callback.execAsync(m_currentTournament);
            }
        }
    }

    /**
     * Same merge as loadCurrentTournament, but runs on the caller's thread from a response string
     * already received. It returns a one-element list with the saved tournament, or null when the
     * response yields none. There is no -1 identifier check here, so any non-empty result is
     * saved.
     */
    public List<MsaTournament> loadCurrentTournamentFromAggregateResponse(String responseString)
    {
        List<MsaTournament> returnTournamentList = null;

        // Get the cached tournament from the local data
        List<MsaTournament> localTournaments = m_localDM.loadAll(null);
        List<MsaTournament> onlineTournaments;
        int localTournamentId = 0;
        MsaTournament currentTournament = null;
        if (localTournaments != null && localTournaments.size() > 0)
        {
            localTournamentId = localTournaments.get(0).getIdentifier();
            currentTournament = localTournaments.get(0);

            localTournaments.get(0).getGamesPlayed();

            // Setting m_currentTournament before parsing lets loadFromAggregateResponse receive
            // the cached tournament; with an empty cache it receives the previous in-memory value
            // instead.
            m_currentTournament = currentTournament;
        }

        onlineTournaments = m_onlineDM.loadFromAggregateResponse(responseString, m_currentTournament);

        if (onlineTournaments != null && onlineTournaments.size() > 0)
        {
            // handle connected state, returns a tournament object
            if (localTournamentId != onlineTournaments.get(0).getIdentifier() || localTournaments == null || localTournaments.size() <= 0)
            {
                // TOURNAMENT CHANGE!
                m_currentTournament = onlineTournaments.get(0);
                // A profile identifier of 0 gets a games played count of 0, as in
                // loadCurrentTournament.
                if (MsaProfileManager.getInstance().getMyProfile().getIdentifier() == 0L)
                {
                    // Without a profile id, clear games played
                    m_currentTournament.setGamesPlayed(0);
                }
            }
            else
            {
                m_currentTournament = localTournaments.get(0);

                // set the tournament responses from the server
                m_currentTournament.setMyScore(onlineTournaments.get(0).getMyScore(), onlineTournaments.get(0).getMyRank());
                m_currentTournament.setFreePlays(onlineTournaments.get(0).getFreePlays());

                if (MsaProfileManager.getInstance().getMyProfile().getIdentifier() != 0L)
                {
                    m_currentTournament.setGamesPlayed(onlineTournaments.get(0).getGamesPlayed());
                }

                // From here each group of fields is checked on its own: a non-empty description
                // and a non-empty name are copied independently, and the dates, trigger, image,
                // max free plays and timestamp follow only a non-empty leaderboard id.
                MsaTournament onlineTournament = onlineTournaments.get(0);
                m_currentTournament.setRemainingTime(onlineTournaments.get(0).getRemainingTime());
                m_currentTournament.setSecUntilUpdate(onlineTournaments.get(0).getSecUntilUpdate());

                if (onlineTournament.getDescription() != null && onlineTournament.getDescription().length() > 0)
                {
                    // keep the description synced up
                    m_currentTournament.setDescription(onlineTournament.getDescription());
                }
                if (onlineTournament.getName() != null && onlineTournament.getName().length() > 0)
                {
                    // keep the name synced up
                    m_currentTournament.setName(onlineTournament.getName());
                }

                if (onlineTournament.getLeaderboardId() != null && onlineTournament.getLeaderboardId().length() > 0)
                {
                    // keep the top part of the tournament synced with the server data
                    m_currentTournament.setStartDate(onlineTournament.getStartDate());
                    m_currentTournament.setEndDate(onlineTournament.getEndDate());
                    m_currentTournament.setTriggerNlt(onlineTournament.getTriggerNlt());
                    m_currentTournament.setLeaderboardId(onlineTournament.getLeaderboardId());
                    m_currentTournament.setImageUrl(onlineTournament.getImageUrl());
                    m_currentTournament.setMaxFreePlays(onlineTournament.getMaxFreePlays());
                    m_currentTournament.setTimestamp(onlineTournament.getTimestamp());
                }
            }

            // Update the local data
            returnTournamentList = new ArrayList<MsaTournament>();
            returnTournamentList.add(m_currentTournament);
            // The merged tournament is saved and also returned, so the caller holds the same
            // object as m_currentTournament.
            m_localDM.save(returnTournamentList);
        }
        else
        {
            m_currentTournament = null;

            // Clear the local cached data
            deleteCachedData();
        }

        return returnTournamentList;
    }

    /**
     * Reads the store on every call rather than m_currentTournament, so it returns the cached row
     * even after clearTournamentData; it is null when the cache is empty.
     */
    public MsaTournament getCurrentTournament()
    {
        MsaTournament currentTournament = null;
        List<MsaTournament> localTournaments = m_localDM.loadAll(null);
        if (localTournaments != null && localTournaments.size() > 0)
        {
            currentTournament = localTournaments.get(0);
        }
        return currentTournament;
    }

    /**
     * Takes free plays off the cached tournament and marks it dirty; the next free plays sync
     * (synchronizeFreePlays or the synchronize on pause) reports them.
     */
    public void consumeFreePlays(int amount)
    {
        List<MsaTournament> localTournaments = m_localDM.loadAll(null);
        if (localTournaments != null && localTournaments.size() > 0)
        {
            localTournaments.get(0).consumeFreePlays(amount);
            // Only the free-plays column group is written; with an empty cache the call does
            // nothing.
            m_localDM.save(localTournaments.get(0), MsaDataManager.UPDATE_TOURNAMENT_FREE_PLAYS);
        }
    }

    /**
     * Order matters: update the local counts, save both column groups, push the list to the
     * server, clear the dirty flag, then reload from the server before answering. The callback
     * always receives true, and only after the reload's own thread finishes.
     */
    public void incrementGamesPlayed(final int numGames, final MsaCallback<Boolean> callback)
    {
        Runnable r = new Runnable() {
            public void run() {
                List<MsaTournament> localTournaments = m_localDM.loadAll(null);
                localTournaments.get(0).incrementGamesPlayed(numGames);
                localTournaments.get(0).consumeFreePlays(numGames);

                // save the incremented games played and consumed free plays columns
                m_localDM.save(localTournaments.get(0), MsaDataManager.UPDATE_TOURNAMENT_GAMES_PLAYED);
                // Games played and free plays are separate column groups, so both saves are needed
                // for the local row to hold both changes.
                m_localDM.save(localTournaments.get(0), MsaDataManager.UPDATE_TOURNAMENT_FREE_PLAYS);

                // The return value of this save is not read; the callback below reports true
                // whatever it returns.
                m_onlineDM.save(localTournaments);

                // Ensure this doesn't come back as dirty data. We updated + saved to the server already, and don't want to sync.
                m_localDM.clearDirtyFlag(true);

                // Reload the tournament details before the callback
                MsaTournamentsManager.getInstance().loadCurrentTournament(new MsaCallback<MsaTournament>() {
                    public void execAsync(MsaTournament tournament) {
                        if (callback != null)
                        {
                            callback.execAsync(true);
                        }
                    }
                });
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    public void setGamesPlayed(int gamesPlayed)
    {
        // Sets games played in local data, but no update to server!
        List<MsaTournament> localTournaments = m_localDM.loadAll(null);
        localTournaments.get(0).setGamesPlayed(gamesPlayed);
        // Saves the whole list rather than one column group, and nothing is sent to the server.
        m_localDM.save(localTournaments);
    }

    public void migrateGamesPlayed(final MsaCallback<Boolean> callback)
    {
        // Moves the games played of the cached tournament to the additions field and resets free plays
        Runnable r = new Runnable() {
            public void run() {
                boolean migrated = true;
                List<MsaTournament> localTournaments = m_localDM.loadAll(null);
                if (localTournaments != null && localTournaments.size() > 0)
                {
                    // Example: a cached games played of 7 becomes an addition of 7. Free plays and
                    // free plays consumed both drop to 0 before the two column saves.
                    localTournaments.get(0).setGamesPlayedAddition(localTournaments.get(0).getGamesPlayed());
                    localTournaments.get(0).setFreePlays(0);
                    localTournaments.get(0).setFreePlaysConsumed(0);

                    // save the migrated games played and free plays columns
                    m_localDM.save(localTournaments.get(0), MsaDataManager.UPDATE_TOURNAMENT_GAMES_PLAYED);
                    m_localDM.save(localTournaments.get(0), MsaDataManager.UPDATE_TOURNAMENT_FREE_PLAYS);

                    // Clear the dirty flag for sql data
                    m_localDM.clearDirtyFlag(true);

                    // The callback gets false only when the server save returns RESULT_ERROR; with
                    // an empty cache nothing is sent and it gets true.
                    migrated = m_onlineDM.save(localTournaments) != MsaDataManager.RESULT_ERROR;
                }

                if (callback != null)
                {
                    callback.execAsync(migrated);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    public void syncFreePlays(final boolean bWaitToSendAllData, final MsaCallback<Boolean> callback)
    {
        // Pushes local tournament data to the server.
        Runnable r = new Runnable() {
            public void run() {
                // Reads the local rows through load with a true flag, not through loadAll as the
                // other methods do.
                List<MsaTournament> localTournaments = m_localDM.load(null, 0L, true);
                if (bWaitToSendAllData)
                {
                    // Queued data is not sent here, so the dirty flag is left set.
                    m_onlineDM.addToSavingQueue(localTournaments);
                }
                else
                {
                    int ret = m_onlineDM.save(localTournaments);
                    if (ret != MsaDataManager.RESULT_ERROR)
                    {
                        // The dirty flag is cleared only after a save that did not return
                        // RESULT_ERROR, so failed data stays dirty.
                        m_localDM.clearDirtyFlag(true);
                    }
                }
                if (callback != null)
                {
                    // Reports true in every case, including a failed immediate save.
                    callback.execAsync(true);
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }


    public void refreshFreePlays(final MsaCallback<Boolean> finalCallback)
    {
        // Queue the local data, then make an additional tournament load to fetch the updated data
        syncFreePlays(true, new MsaCallback<Boolean>() {
            public void execAsync(Boolean data) {
                MsaTournamentsManager.getInstance().loadCurrentTournament(new MsaCallback<MsaTournament>() {
                    public void execAsync(MsaTournament result)
                    {
                        if (finalCallback != null)
                        {
                            finalCallback.execAsync(true);
                        }
                    }
                });
            }
        });
    }

    public void refreshLocalData(final MsaCallback<Boolean> callback)
    {
        // Only clears the dirty flag of the local data; the callback is not used
        m_localDM.clearDirtyFlag(true);
    }

    public void clearTournamentData()
    {
        // Forget the in-memory tournament; the local SQL cache is kept
        m_currentTournament = null;
    }

    /**
     * Clears the stored player data, then re-reads so the in-memory copy matches the store; with an
     * empty cache a null tournament is passed to save.
     */
    public void clearTournamentPlayerData()
    {
        // getCurrentTournament is called again afterwards so the in-memory copy is the freshly
        // stored row, not the object passed to save.
        m_localDM.save(getCurrentTournament(), MsaDataManager.REMOVE_TOURNAMENT_PLAYER_DATA);
        m_currentTournament = getCurrentTournament();
    }

    public void deleteCachedData()
    {
        // Both load methods call this when the server returns no tournament, so after it runs
        // getCurrentTournament returns null until a later load saves one.
        m_localDM.deleteData();
        m_currentTournament = null;
    }
}
