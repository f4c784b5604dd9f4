/*
 * Turns the messages list into rows and loads it page by page from the server's
 * getMessagesList.php. The list ends in a loader row while more may follow; binding that row calls
 * fetchData, which posts the stored user id and password with currentPage, appends the returned
 * chats, advances the page and puts the loader back only if the reply's hasNext is 1. hasNext,
 * currentPage and itemsArrayList are public and are reset by MessagesActivity.reloadMessages,
 * which then adds one loader row to start again from page 0. Chat rows show the user, the last
 * message, an unread badge from Common.unreadMessagesHashMap, an optional time, a lock and an
 * avatar loaded with Picasso.
 */
package com.it7.sexychat;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

//************ Chats List Adapter *************
class MessagesAdapter extends ArrayAdapter<MessagesItem> {

    /**
     * 1 while the server has reported more pages; set from each reply's "hasNext", so the loader
     * row asks again only while it is 1.
     */
    public int hasNext = 1;
    /**
     * Zero-based index of the next page to request, increased by one after each reply whose
     * "content" and "hasNext" could be read.
     */
    public int currentPage = 0;
    // A page request is in flight: the loader row, bound again meanwhile, does not ask again
    private boolean loading = false;
    private final Context context;
    /**
     * The same list the ArrayAdapter was built with, so direct changes here are what the ListView
     * shows once notifyDataSetChanged is called.
     */
    public final ArrayList<MessagesItem> itemsArrayList;
    LayoutInflater inflater;

