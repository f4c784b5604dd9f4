/*
 * One chat message as plain public fields; ChatTextAdapter reads type 0 as text and any other
 * value as a picture.
 */
package com.it7.sexychat;

class ChatTextItem {
    public String id = "";
    public String user_id = "";
    public String recipient_id = "";
    public String time = "";
    public String from = "";
    public int type = 0;
    public String message = "";
    public String picture = "";
    public String aws = "";

    public boolean must_show_date = false;
}
