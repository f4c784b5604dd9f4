/*
 * One list row: a chat's JSON, or a loader placeholder.
 */
package com.it7.sexychat;

import org.json.JSONObject;

class MessagesItem {

    public Boolean isLoader = false;
    public JSONObject json = new JSONObject();

    public MessagesItem(){

    }
}