    public MessagesAdapter(Context context, ArrayList<MessagesItem> itemsArrayList) {

        super(context, R.layout.row_messages, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Reuses the recycled row and its ViewHolder when there is one, then binds either the loader
     * row or a chat row; both kinds share one layout and switch by hiding main_layout or
     * loader_layout.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.row_messages, parent, false);
            holder = new ViewHolder();

            holder.lock = (ImageView) convertView.findViewById(R.id.lock);
            holder.picture = (ImageView) convertView.findViewById(R.id.picture);
            holder.placeholder = (AVLoadingIndicatorView) convertView.findViewById(R.id.placeholder);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.badge = (TextView) convertView.findViewById(R.id.badge);
            holder.main_layout = (LinearLayout) convertView.findViewById(R.id.main_layout);
            holder.loader_layout = (RelativeLayout) convertView.findViewById(R.id.loader_layout);
            holder.loader_indicator = (AVLoadingIndicatorView) convertView.findViewById(R.id.loader_indicator);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tag the picture view with its row position
        holder.picture.setTag("iconView_"+position);

        if(itemsArrayList.get(position).isLoader){

            holder.main_layout.setVisibility(View.GONE);
            holder.loader_layout.setVisibility(View.VISIBLE);

            if(hasNext == 1) {

                holder.loader_indicator.setVisibility(View.VISIBLE);
                holder.loader_layout.setVisibility(View.VISIBLE);

                // Binding can happen many times while a request is in flight; fetchData's loading
                // flag keeps it to one request.
                fetchData();

            } else {

                holder.loader_indicator.setVisibility(View.GONE);
                holder.loader_layout.setVisibility(View.GONE);
            }

        } else{

            holder.main_layout.setVisibility(View.VISIBLE);
            holder.loader_layout.setVisibility(View.GONE);

            try {

                final JSONObject json = itemsArrayList.get(position).json;

                // Chat ids arrive as strings and are parsed to int to key
                // Common.unreadMessagesHashMap; a missing chat or user key or a non-numeric id
                // throws to the outer catch, and the rest of the row keeps what the recycled view
                // last showed.
                int current_chat_id = Integer.parseInt(json.getJSONObject("chat").getString("id"));
                int new_messages_count = 0;
                // A chat with no map entry counts as 0 unread; INVISIBLE rather than GONE keeps
                // the badge's space, so the row does not shift.
                if (Common.unreadMessagesHashMap.get(current_chat_id)!=null) new_messages_count = Common.unreadMessagesHashMap.get(current_chat_id);
                holder.badge.setText(""+ new_messages_count);

                if (new_messages_count > 0) {
                    holder.badge.setVisibility(View.VISIBLE);
                } else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }

                holder.username.setText(json.getJSONObject("user").getString("username"));

                String last_message = json.getJSONObject("chat").getString("last_message");
                // A last_message equal to one of the marker texts, compared after passing through
                // Common.getString, is shown as a short label instead of the raw text.
                if (last_message.equals(Common.getString("##-##Picture##-##"))) {
                    holder.message.setText(Common.getString("Picture"));
                } else if (last_message.equals(Common.getString("##-##Audio##-##"))) {
                    holder.message.setText(Common.getString("Audio"));
                } else {
                    holder.message.setText(last_message);
                }

                // Times appear only when the chats_show_time string resource is "1".
                if(context.getResources().getString(R.string.chats_show_time).equals("1")){
                    // A recycled row keeps no time of another chat
                    holder.time.setText("");
                    // An empty ts_lastupdate leaves the time blank.
                    if(!json.getJSONObject("chat").getString("ts_lastupdate").isEmpty()) {

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Server times are read as GMT and then shown in the device zone; e.g.
                        // 21:30 from the server shows as "Today 23:30" on a device at GMT+2 when
                        // that moment falls today.
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                        try {

                            Date date = formatter.parse(json.getJSONObject("chat").getString("ts_lastupdate"));

                            long timeInMilliseconds = date.getTime();
                            String final_timestring = "";

                            if(DateUtils.isToday(timeInMilliseconds)){

                                SimpleDateFormat todayFormatter = new SimpleDateFormat("HH:mm");
                                todayFormatter.setTimeZone(TimeZone.getDefault());
                                String timestring = todayFormatter.format(date);
                                final_timestring = Common.getString("Today") + " " + timestring;

                            } else if (Common.isYesterday(timeInMilliseconds)){

                                SimpleDateFormat todayFormatter = new SimpleDateFormat("HH:mm");
                                todayFormatter.setTimeZone(TimeZone.getDefault());
                                String timestring = todayFormatter.format(date);
                                final_timestring = Common.getString("Yesterday") + " " + timestring;

                            } else {

                                // Older than yesterday: relative wording with minute resolution
                                // within a week, and beyond a week the platform's date and time
                                // form.
                                final_timestring = DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                            }

                            holder.time.setText(final_timestring);

                        } catch (Exception e) {
                            // A parse failure only logs, and the time stays blank from the reset
                            // above.
                            e.printStackTrace();
                        }
                    }
                } else {
                    holder.time.setText("");
                }

                // The lock is hidden for a paid profile or when the chat's "is_chat" is "1", and
                // shown otherwise.
                if (Common.settings.getInt("profilePaid", 0) == 1) {
                    holder.lock.setVisibility(View.INVISIBLE);
                } else if (json.getJSONObject("chat").getString("is_chat").equals("1")) {
                    holder.lock.setVisibility(View.INVISIBLE);
                } else {
                    holder.lock.setVisibility(View.VISIBLE);
                }

                // Without an avatar, a gender of "0" gets the first placeholder drawable and any
                // other value gets the second.
                if(json.getJSONObject("user").getString("avatar_thumb").isEmpty()){

                    int res_id = R.drawable.user_placeholder_1;
                    if (!json.getJSONObject("user").getString("gender").equals("0")) {
                        res_id = R.drawable.user_placeholder_2;
                    }
                    final ViewHolder fHolder = holder;

                    // Both callbacks hide the loading indicator, so it goes away whether the image
                    // loads or not.
                    Picasso.with(context)
                            .load(res_id)
                            .into(holder.picture, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() { fHolder.placeholder.setVisibility(View.GONE); }
                                @Override
                                public void onError() {
                                    fHolder.placeholder.setVisibility(View.GONE);
                                }
                            });

                } else {
                    final ViewHolder fHolder = holder;

                    Picasso.with(context)
                            .load(json.getJSONObject("user").getString("avatar_thumb"))
                            .into(holder.picture, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    fHolder.placeholder.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    fHolder.placeholder.setVisibility(View.GONE);
                                }
                            });
                }
            } catch (Exception e){
                // A missing key in the row's JSON ends binding here; the row is still returned.
                e.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Caches the row's views in the view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView lock;
        ImageView picture;
        AVLoadingIndicatorView placeholder;
        TextView username;
        TextView message;
        TextView time;
        TextView badge;
        LinearLayout main_layout;
        RelativeLayout loader_layout;
        AVLoadingIndicatorView loader_indicator;
    }

    private void fetchData(){

        // Runs only while more pages exist and no request is in flight; the flag is cleared in
        // onSuccess and in both failure paths, so a failed page is requested again on the next
        // bind of the loader row.
        if(hasNext == 1 && !loading){
            loading = true;

            final String postURL = context.getResources().getString(R.string.kBaseUrlWeb)+"getMessagesList.php";

            RequestParams params = new RequestParams();
            params.put("bundle_id", Common.bundleId);
            params.put("bundle_version", Common.bundleVersion);
            params.put("id", Common.settings.getString("profileUserId", ""));
            params.put("password", Common.settings.getString("profilePassword", ""));
            params.put("page", currentPage);
            // The page size the server is asked for comes from the table_max_results resource.
            params.put("max_results", context.getResources().getInteger(R.integer.table_max_results));

            // The parameters contain the password, so only the URL is logged
            Common.log(postURL);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);

            client.post(postURL, params, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                    // Cleared before parsing, so a reply missing "content" or "hasNext" leaves the
                    // loader row in place, and that row asks again on its next bind.
                    loading = false;
                    try{
                        // Read first, so a reply without them changes nothing
                        JSONArray dataJson = json.getJSONArray("content");
                        hasNext = json.getInt("hasNext");
                        // E.g. after page 0 arrives with hasNext 1, currentPage becomes 1 and the
                        // re-added loader row asks for page 1 when it is bound.
                        currentPage = currentPage + 1;

                        // Add the content items
                        removeLoaderItem();
                        for(int i = 0; i < dataJson.length(); i++){

                            JSONObject contentJson = dataJson.getJSONObject(i);
                            MessagesItem mItem = new MessagesItem();
                            mItem.isLoader = false;
                            mItem.json = contentJson;
                            itemsArrayList.add(mItem);

                            Common.log(contentJson.toString());
                        }

                        // Without a next page the list ends here, so an empty one shows "No results"
                        if (hasNext == 1) addLoaderItem();
                        notifyDataSetChanged();

                    } catch (Exception e){
                        Common.log(postURL +" - ERROR: "+ e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    // The loader row is not removed, so it stays visible and retries when it is
                    // bound again.
                    loading = false;
                    e.printStackTrace();
                }

                // Delegates so a non-JSON failure clears the loading flag the same way as a JSON
                // one.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    // A body that is not JSON, such as an error page
                    onFailure(statusCode, headers, e, (JSONObject) null);
                }
            });
        }
    }

    public void removeLoaderItem(){
        // Removes only a trailing loader row; an empty list or a last chat row is left as it is.
        if(itemsArrayList.size() > 0 && itemsArrayList.get(itemsArrayList.size()-1).isLoader){
            itemsArrayList.remove(itemsArrayList.size()-1);
        }
    }

    /**
     * Does not check for an existing loader; the callers add one only after clearing the list or
     * removing the trailing one.
     */
    public void addLoaderItem(){

        MessagesItem item = new MessagesItem();
        item.isLoader = true;
        itemsArrayList.add(item);
    }
}
