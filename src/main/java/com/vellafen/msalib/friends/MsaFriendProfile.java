package com.vellafen.msalib.friends;

import com.vellafen.msalib.profile.MsaProfile;

/**
 * The profile that is stored for friends.
 * @see MsaProfile
 *
 */
public class MsaFriendProfile extends MsaProfile {
    
    public MsaFriendProfile(long identifier, String nickname) {
        super(identifier, nickname);
    }

}
