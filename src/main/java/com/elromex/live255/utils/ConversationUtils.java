/*
 * Helpers for locally cached conversations: finding the first one with a given set of
 * participants, naming a conversation from its participants, and filling in a new conversation
 * before saving it. The current user's id comes from UserPreference and is compared with
 * participant ids throughout. A conversation whose only participant is someone other than the
 * current user counts as a group conversation keyed by that group id. Searches run over
 * PLTConversation.readFromCache in cache order and return the first match or null.
 */
package com.elromex.live255.utils;

import android.text.TextUtils;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.PhotoItem;
import com.elromex.live255.model.PhotoMessageItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationUtils {

    public static boolean isValidPid(int pid) {
        return pid > 0;
    }

    public static boolean isValidMid(int mid) {
        return mid > 0;
    }

    /**
     * Finds the cached conversation between the current user and uid, skipping conversations that
     * allow everyone. A single-participant conversation matches only when uid is the current
     * user's own id and is that participant. With two participants the pair may be in either
     * order, and any other size is skipped.
     */
    public static PLTConversation getLastestConversation(int uid) {
        Integer myid = Integer.valueOf(UserPreference.getUserId(AppContext.getContext()));
        ArrayList<PLTConversation> pltConversations = PLTConversation.readFromCache();

        for (PLTConversation conversation : pltConversations) {
            if (conversation.allowsEveryone()) {
                continue;
            }
            if (conversation.getParticipantIds().size() == 1 && uid == myid) {
                if (conversation.getParticipantIds().get(0) != uid) {
                    continue;
                }
            } else if (conversation.getParticipantIds().size() == 2) {
                int me = myid;
                int friend = uid;
                int partyA = conversation.getParticipantIds().get(0);
                int partyB = conversation.getParticipantIds().get(1);
                if (!((partyA == me && partyB == friend) || (partyA == friend && partyB == me))) {
                    continue;
                }
            } else {
                continue;
            }
            return conversation;
        }
        return null;
    }

    /**
     * Like the one-argument form but for any two users: it matches only two-participant
     * conversations, with the pair in either order.
     */
    public static PLTConversation getLastestConversation(int uidA, int uidB) {
        ArrayList<PLTConversation> pltConversations = PLTConversation.readFromCache();
        for (PLTConversation conversation : pltConversations) {
            if (conversation.allowsEveryone()) {
                continue;
            }
            if (conversation.getParticipantIds().size() == 2) {
                int me = uidA;
                int friend = uidB;
                int partyA = conversation.getParticipantIds().get(0);
                int partyB = conversation.getParticipantIds().get(1);
                if ((partyA == me && partyB == friend) || (partyA == friend && partyB == me)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /**
     * A single-participant conversation whose participant is gid is that group's conversation, the
     * same rule isGroupId uses.
     */
    public static PLTConversation getLastGroupInternalConversation(int gid) {
        ArrayList<PLTConversation> pltConversations = PLTConversation.readFromCache();
        for (PLTConversation conversation : pltConversations) {
            if (conversation.allowsEveryone()) {
                continue;
            }
            if (conversation.getParticipantIds().size() == 1) {
                Integer pid = conversation.getParticipantIds().get(0);
                if (pid == gid) {
                    return conversation;
                }
            }
        }
        return null;
    }


    public static boolean isGroupId(PLTConversation pltConversation) {

        if (pltConversation.getParticipantIds().size() == 1) {
            Integer myid = Integer.valueOf(UserPreference.getUserId(AppContext.getContext()));
            // A lone participant equal to the current user marks a conversation with oneself, not
            // a group.
            if (myid.intValue() != pltConversation.getParticipantIds().get(0).intValue()) {
                return true;
            }
        }
        return false;
    }

    public static String createConversationName(PLTConversation pltConversation) {

        String convName = null;
        if (isGroupId(pltConversation)) {
            // The name is the cached group's screen name, or null when the group is not cached.
            ContactModel.ContactGroupItem group = ContactUtils.findContactGroup(pltConversation.getParticipantIds().get(0));

            if (group != null) {
                convName = group.getScreenName();
            }

        } else {

            int myid = Integer.parseInt(UserPreference.getUserId(AppContext.getContext()));
            List<Integer> participantIds = pltConversation.getParticipantIds();

            // At most the first four participants contribute. The current user and any participant
            // with no stored user or an empty name are skipped, and the rest are joined with ", ".
            // Example: ids [me, 5, 9] named "Ann" and "Bo" give "Ann, Bo".
            for (int i =0; i<participantIds.size() ; i++) {
                if( i >= 4 ) break;
                int id = participantIds.get(i);
                if (id != myid) {
                    PLTUser pltUser = PLTUser.findUser(id);
                    if (pltUser != null) {
                        String newName = pltUser.getName();
                        if (!TextUtils.isEmpty(newName)) {
                            if (!TextUtils.isEmpty(convName)) {
                                convName = convName +", " + newName;
                            } else {
                                convName = newName;
                            }
                        }
                    }
                }
            }

            // With no usable names, the current user's own screen name is used. "..." is appended
            // only when there are more than four participants and the fifth is the current user.
            if (TextUtils.isEmpty(convName)) {
                convName = UserPreference.getScreenName(AppContext.getContext());
            } else if(participantIds.size() > 4 &&  participantIds.get(4)==myid){
                convName =  String.format("%s...", convName);
            }
        }

        return convName;
    }

    /**
     * Appends the current user's id when it is absent; the same list is changed and returned.
     */
    public static ArrayList<Integer> normalizeParticipants(ArrayList<Integer> ids) {
        boolean hasMe = false;
        Integer myid = Integer.valueOf(UserPreference.getUserId(AppContext.getContext()));

        for (Integer id : ids) {
            if (id.intValue() == myid.intValue()) {
                hasMe = true;
                break;
            }
        }
        if (!hasMe) {
            ids.add(myid);
        }

        return ids;
    }


    /**
     * Sets the id and uses the same date for creation and modification time. A non-empty title
     * replaces the old one; otherwise the existing title is kept, or "" if there is none. It then
     * recomputes the name, sets the audience from the participant count and saves.
     */
    public static void setNewConversationInfo(final int pid, final Date date, final String title, PLTConversation pltConversation) {
        pltConversation.setObjectId(pid);
        pltConversation.setCreatedAt(date);
        pltConversation.setModifiedAt(date);
        if(!TextUtils.isEmpty(title)) {
            pltConversation.setTitle(title);
        } else if (pltConversation.getTitle() == null) {
            pltConversation.setTitle("");
        }
        pltConversation.setName(ConversationUtils.createConversationName(pltConversation));
        if(pltConversation.getParticipantIds().size() <= 2) {
            pltConversation.setAudience("p");
        } else {
            pltConversation.setAudience("a");
        }
        pltConversation.save();
    }

    /**
     * Builds one PhotoItem per picture message of conversation pid, holding its media URL, its
     * sequence number as the message id, and pid. A null message list gives an empty result.
     */
    public static ArrayList<PhotoItem> getPhotoItems(final int pid) {

        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
        List<PLTMessage> picMessageArray = PLTMessage.getPictureMessages(pid);
        if (picMessageArray != null) {

            for (PLTMessage pltMessage : picMessageArray) {
                PhotoItem item = new PhotoItem();
                item.setPhotoUrl(pltMessage.getMedia().getSource());
                item.setMId(pltMessage.getSequenceNumber());
                item.setPId(pid);
                photoItems.add(item);
            }
        }

        return photoItems;
    }
    /**
     * Returns the position of the first photo whose message id equals item's. When data is null or
     * nothing matches it returns 0, so a miss looks the same as the first photo.
     */
    public static int indexPhotoItems(ArrayList<PhotoItem> data, PhotoMessageItem item) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                PhotoItem photoItem = data.get(i);
                if (photoItem.getMId() == item.getMId())
                    return i;
            }
        }
        return 0;
    }

}
