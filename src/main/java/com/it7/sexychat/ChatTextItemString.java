/*
 * Carries the same fields as ChatTextItem, except that type is a string defaulting to "0" instead
 * of an int.
 */
package com.it7.sexychat;

class ChatTextItemString {
    public String id = "";
    public String user_id = "";
    public String recipient_id = "";
    public String time = "";
    public String from = "";
    public String type = "0";
    public String message = "";
    public String picture = "";
    public String aws = "";

    public boolean must_show_date = false;
}
