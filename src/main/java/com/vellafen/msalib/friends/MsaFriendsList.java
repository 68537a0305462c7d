package com.vellafen.msalib.friends;

import java.util.ArrayList;
import java.util.List;

public class MsaFriendsList {
    /**
     * Each id list serves one request type: m_snsIds is used only by the import and m_fids only by
     * the delete.
     */
    private List<String> m_snsIds;//for sending to server to import facebook friends
    private List<Integer> m_fids;//for sending to server to delete friends
    
    public MsaFriendsList(){
        m_snsIds = new ArrayList<String>();
        m_fids = new ArrayList<Integer>();
    }
    
    /**
     * Copies both lists so later changes by the caller do not reach the request; a null list gives
     * an empty one.
     */
    public MsaFriendsList(List<String> sns_ids, List<Integer> fids){
        m_snsIds = new ArrayList<String>();
        m_fids = new ArrayList<Integer>();
        
        if(sns_ids!=null){
            for(String id : sns_ids){
                m_snsIds.add(id);
            }
        }
        
        if(fids!=null){
        // Unboxing throws a NullPointerException if the list holds a null id.
        for(int id : fids){
            m_fids.add(id);
        }
        }
    }
    
    /**
     * Add a facebook or twitter or google+ id to the list
     * 
     * @param sns_id The social network id of a user. eg facebook
     */
    public void addFriend(String sns_id){
        m_snsIds.add(sns_id);
    }
    
    /**
     * Add a fid to the list
     * 
     * @param fid the friend id
     */
    public void addFriend(int fid){
        m_fids.add(fid);
    }
    
    public List<String> getSnsIds(){
        return m_snsIds;
    }
    
    public List<Integer> getFriendIds(){
        return m_fids;
    }
}
