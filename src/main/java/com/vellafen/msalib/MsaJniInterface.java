/*
 * Connects native game code to the Java MsaLib layer. Native code calls these static methods,
 * which pass the work on to MsaLib, MsaMainActivity or the profile and tournament managers.
 * Results go back through the native methods declared at the end. Several requests answer in two
 * steps: data that MsaLib returns at once is pushed to native code right away, and fresh data
 * follows when the MsaCallback's execAsync runs. Four login requests share the static m_bLoggingIn
 * flag, so a second request is ignored while one is still pending. Most callback methods skip the
 * native notification while MsaLib.isTestAppDebugEnabled() is true.
 */
package com.vellafen.msalib;

import android.content.Context;
import android.util.Log;

import com.vellafen.msalib.achievements.MsaAchievement;
import com.vellafen.msalib.friends.MsaFriendProfile;
import com.vellafen.msalib.leaderboards.MsaLeaderboard;
import com.vellafen.msalib.leaderboards.MsaScore;
import com.vellafen.msalib.profile.MsaMyProfile;
import com.vellafen.msalib.profile.MsaProfileManager;
import com.vellafen.msalib.tournaments.MsaTournament;
import com.vellafen.msalib.tournaments.MsaTournamentsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsaJniInterface {
  
  private Context m_mainContext;

  /**
   * Raised when a login request starts and lowered only in that request's callback. While it is
   * true, displayRegisterPage, redirectToChooseAccountPage, registerUser and checkLogin return
   * without doing anything. If a callback never runs, those four stay blocked. It is public, so
   * other code can read or reset it.
   */
  public static boolean m_bLoggingIn = false;

  /**
   * Holds the logout setting last passed to launchDashboard, and importFacebookFriends reuses it
   * when it relaunches the friends page. It stays true until launchDashboard is called.
   */
  private static boolean m_bLogoutEnabled = true;
  
  public static void displayRegisterPage() {
    // Drops the call while another login request is pending. The flag is raised before the async
    // call is made.
    if (m_bLoggingIn == true) {
      return;
    }
    m_bLoggingIn = true;

    // Passes true to MsaLib.checkLogin, where checkLogin() below passes false. The flag is lowered
    // before nativeCallbackLogin runs, so native code can start another login from inside that
    // callback.
    MsaLib.checkLogin(true, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        m_bLoggingIn = false;
        nativeCallbackLogin(result.booleanValue());
      }
    });
  }
  
  public static void redirectToChooseAccountPage() {
    if (m_bLoggingIn == true) {
      return;
    }
    m_bLoggingIn = true;
    
    // The callback is stored first and the page is opened after it. An open webview is reused by
    // loading the URL, and otherwise a new page is started. The stored callback lowers the flag
    // and reports the result.
    MsaMainActivity.setChooseAccountLink(new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        m_bLoggingIn = false;
        nativeCallbackLogin(result.booleanValue());
      }
    });
    if (MsaMainActivity.isInWebview()) {
      MsaMainActivity.loadUrl();
    } else {
      MsaLib.startPage();
    }
  }
  
  public static void registerUser(String nickname) {
    if (m_bLoggingIn == true) {
      return;
    }
    m_bLoggingIn = true;

    // Uses the same guard as the other login requests, and the registration result comes back
    // through nativeCallbackLogin like a login result.
    MsaLib.registerUser(nickname, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        m_bLoggingIn = false;
        nativeCallbackLogin(result.booleanValue());
      }
    });
  }
  
  public static void autogenerateNickname(String originalNick) {
    MsaProfileManager.getInstance().autogenerateNickname(originalNick);
  }
  
  public static void changeNickname(String nickname) {
    MsaLib.changeNickname(nickname, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        nativeCallbackNicknameChanged(result.booleanValue());
      }
    });
  }
  
  public static void displayUpsellScreen() {
    // Neither checks nor sets m_bLoggingIn, so it can run while another login request is pending.
    // On success it clears the profile's first-login marker if it is set, then reports the result
    // either way.
    MsaLib.checkLogin(true, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        if (result.booleanValue()) {
          if (MsaLib.getMyProfile().getFirstBNIDLogin()) {
            MsaLib.getMyProfile().setFirstBNIDLogin(false);
          }          
        }
        nativeCallbackLogin(result.booleanValue());        
      }
    });
  }

  public static void checkLogin() {
    if (m_bLoggingIn == true) {
      return;
    }
    m_bLoggingIn = true;
    
    // Passes false where displayRegisterPage passes true. On success the profile's first-login
    // marker is cleared before native code is told, so later reads of getFirstBNIDLogin return
    // false.
    MsaLib.checkLogin(false, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        if (result.booleanValue()) {
          if (MsaLib.getMyProfile().getFirstBNIDLogin()) {
            MsaLib.getMyProfile().setFirstBNIDLogin(false);
          }          
        }
        // Lowered before the native call, for the same reason as in displayRegisterPage.
        m_bLoggingIn = false; 
        nativeCallbackLogin(result.booleanValue());        
      }
    });
  }
  
  public static boolean checkLoginSilent() {
    return MsaLib.checkLoginSilent();
  }
  
  public static void logout() {
    // The Boolean delivered to the callback is forwarded unchanged to callbackLogout as its only
    // argument.
    MsaLib.logout(true, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        callbackLogout(result.booleanValue()); 
      }
    });
  }
  
  /** CALLBACKS **/
  
  public static void callbackLogout(boolean bIsLogoutSilently) {
    // Stays silent while test app debug mode is on. The same gate guards each of the callback
    // methods that follow, except callbackFriendsListUpdated.
    if (MsaLib.isTestAppDebugEnabled() == false) {
      nativeCallbackLogout(bIsLogoutSilently);
    }
  }
  
  public static void callbackSynchronize(boolean bSynchronized) {
    // Cleared before the gate, so isSynchronizing() returns false from here on even when native
    // code is not told.
    MsaLib.bIsSynchronizing = false;
    if (MsaLib.isTestAppDebugEnabled() == false) {
      nativeCallbackSynchronize(bSynchronized);
    }
  }
  
  public static void callbackFirstLogin() {
    if (MsaLib.isTestAppDebugEnabled() == false) {
      nativeCallbackFirstLogin();
    }
    // Logged on every call, while the other callbacks that log do so only in debug mode.
    Log.i("MSA", "<<<<<<<<<<<<<<<< CALLBACK FIRST LOGIN >>>>>>>>>>>>>>>>"); 
  }
  
  public static void callbackSocialReward(int rewardId) {
    if (MsaLib.isTestAppDebugEnabled() == false) {
      nativeCallbackSocialReward(rewardId);
    }
    if (MsaLib.getDebugMode()==true)
      Log.i("MSA", "<<<<<<<<<<<<<<<< CALLBACK SOCIAL REWARD >>>>>>>>>>>>>>>>");  
  }
  
  public static void callbackPageClosed() {
    if (MsaLib.getDebugMode()==true)
      Log.i("MSA", "<<<<<<<<<<<<<<<< CALLBACK PAGE CLOSED >>>>>>>>>>>>>>>>");  
    if (MsaLib.isTestAppDebugEnabled() == false) {
      nativeCallbackPageClosed();
    }
  }
  
  public static void callbackAutogenerate(String generatedNickName) {
    if (MsaLib.getDebugMode()==true)
      Log.i("MSA", "<<<<<<<<<<<<<<<< CALLBACK AUTOGENERATE >>>>>>>>>>>>>>>>");
    if(MsaLib.isTestAppDebugEnabled()==false)
      nativeCallbackAutogenerate(generatedNickName);
  }
  
  /** DATA METHODS **/
  
  public static void loadAllData() {
    
    // No callback object is passed from here, so this interface forwards nothing when loading
    // ends.
    MsaLib.loadAllData(false, null);
    
  }
  
  /** LEADERBOARDS **/
  
  public static void getLeaderboards() {
    // Reports twice. The list MsaLib returns right away goes to
    // nativeCallbackGetCachedLeaderboards before this method returns. The list delivered later to
    // the callback goes to nativeCallbackGetLeaderboards. A null later result is sent as an empty
    // array.
    List<MsaLeaderboard> cachedLeaderboards = MsaLib.getLeaderboards(new MsaCallback<List<MsaLeaderboard>>() {
      public void execAsync(List<MsaLeaderboard> result) {
        if (result == null) {
          nativeCallbackGetLeaderboards(new MsaLeaderboard[0]);
        } else {
          nativeCallbackGetLeaderboards(result.toArray(new MsaLeaderboard[result.size()]));
        }
      };
    });
    
    // Callback with cached data
    MsaLeaderboard[] arr = cachedLeaderboards.toArray(new MsaLeaderboard[cachedLeaderboards.size()]);
    nativeCallbackGetCachedLeaderboards(arr);   
  }
  
  public static int getLeaderboardPlayersCount(String leaderboardId) {
    return MsaLib.getLeaderboardPlayersCount(leaderboardId);
  }
  
  public static void getScores(String leaderboardId, int scope, int playerScope, int startPosition, int quantity) {
    // The paging and scope arguments pass through unchanged. A null result becomes an empty array
    // rather than null.
    MsaLib.getScores(leaderboardId, scope, playerScope, startPosition, quantity, new MsaCallback<List<MsaScore>>() {
      public void execAsync(List<MsaScore> result) {
        if (result == null) {
          nativeCallbackGetScores(new MsaScore[0]);
        } else {
          nativeCallbackGetScores(result.toArray(new MsaScore[result.size()]));
        }
      };
    });
  }
  
  public static void getMyScores(String leaderboardId) {
    // Follows the same two-step pattern as getLeaderboards: the cached scores are reported at
    // once, and fresh scores follow through the callback, with null mapped to an empty array.
    List<MsaScore> cachedScore = MsaLib.getMyScores(leaderboardId, new MsaCallback<List<MsaScore>>() {
      public void execAsync(List<MsaScore> result) {
        if (result == null) {
          nativeCallbackGetMyScores(new MsaScore[0]);
        } else {
          nativeCallbackGetMyScores(result.toArray(new MsaScore[result.size()]));
        }
      };
    });
    
    // Callback with cached data
    MsaScore[] arr = cachedScore.toArray(new MsaScore[cachedScore.size()]);
    nativeCallbackGetCachedScores(arr);   
  }
  
  public static MsaScore getMyCachedScore(String leaderboardId, int scope) {
    return MsaLib.getMyCachedScore(leaderboardId, scope);
  }
 
  public static void registerScore(String leaderboardId, long score, String customInfo) {
    MsaLib.registerScore(leaderboardId, score, customInfo);
  }
  
  public static void submitScores() {
    MsaLib.submitScores(new MsaCallback<List<MsaScore>>() {
      public void execAsync(List<MsaScore> result) {
        // Collects the leaderboard IDs of the submitted scores without duplicates, in first-seen
        // order. For example, scores on leaderboards A, B, A give [A, B]. A null result is passed
        // on as null, not as an empty array.
        if (result != null) {
          // get all leaderboard IDs of submitted scores, without duplicates
          List<String> lids = new ArrayList<String>();
          for (int i = 0; i < result.size(); i++) {
            boolean bAlreadyExists = false;
            String ID = result.get(i).getLeaderboardId();
            for (int j = 0; j < lids.size(); j++) {
              // contentEquals compares the characters, so two equal IDs held in different String
              // objects still count as duplicates.
              if (lids.get(j).contentEquals(ID) == true) {
                bAlreadyExists = true;
                // Moving j to the end stops the inner search at the first match.
                j = lids.size();
              }
            }            
            if (bAlreadyExists == false) {
              lids.add(result.get(i).getLeaderboardId());              
            }
          }
          String[] res = lids.toArray(new String[lids.size()]); 
          nativeCallbackSubmitScores(res);
        }
        else {
          nativeCallbackSubmitScores(null);
        }
      };
    });
  }
  
  /** ACHIEVEMENTS **/
  
  public static void getAchievements() {
    // Uses the same two-step pattern as getLeaderboards. A null fresh result is sent as an empty
    // array.
    List<MsaAchievement> cachedAchievements = MsaLib.getAchievements(new MsaCallback<List<MsaAchievement>>() {
      public void execAsync(List<MsaAchievement> result) {
        if (result == null) {
          nativeCallbackGetAchievements(new MsaAchievement[0]);
        } else {
          nativeCallbackGetAchievements(result.toArray(new MsaAchievement[result.size()]));
        }
      };
    });
    
    // Callback with cached data
    if (cachedAchievements == null) {
      // Unlike the fresh path, a null cached list is sent as null rather than as an empty array.
      nativeCallbackGetCachedAchievements(null);
    } else {
      MsaAchievement[] arr = cachedAchievements.toArray(new MsaAchievement[cachedAchievements.size()]);
      nativeCallbackGetCachedAchievements(arr);        
    }
  }
  
  public static MsaAchievement getAchievementById(String id) {
    return MsaLib.getAchievementById(id);
  }
    
  public static boolean unlockAchievement(String id) {
    return MsaLib.unlockAchievement(id);   
  }
  
  public static boolean updateAchievementProgress(String id, int value, int target) {
    return MsaLib.updateAchievementProgress(id, value, target);
  }
  
  public static void updateAchievementCustomInfo(String id, String customInfo) {
    MsaLib.updateAchievementCustomInfo(id, customInfo);
  }
  
  public static void submitAchievements() {
    // The recently unlocked achievements are read and sent to native code before the submission
    // starts. The submission itself is given no callback.
    List<MsaAchievement> previouslyUnlockedAchievements = MsaLib.getRecentlyUnlockedAchievements();
    
    // Callback with cached data
    if (previouslyUnlockedAchievements == null) {
      nativeCallbackGetRecentlyUnlockedAchievements(null);
    } else {
      nativeCallbackGetRecentlyUnlockedAchievements(previouslyUnlockedAchievements.toArray(new MsaAchievement[previouslyUnlockedAchievements.size()]));      
    }
    
    MsaLib.submitAchievements(null);
  }
  
  /** PROFILE **/
  
  public static MsaMyProfile getMyProfile() {
    return MsaLib.getMyProfile();
  }
  
  public static void setDeviceSaveData(String data) {
    MsaLib.setDeviceSaveData(data, null);
  }
  
  public static String getDeviceSaveData() {
    return MsaLib.getDeviceSaveData();
  }
  
  /** TOURNAMENTS **/
  
  public static MsaTournament getCurrentTournament() {
    return MsaLib.getCurrentTournament();
  }
  
  public static void consumeFreePlays(int nb) {
    MsaLib.consumeFreePlays(nb);
  }
  
  public static void incrementGamesPlayed(int nb) {
    // Native code is told once the callback runs, whatever its Boolean result. This is the same
    // signal that synchronizeFreePlays sends.
    MsaTournamentsManager.getInstance().incrementGamesPlayed(nb, new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        nativeCallbackFreePlaysSynchronized();
      }
    });
  }
  
  public static void synchronizeFreePlays() {
    MsaLib.refreshFreePlays(new MsaCallback<Boolean>() {
      public void execAsync(Boolean result) {
        nativeCallbackFreePlaysSynchronized();
      }
    });
  }
  
  /** FRIENDS HANDLING **/
  
  public static void getFriends() {
    // Only the nicknames reach native code, in the order of the list MsaLib delivers.
    MsaLib.getFriends(new MsaCallback<List<MsaFriendProfile>>() {
      public void execAsync(List<MsaFriendProfile> result) {
        List<String> friendsNameList = new ArrayList<String>();
        for (int i = 0; i < result.size(); i++) {
          friendsNameList.add(result.get(i).getNickname());
        }
        String[] arr = friendsNameList.toArray(new String[friendsNameList.size()]);
        nativeCallbackGetFriends(arr);
      }
    });
  }

  public static boolean getFacebookFriends() {
    // Here the call goes from Java into native code, and the Boolean the native side returns is
    // passed straight back.
    return nativeImportFacebookFriends();
  }
  
  public static void callbackFriendsListUpdated() {
    nativeCallbackFriendsListUpdated();
  }
  
  /**
   * Splits combined ID entries and imports them through MsaLib. The resulting nicknames go to the
   * friends page and to native code.
   */
  public static void importFacebookFriends(String[] facebookIdsList) {    
    // if the friendslist facebookId is null or empty, simply relaunch the web page
    if (facebookIdsList == null || facebookIdsList.length == 0) {
      // shouldRelaunchPage is used once: it is reset before launchFriends, so one request
      // relaunches the page at most once. The relaunch uses the logout setting last stored by
      // launchDashboard.
      if (MsaLib.shouldRelaunchPage == true) {
        MsaLib.shouldRelaunchPage = false;
        MsaLib.launchFriends(m_bLogoutEnabled);
      }
      // In this case the page is sent an empty string, whether or not it was relaunched, and
      // native code is not told.
      MsaMainActivity.sendImportedFriendsList("");
      return;
    }
    
    List<String> snsIdsList = new ArrayList<String>();

    // facebook ID might contain multiple ids, so separate them as well if necessary
    for (int i = 0; i < facebookIdsList.length; i++) {
      // Each entry is split on commas, so {"1,2","3"} becomes [1, 2, 3]. String.split drops
      // trailing empty pieces, so "4," gives just [4].
      String[] splitIds = facebookIdsList[i].split (",");
      for (int j = 0; j < splitIds.length; j++){
        snsIdsList.add(splitIds[j]);
      }
    }
    MsaLib.importFacebookFriends(snsIdsList, new MsaCallback<List<MsaFriendProfile>>() { 
      public void execAsync(List<MsaFriendProfile> result) {
        // A null result leaves friendsList and the page as they were and sends no native
        // notification.
        if (result != null) {
          // clear friends list
          MsaLib.friendsList = "";
          List<String> friendsNameList = new ArrayList<String>();

          // Insert each friend name in the list
          for (int i = 0; i < result.size(); i++) {
            if (i > 0)
              MsaLib.friendsList += ",";

            String friendToAdd = result.get(i).getNickname();
            MsaLib.friendsList += friendToAdd;
            friendsNameList.add(friendToAdd);
            if (MsaLib.getDebugMode()==true)
              Log.i("MSA", "imported friend: " + result.get(i));
          }

          // relaunch the friends page if requested, otherwise send the list to an open webview
          if (MsaLib.shouldRelaunchPage == true) {
            // Reset before the relaunch, as in the empty-input path. The joined list is sent after
            // launchFriends returns.
            MsaLib.shouldRelaunchPage = false;
            MsaLib.launchFriends(m_bLogoutEnabled);
            MsaMainActivity.sendImportedFriendsList(MsaLib.friendsList);
          } else if (MsaMainActivity.m_WebviewsCounter > 0) {
            MsaMainActivity.sendImportedFriendsList(MsaLib.friendsList);
          } else {
            if (MsaLib.getDebugMode() == true) {
              Log.i("MSA", "++++++++++++++++++ Friends page closed, popup ignored +++++++++++++++++");
            }
          }          
          // Runs in all three branches once a non-null result arrives.
          nativeCallbackFriendsListUpdated();
        }
      }
    });
  }
  
  public static void startInviteFacebookFriends() {
    nativeInviteFacebookFriends();
  }
  
  public static void inviteFacebookFriends(String[] facebookIdsList) {
    MsaProfileManager.getInstance().sendFacebookInvitesList(facebookIdsList);    
  }
  
  /** OTHER **/

  public static void setFacebookId(String facebookId) {
    MsaLib.setFacebookId(facebookId);
  }  
  
  public static void sendMetricEventSingle(String eventName) {
    MsaLib.sendMetricEventSingle(eventName);
  }
  
  public static void sendMetricEventIncrement(String eventName, int increment) {
    MsaLib.sendMetricEventIncrement(eventName, increment);
  }
  
  public static void sendMetricEventParams(String eventName, String[] paramsArr, String[] valuesArr) {
    // Arrays.asList throws NullPointerException on a null array, so both arrays must be non-null.
    // Copying into an ArrayList gives lists that can be resized.
    List<String> params = new ArrayList<String>(Arrays.asList(paramsArr));
    List<String> values = new ArrayList<String>(Arrays.asList(valuesArr));
    
    MsaLib.sendMetricEventParams(eventName, params, values);
  }

  /** WEB PAGES **/

  public static void launchDashboard(boolean bLogoutEnabled) {
    // Stored before launching, so a later importFacebookFriends relaunch of the friends page uses
    // the same logout setting.
    m_bLogoutEnabled = bLogoutEnabled;
    MsaLib.launchDashboard(m_bLogoutEnabled);
  }
  
  public static void launchAchievementsPage(String category) {
    MsaLib.launchAchievementsPage(category);       
  }
  
  public static void launchLeaderboardPage(String leaderboardId) {
    MsaLib.launchLeaderboardPage(leaderboardId);
  }
  
  public static void launchTournamentPage(int tournamentId) {
    MsaLib.launchTournamentPage(tournamentId);
  }
  
  public static void launchResendEmailPage() {
    MsaLib.launchResendEmailPage();
  }
  
  /** SERVER **/

  public static void setServerAddress(String serverAddress, String jsVersion, String appVersion) {
    MsaLib.setServerAddress(serverAddress, jsVersion, appVersion);
  }
  
  public static void setPushToken(String pushToken) {
    MsaLib.setPushToken(pushToken);
  }
  
  public static boolean wasWebviewRecentlyClosed() {
    return MsaLib.wasWebviewRecentlyClosed();
  }
  
  public static boolean isSynchronizing() {
    // Reads the MsaLib flag that callbackSynchronize clears.
    return MsaLib.bIsSynchronizing;
  }
  
  public static boolean serverDataReceived() {
    return MsaLib.serverDataReceived();
  }
  
  /** DISABLE **/
  
  public static void disableMsaLib() {
    MsaLib.disableMsaLib();
  }

  public static int getLastRegisterError() {
    return MsaLib.getLastRegisterError();
  }

  /** JNI METHODS **/

  public static native void nativeInit();  
  
  /**
   * These methods are implemented in native code. The Java methods above call the nativeCallback
   * ones to hand back results, while getFacebookFriends and startInviteFacebookFriends call into
   * native code to request work.
   */
  public static native void nativeCallbackStartLogout();
  
  public static native void nativeCallbackLogout(boolean success);
  
  public static native void nativeCallbackFirstLogin();
  
  public static native void nativeCallbackAutogenerate(String nickname);
  
  public static native void nativeCallbackSynchronize(boolean success);
  
  public static native void nativeCallbackSocialReward(int rewardId);
  
  public static native void nativeCallbackGetLeaderboards(MsaLeaderboard[] leaderboards);
  
  public static native void nativeCallbackGetScores(MsaScore[] scoresList);
  
  public static native void nativeCallbackGetMyScores(MsaScore[] myScoresList);
  
  public static native void nativeCallbackSubmitScores(String[] leaderboardIds);
  
  public static native void nativeCallbackGetCachedScores(MsaScore[] cachedScores);
  
  public static native void nativeCallbackGetCachedLeaderboards(MsaLeaderboard[] cachedLeaderboards);
  
  public static native void nativeCallbackNicknameChanged(boolean success);
  
  public static native  boolean nativeImportFacebookFriends();
  
  public static native  boolean nativeInviteFacebookFriends();
  
  public static native void nativeCallbackPageClosed();
  
  public static native void nativeCallbackGetAchievements(MsaAchievement[] achievementsList);
  
  public static native void nativeCallbackGetCachedAchievements(MsaAchievement[] cachedAchievements);
  
  public static native void nativeCallbackGetRecentlyUnlockedAchievements(MsaAchievement[] previouslyUnlockedAchievements);
  
  public static native void nativeCallbackSubmitAchievements(String[] lidsList);
  
  public static native void nativeCallbackGetFriends(String[] friendsList);
  
  public static native void nativeCallbackFriendsListUpdated();
  
  public static native void nativeCallbackFreePlaysSynchronized();

  public static native void nativeCallbackLogin(boolean loginResult);

}
