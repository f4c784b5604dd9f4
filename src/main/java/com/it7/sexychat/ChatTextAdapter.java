/*
 * Binds chat messages to list rows. getView reuses a row and its ViewHolder when the list passes
 * one back. It aligns the bubble right when the message's user_id matches the stored profileUserId
 * and left otherwise. It shows a formatted time only when must_show_date is set, and then shows
 * either the text (type 0) or a picture loaded with Picasso and rounded by RoundRectTransform.
 * Tapping a picture opens it full screen in a zoomable PhotoView that closes on a tap outside the
 * photo. itemsArrayList is the same list handed to ArrayAdapter, so getView and the adapter's
 * count both read one list.
 */
package com.it7.sexychat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

class ChatTextAdapter extends ArrayAdapter<ChatTextItem> {

    private final Context context;
    /**
     * getView reads this list by position, so every position the list view asks for must exist in
     * it.
     */
    public final ArrayList<ChatTextItem> itemsArrayList;
    LayoutInflater inflater;

    public ChatTextAdapter(Context context, ArrayList<ChatTextItem> itemsArrayList) {
        super(context, R.layout.row_chattext , itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final ChatTextAdapter.ViewHolder holder;

        // A new row is inflated only when there is none to recycle; the holder stored as the row's
        // tag avoids repeating findViewById on reuse.
        if( rowView == null) {
            rowView = inflater.inflate(R.layout.row_chattext, parent, false);
            holder = new ChatTextAdapter.ViewHolder();

            holder.picture = (ImageView)rowView.findViewById(R.id.picture);
            holder.message = (TextView)rowView.findViewById(R.id.message);
            holder.time = (TextView)rowView.findViewById(R.id.time);
            holder.layout = (LinearLayout)rowView.findViewById(R.id.layout);

            rowView.setTag(holder);

        } else {

            holder = (ChatTextAdapter.ViewHolder)rowView.getTag();

        }

        // The tag is "iconView_" plus the position, for example "iconView_3" for the fourth row,
        // and it is reset on every bind because a recycled row may have shown another position.
        holder.picture.setTag("iconView_" + position);

        String messageUser = itemsArrayList.get(position).user_id;

        int type = itemsArrayList.get(position).type;

        // Fresh layout params are made on each bind, so gravity set during an earlier use of a
        // recycled row never carries over.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A sender id equal to the stored profileUserId is the device user's own message, placed
        // right with the outgoing bubble; any other sender is placed left.
        if (messageUser.equals(Common.settings.getString("profileUserId", ""))) { // right

            if (type == 0) {
                holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatto_bg_normal));
            } else {
                holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatto_bg_normal));
            }

            lp.gravity = Gravity.RIGHT;
        } else { // left
            if (type == 0) {
                holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatfrom_bg_normal));
            } else {
                holder.layout.setBackground(context.getResources().getDrawable(R.drawable.chatfrom_bg_normal));
            }

            lp.gravity = Gravity.LEFT;
        }

        holder.layout.setLayoutParams(lp);

        if (itemsArrayList.get(position).must_show_date) {
            // Stored times are parsed as "yyyy-MM-dd HH:mm:ss" in GMT, and the clock parts below
            // format them in the device's zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                final Date date = sdf.parse(itemsArrayList.get(position).time);

                long when = date.getTime();
                String txtTime = "";

                // For example, a message stored at 14:05 today, read on a device at GMT+2, shows
                // the translated "Today" and 16:05; yesterday's messages get the translated
                // "Yesterday" and the clock time, and older ones fall through to the platform's
                // relative string.
                if (DateUtils.isToday(when)) {
                    SimpleDateFormat sdfClock = new SimpleDateFormat("HH:mm");
                    sdfClock.setTimeZone(TimeZone.getDefault());
                    txtTime = Common.getString("Today") + " " + sdfClock.format(date);
                } else if (Common.isYesterday(when)) {
                    SimpleDateFormat sdfClock = new SimpleDateFormat("HH:mm");
                    sdfClock.setTimeZone(TimeZone.getDefault());
                    txtTime = Common.getString("Yesterday") + " " + sdfClock.format(date);
                } else {
                    // The resolution is minutes, and anything older than a week is shown as a date
                    // rather than a relative phrase.
                    txtTime = DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.WEEK_IN_MILLIS,
                            0).toString();
                }

                holder.time.setText( txtTime );

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // Type 0 is plain text; any other type value is treated as a picture whose location is in
        // the picture field.
        if (type == 0) {
            holder.message.setText( itemsArrayList.get(position).message );
            holder.message.setVisibility(View.VISIBLE);
            holder.picture.setVisibility(View.GONE);
        } else {
            holder.message.setVisibility(View.GONE);
            holder.picture.setVisibility(View.VISIBLE);

            Picasso.with(context).load(itemsArrayList.get(position).picture).transform(new RoundRectTransform()).into(holder.picture);

            // Captured for the click listener, which is replaced on every bind, so a tap always
            // opens the picture of the row's current item.
            final String pictureUri = itemsArrayList.get(position).picture;

            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Full-screen zoomable preview of the picture
                    final Dialog builder = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A translucent black from black_alpha_30 sits behind the photo, and the
                    // window fills the screen.
                    builder.getWindow().setBackgroundDrawable(new ColorDrawable( context.getResources().getColor(R.color.black_alpha_30) ));
                    builder.getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });


                    PhotoView photoView = new PhotoView(context);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    Picasso.with(context).load(pictureUri).into(photoView);

                    // Only taps outside the drawn photo close the preview; taps on the photo are
                    // left to PhotoView for zooming.
                    photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                        @Override
                        public void onOutsidePhotoTap(ImageView imageView) {
                            builder.dismiss();
                        }
                    });

                    builder.addContentView(photoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    builder.show();

                }
            });
        }

        return rowView;
    }

    /**
     * The four views of one row, looked up once when the row is inflated and then reused through
     * the row's tag.
     */
    static class ViewHolder {
        TextView message;
        ImageView picture;
        TextView time;
        LinearLayout layout;
    }


}
