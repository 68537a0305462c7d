package com.vellafen.msalib.friends;

import com.vellafen.msalib.MsaCallback;
import com.vellafen.msalib.MsaDataManager;

import java.util.List;

/**
 * Singleton for managing the friends list.
 *
 */
public class MsaFriendsManager {
    /**
     * The local data manager is never assigned here, so all requests go to the online one.
     */
    private static MsaFriendsManager sharedInstance;  

    MsaDataManager<MsaFriendProfile> m_localDM;
    MsaDataManager<MsaFriendProfile> m_onlineDM = new MsaFriendsHttpManager();
    
    private MsaFriendsManager() {
        
    }  
    
    public static synchronized MsaFriendsManager getInstance() {
        if(sharedInstance == null) {
            sharedInstance = new MsaFriendsManager();
        }
        
        return sharedInstance;
    } 
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    public void initApiCalls(){
        m_onlineDM.initApiCalls();
    }
    
    
    /**
     * Get the List of Friends; the result is passed to the callback.
     * @param callback
     */
    public void getFriends(final MsaCallback<List<MsaFriendProfile>> callback) {
        
        Runnable r = new Runnable()
        {
            public void run()
            {
                List<MsaFriendProfile> friends = m_onlineDM.loadAll(null);            
                
                if(callback != null) {
                    callback.execAsync(friends);
                }

            }         
        };        
        new Thread(r).start();        
    }
        
    /**
     * Add a friend with nickname.
     * 
     * @param nickname the nickname from the user that gets added
     * @param callback 
     */
    public void addFriend(final String nickname, final MsaCallback<Boolean> callback){
        Runnable r = new Runnable()
        {
            public void run()
            {
                boolean success = false;                
                List<MsaFriendProfile> addedFriends = m_onlineDM.load(nickname, MsaDataManager.ADD_FRIEND, false);
                
                if(addedFriends != null) {
                    success = true;
                }
                
                if(callback != null) {
                    callback.execAsync(success);
                }
            }         
        };                
        new Thread(r).start();              
    }
    
    /**
     * Remove friends with their friend ids.
     * 
     * @param friendIds list of fids
     * @param callback 
     */
    public void removeFriends(final List<Integer> friendIds, final MsaCallback<Integer> callback){
        Runnable r = new Runnable()
        {
            public void run()
            {
                MsaFriendsList friendsList = new MsaFriendsList(null, friendIds);
                List<MsaFriendProfile> removedFriends = m_onlineDM.load(friendsList, MsaDataManager.REMOVE_FRIENDS, false);
                
                if(callback != null) {
                    // a failed request yields no list
                    callback.execAsync(removedFriends != null ? removedFriends.size() : 0);
                }
            }         
        };
        
        new Thread(r).start();        
    }
    
    /**
     * Import facebook IDs and get back the friends imported. 
     *  
     * @param facebookIds
     * @param callback called when request is done. returns list of MsaFriendProfile 
     */
    public void importFriends(final List<String> facebookIds, final MsaCallback<List<MsaFriendProfile>> callback){
        Runnable r = new Runnable()
        {
            public void run()
            {
                MsaFriendsList facebookFriends = new MsaFriendsList(facebookIds, null);
                List<MsaFriendProfile> importedFriends = m_onlineDM.load(facebookFriends, MsaDataManager.IMPORT_FRIENDS, false);
                
                if(callback != null) {
                    callback.execAsync(importedFriends);
                }
            }         
        };        
        
        new Thread(r).start();        
    }
}
