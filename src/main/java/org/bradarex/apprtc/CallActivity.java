package org.bradarex.apprtc;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.it7.sexychat.Common;
import com.it7.sexychat.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hosts CallFragment for a video call in room ROOMID with the user USERID. No media engine runs
 * here: the call is signalled on video/<ROOMID>, the node ChatTextActivity watches. A node whose
 * user_id is the called user is a ring (the same fields as a chat message, with recipient_id the
 * caller). The called side answers by removing it, and both sides are then connected.
 */
public class CallActivity extends Activity implements CallFragment.OnCallEvents {

    private CallFragment callFragment;
    private AudioManager audioManager;

    private DatabaseReference videoRef;
    private ValueEventListener videoValueEventListener;

    private String myUserId = "";
    private String peerUserId = "";
    private boolean micEnabled = true;
    private boolean ringing = false;
    private boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);

        new Common(this,this);

        Intent intent = getIntent();
        String roomId = intent.getStringExtra("org.bradarex.apprtc.ROOMID");
        peerUserId = intent.getStringExtra("org.bradarex.apprtc.USERID");
        myUserId = Common.settings.getString("profileUserId", "");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The fragment reads its settings (room, user, username, live flag) from the extras.
        callFragment = new CallFragment();
        callFragment.setArguments(intent.getExtras());
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.call_fragment_container, callFragment);
        ft.commit();
        // The fragment is added now, so its view exists once onCreate has returned, before the
        // first value of the node can hide its calling indicator.
        getFragmentManager().executePendingTransactions();

        videoRef = FirebaseDatabase.getInstance().getReference("video").child(roomId);

        videoValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                String ringUserId = null;
                Object value = snapshot.getValue();
                if (value instanceof Map) {
                    Object userId = ((Map) value).get("user_id");
                    if (userId != null) {
                        ringUserId = userId.toString();
                    }
                }

                if (myUserId.equals(ringUserId)) {
                    // The peer rings me: removing the ring answers it. Connected is set first,
                    // so the empty node that follows does not ring back.
                    ringing = false;
                    callConnected();
                    videoRef.removeValue();
                }
                else if (ringing) {
                    // My ring is gone: the peer has answered.
                    if (ringUserId == null || !ringUserId.equals(peerUserId)) {
                        ringing = false;
                        callConnected();
                    }
                }
                else if (!connected) {
                    // Ring the peer, who sees "<name> is calling you" in the chat.
                    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("gmt"));

                    Map<String, Object> ring = new HashMap<String, Object>();
                    ring.put("user_id", peerUserId);
                    ring.put("recipient_id", myUserId);
                    ring.put("time", dateFormatGmt.format(new Date()));
                    ring.put("type", 0);

                    ringing = true;
                    videoRef.setValue(ring);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };

        videoRef.addValueEventListener(videoValueEventListener);
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void callConnected() {
        connected = true;
        callFragment.hideCallingIndicator();
    }

    private void disconnect() {
        if (videoValueEventListener != null) {
            videoRef.removeEventListener(videoValueEventListener);
            videoValueEventListener = null;
            videoRef.removeValue();
        }
        // The microphone mute is a device-wide setting, so it is not left on after the call.
        if (!micEnabled) {
            micEnabled = true;
            audioManager.setMicrophoneMute(false);
        }
    }

    // CallFragment.OnCallEvents interface implementation.

    @Override
    public void onCallHangUp() {
        disconnect();
        finish();
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    @Override
    public boolean onToggleMic() {
        micEnabled = !micEnabled;
        audioManager.setMicrophoneMute(!micEnabled);
        return micEnabled;
    }
}
