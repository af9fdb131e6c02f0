/*
 * Card message item whose content is a JSON string. setCardContent stores a JSONObject as that
 * text, and each getter parses the text again and reads one field: avatar_url, screen_name,
 * introduction or uid.
 */
package com.elromex.live255.model;

import com.elromex.live255.utils.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class CardMessageItem extends BaseMessageItem {

        public CardMessageItem(PLTMessage msg) {
            super(msg);
        }

    /**
     * Parses the content on every call. If that parse throws a JSONException, the trace is printed
     * and null is returned, so callers must handle null.
     */
    public String getThumbnailUrl() {
        String thumbnailUrl = null;
        try{
            JSONObject jsContent =  new JSONObject(mPLTMessage.getContent());
            thumbnailUrl = Json.getValue(jsContent, "avatar_url", "").toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return thumbnailUrl;
    }

    /**
     * Same parse-and-read as the thumbnail getter, here for the screen_name field.
     */
    public String getCardTitle() {
        String cardTitle = null;
        try{
            JSONObject jsContent =  new JSONObject(mPLTMessage.getContent());
            cardTitle = Json.getValue(jsContent, "screen_name", "").toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return cardTitle;
    }

    public String getCardDetail() {
        String cardDetail = null;
        try{
            JSONObject jsContent =  new JSONObject(mPLTMessage.getContent());
            cardDetail = Json.getValue(jsContent, "introduction", "").toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return cardDetail;
    }

    /**
     * The uid is returned as text through toString, whatever its JSON type.
     */
    public String getCardUId() {
        String cardUId = null;
        try{
            JSONObject jsContent =  new JSONObject(mPLTMessage.getContent());
            cardUId = Json.getValue(jsContent, "uid", "").toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return cardUId;
    }

    /**
     * Replaces the whole message content, and the getters see the new JSON on their next call.
     */
    public void setCardContent(JSONObject cardContent)
    {
        String stringCardContent = cardContent.toString();
        mPLTMessage.setContent(stringCardContent);
    }
}
