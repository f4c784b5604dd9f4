/*
 * Robolectric tests that drive the video flow screen by screen: MainActivity asks for permissions
 * and starts MatchingVideoActivity, whose search leads to MatchedVideoActivity, whose Start opens
 * CallActivity or PremiumActivity; ChatTextActivity offers video calls and shows incoming ones. A
 * partner's side is played by posting to the web service's .php endpoints directly, and by reading
 * or removing the ring node at "video/<chat id>" in the realtime database. Which user the app acts
 * as comes from the default preferences that actAs writes, so one process can switch between me
 * and the peer mid-test. Each started screen is taken from its predecessor's started intents
 * through nextScreen. restore undoes the shared state a test may change: the paused choreographer,
 * the installed TestStore and Common.mService.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.TestStore;
import com.google.firebase.database.FirebaseDatabase;
import com.wang.avi.AVLoadingIndicatorView;

import org.bradarex.apprtc.CallActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Video matching, the match screen, the call, and incoming calls in a chat. */
public class VideoChatTest extends AppTestBase {

    /**
     * The four permissions the start button must request, in the order the first test asserts;
     * each result array passed to onRequestPermissionsResult below has one entry per permission,
     * in this order.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runs after every test, pass or fail, because the changes it undoes live in static state that
     * the next test would otherwise inherit.
     */
    @After
    public void restore() {
        // startSearch pauses frames and unpauses them only when it succeeds; an assertion failing
        // in between would leave animations paused for later tests.
        ShadowChoreographer.setPaused(false);
        TestStore.uninstall();
        // Only a TestStore billing service is set back to TestStore.UNPAID; any other value of
        // Common.mService is left as it is.
        if (Common.mService instanceof TestStore) {
            Common.mService = TestStore.UNPAID;
        }
    }

    /** Like waitFor, but moves the main looper's clock on too (polls, timers, animations are delayed). */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time; simulated time on the main looper advances
        // separately, by 100 ms per pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advancing the clock before the check lets delayed posts, poll timers and animation
            // frames due within those 100 ms run first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // The short real sleep gives other threads real time to deliver results between
            // passes.
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The node at a path of the database, as a listener gets it. */
    /** This device's user from now on, as LoginDoActivity stores it; paid as after a purchase answer. */
    static void actAs(String id, String username, String password, int paid) {
        // commit writes the four keys synchronously, so any activity created or click handled
        // after this call reads the new user; screens already open pick the user up only when they
        // read the preferences again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("profileUserId", id).putString("profileUsername", username)
                .putString("profilePassword", password).putInt("profilePaid", paid).commit();
    }

    private static CustomIndicatorLinesLong indicator(View view) throws Exception {
        // mIndicator is a private field of the library view, so reflection is the only way in; the
        // cast throws ClassCastException if the view was given another indicator type.
        Field field = AVLoadingIndicatorView.class.getDeclaredField("mIndicator");
        field.setAccessible(true);
        return (CustomIndicatorLinesLong) field.get(view);
    }

    /** The next screen the activity started, past its permission requests. */
    private static Intent nextScreen(Activity from) {
        // getNextStartedActivity consumes intents in the order they were started, so each call
        // moves on; requesting permissions is recorded as a started activity with
        // ACTION_REQUEST_PERMISSIONS, and those entries are dropped here.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        // Null when the activity started nothing else, which the permission-denied case relies on
        // to show that no search was opened.
        return next;
    }

    private static Intent nextScreen(Activity from, Class<?> type) {
        // Asserts a real screen was started and that its component is exactly the given class; the
        // returned intent is then started or has its extras checked.
        Intent next = nextScreen(from);
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible before it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the search: its lines indicator moves; the avatar shows a thumbnail of the gender's assets, then another. */
    private static MatchingVideoActivity startSearch(Activity from, String gender) throws Exception {
        // Animation frames run as the clock moves on, not all at once, while the indicator is watched
        ShadowChoreographer.setPaused(true);
        // Consumes the MatchingVideoActivity intent from the previous screen, so the caller must
        // already have triggered the search.
        MatchingVideoActivity activity = start(MatchingVideoActivity.class, nextScreen(from, MatchingVideoActivity.class));
        final ImageView avatar = (ImageView) activity.findViewById(R.id.avatar_imageview);
        // Kept by identity so the later waits can tell any new drawable from the placeholder.
        final Object placeholder = avatar.getDrawable();
        // A first 50 ms lets the indicator draw before its starting state is copied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        final CustomIndicatorLinesLong lines = indicator(activity.findViewById(R.id.avi2));
        // scaleFloats is changed in place, so without clone the copy would be the same array and
        // the comparison below could never see a change.
        final float[] linesBefore = lines.scaleFloats.clone();
        runUntil(() -> !Arrays.equals(linesBefore, lines.scaleFloats));
        // Unpaused here: frames only needed stepping while the indicator was watched, and the
        // thumbnail waits below also rely on the looper moving on.
        ShadowChoreographer.setPaused(false);

        runUntil(() -> avatar.getDrawable() != placeholder && avatar.getDrawable() instanceof BitmapDrawable);
        final Object firstThumb = avatar.getDrawable();
        // A second, different bitmap shows the avatar cycles through thumbnails instead of showing
        // one and stopping.
        runUntil(() -> avatar.getDrawable() != firstThumb && avatar.getDrawable() instanceof BitmapDrawable);
        Field thumb = MatchingVideoActivity.class.getDeclaredField("localThumbString");
        thumb.setAccessible(true);
        assertTrue(((String) thumb.get(activity)).matches("file:///android_asset/" + gender + "/\\d{3}\\.jpg"));
        return activity;
    }

    @Test
    public void videoStartAsksPermissionsMatchesAndStartsCall() throws Exception {
        String meId = loginAs("me", "secret1", 1);
        // Paid: the server's flag and a store that owns a subscription (the app checks both)
        server.setPaid("me", true);
        actAs(meId, "me", "secret1", 1);
        TestStore.install(RuntimeEnvironment.getApplication().getString(R.string.product1_sku));
        Common.mService = IInAppBillingService.Stub.asInterface(null);
        String peerId = signup("peer", "secret2", 0);
        // Gives the peer an avatar, so the match screen has a real thumbnail to swap in for its
        // placeholder.
        SavedChatsTest.uploadAvatar(peerId, "secret2");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The condition is already true, so this is a single waitFor pass, used only for the
        // startup work that pass lets run before the clicks.
        waitFor(() -> true);
        main.findViewById(R.id.button_type_chat_video).performClick();
        main.findViewById(R.id.man_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        // 11111 is the request code the start button uses; the same code is fed back in both
        // permission answers below.
        assertEquals(11111, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(VIDEO_PERMISSIONS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // Denied: the alert, no search
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(VIDEO_PERMISSIONS);
        // -1 is PackageManager.PERMISSION_DENIED for each of the four permissions; 0 below is
        // PERMISSION_GRANTED.
        main.onRequestPermissionsResult(11111, VIDEO_PERMISSIONS, new int[] {-1, -1, -1, -1});
        assertEquals("You need to enable video camera and microphone permissions to use this feature.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextScreen(main));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VIDEO_PERMISSIONS);
        main.onRequestPermissionsResult(11111, VIDEO_PERMISSIONS, new int[] {0, 0, 0, 0});
        // Granting lets the same MainActivity go on to open the search with the man filter, so the
        // avatar cycles through the man assets.
        final MatchingVideoActivity matching = startSearch(main, "man");

        // The search polls startConversationVideo.php: the peer finds me waiting, my next poll has the match
        String chatId = post("startConversationVideo.php", "id", peerId, "password", "secret2", "gender", "0")
                .getJSONObject("content").getJSONObject("chat").getString("id");
        // peek does not consume the intent, so nextScreen can still take and check it.
        runUntil(() -> shadowOf(matching).peekNextStartedActivity() != null);
        Intent matchedIntent = nextScreen(matching, MatchedVideoActivity.class);
        MatchedVideoActivity matched = start(MatchedVideoActivity.class, matchedIntent);
        assertEquals("peer", text(matched, R.id.matchedvideo_username));
        // The peer's thumbnail (40 px wide) in place of the placeholder (48 px), whenever Picasso sets it
        final ImageView avatar = (ImageView) matched.findViewById(R.id.matchedvideo_avatar);
        runUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);
        assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        // Skip searches again with the same filter
        matched.findViewById(R.id.matchedvideo_skip_button).performClick();
        Intent again = nextScreen(matched, MatchingVideoActivity.class);
        // The man button maps to filter 1: Skip passes the same filter on, and the new search is
        // not a fake one.
        assertEquals(1, again.getIntExtra("genderSelected", -1));
        assertFalse(again.getBooleanExtra("fakeMatch", true));

        // Start opens the live call for that chat
        MatchedVideoActivity matched2 = start(MatchedVideoActivity.class, matchedIntent);
        matched2.findViewById(R.id.matchedvideo_start_button).performClick();
        Intent call = nextScreen(matched2, CallActivity.class);
        assertEquals(chatId, call.getStringExtra("org.bradarex.apprtc.ROOMID"));
        assertEquals(peerId, call.getStringExtra("org.bradarex.apprtc.USERID"));
        // Starting from a match makes this a live-chat call, unlike the saved-chat call in the
        // calling test.
        assertTrue(call.getBooleanExtra("org.bradarex.apprtc.ISLIVECHAT", false));
    }

    @Test
    public void unpaidVideoMatchIsFakeAndStartOpensPremium() throws Exception {
        loginAs("me", "secret1", 0);
        // With random profiles enabled and no partner waiting, the search is expected to produce a
        // made-up match.
        server.setRandomEnabled(true);
        // Granted up front, so the start button goes straight to the search without the denial
        // branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VIDEO_PERMISSIONS);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The wait ends once the app has stored the server's random_enabled flag in
        // Common.settings.
        waitFor(() -> Common.settings.getBoolean("random_enabled", false));
        main.findViewById(R.id.button_type_chat_video).performClick();
        main.findViewById(R.id.woman_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        final MatchingVideoActivity matching = startSearch(main, "woman");
        // Recreated, the search keeps its filter
        ActivityController<MatchingVideoActivity> recreated = Robolectric.buildActivity(MatchingVideoActivity.class, matching.getIntent()).setup().recreate();
        assertEquals("Woman", text(recreated.get(), R.id.gender_textview));
        // Taken down before the original search is watched, so only that search goes on running.
        recreated.pause().stop().destroy();

        // No peer exists in this test, so the match that arrives is the made-up one.
        runUntil(() -> shadowOf(matching).peekNextStartedActivity() != null);
        Intent matchedIntent = nextScreen(matching, MatchedVideoActivity.class);
        JSONObject fake = new JSONObject(matchedIntent.getStringExtra("currentChat")).getJSONObject("user");
        assertTrue(fake.getString("local_thumb").startsWith("file:///android_asset/woman/"));
        // Recreated, the match screen keeps the match and its mode
        final MatchedVideoActivity matched = Robolectric.buildActivity(MatchedVideoActivity.class, matchedIntent).setup().recreate().get();
        // The "\\A" delimiter reads the whole raw resource as one token; the displayed name must
        // be one of its whitespace-separated words.
        String names = new Scanner(matched.getResources().openRawResource(R.raw.woman)).useDelimiter("\\A").next();
        assertTrue(Arrays.asList(names.split("\\s+")).contains(text(matched, R.id.matchedvideo_username)));
        runUntil(() -> ((ImageView) matched.findViewById(R.id.matchedvideo_avatar)).getDrawable() instanceof BitmapDrawable);

        matched.findViewById(R.id.matchedvideo_start_button).performClick();
        // Start on a made-up match sends an unpaid user to PremiumActivity instead of a call.
        nextScreen(matched, PremiumActivity.class);
    }

    /** A live video match between me and the peer, and the call that its match screen's Start opens. */
    private Intent liveCallIntent(String meId, String peerId) throws Exception {
        // Both sides use filter 0, which accepts any gender: the peer's poll only queues it
        // ("nomatch"), and my poll then matches it and returns {chat, user} with the peer as user.
        post("startConversationVideo.php", "id", peerId, "password", "secret2", "gender", "0");
        JSONObject match = post("startConversationVideo.php", "id", meId, "password", "secret1", "gender", "0").getJSONObject("content");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchedVideoActivity.class);
        intent.putExtra("currentChat", match.toString());
        intent.putExtra("typeSelected", 1);
        MatchedVideoActivity matched = start(MatchedVideoActivity.class, intent);
        matched.findViewById(R.id.matchedvideo_start_button).performClick();
        return nextScreen(matched, CallActivity.class);
    }

    @Test
    public void callRingsPeerConnectsMutesAndHangsUp() throws Exception {
        String meId = loginAs("me", "secret1", 0);
        String peerId = signup("peer", "secret2", 1);
        Intent callIntent = liveCallIntent(meId, peerId);
        // The ring node sits under "video/" followed by the room id, which is the chat id.
        final String ringPath = "video/" + callIntent.getStringExtra("org.bradarex.apprtc.ROOMID");

        CallActivity call = start(CallActivity.class, callIntent);
        // Starting the call writes the ring; waiting for it makes the node available for the
        // checks below.
        waitFor(() -> value(ringPath) != null);
        // The node holds the peer's id as user_id and mine as recipient_id, as the two assertions
        // below require.
        Map<?, ?> ring = (Map<?, ?>) value(ringPath);
        assertEquals(peerId, ring.get("user_id"));
        assertEquals(meId, ring.get("recipient_id"));
        assertEquals("peer", text(call, R.id.username));
        assertEquals("Connecting to videochat", text(call, R.id.connecting_textview));
        // calling_layout stays visible while the ring is up, i.e. until the other side answers.
        assertEquals(View.VISIBLE, call.findViewById(R.id.calling_layout).getVisibility());

        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        ImageView mic = (ImageView) call.findViewById(R.id.button_call_toggle_mic);
        // Each click toggles the system microphone mute and swaps the button's drawable; two
        // clicks return to the starting state.
        mic.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.audio_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        mic.performClick();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.audio_on, shadowOf(mic.getDrawable()).getCreatedFromResId());

        // Stop (shown in a live call) hangs up: the ring is removed, the screen closes
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_stop).getVisibility());
        call.findViewById(R.id.button_stop).performClick();
        assertTrue(call.isFinishing());
        // Hanging up deletes the ring node, so a waiting peer stops seeing the call.
        assertNull(value(ringPath));

        // Calling again: the peer answers by taking the ring away, and the indicator hides
        final CallActivity call2 = start(CallActivity.class, callIntent);
        waitFor(() -> value(ringPath) != null);
        // Removing the node plays the peer's answer; the caller reacts by hiding its calling
        // indicator.
        FirebaseDatabase.getInstance().getReference(ringPath).removeValue();
        waitFor(() -> call2.findViewById(R.id.calling_layout).getVisibility() == View.GONE);

        // A call from a saved chat has no Stop
        Intent savedChatCall = new Intent(callIntent).putExtra("org.bradarex.apprtc.ISLIVECHAT", false);
        assertEquals(View.GONE, start(CallActivity.class, savedChatCall).findViewById(R.id.layout_stop).getVisibility());
    }

    @Test
    public void reportAndBlockFromCall() throws Exception {
        String meId = loginAs("me", "secret1", 0);
        String peerId = signup("peer", "secret2", 1);
        Intent callIntent = liveCallIntent(meId, peerId);
        final String ringPath = "video/" + callIntent.getStringExtra("org.bradarex.apprtc.ROOMID");
        final CallActivity call = start(CallActivity.class, callIntent);
        waitFor(() -> value(ringPath) != null);

        call.findViewById(R.id.button_report).performClick();
        // Item 0 of the report dialog sends a report; the wait ends on the success message, and
        // closing it must leave the call open.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Your report has been sent successfully.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(call.isFinishing());

        call.findViewById(R.id.button_report).performClick();
        // Item 4 blocks the peer: a confirmation follows, then the "blocked" message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitFor(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("This user has been blocked"));
        // The web service leaves out chats between blocked users, so the match chat no longer
        // appears in my list.
        assertEquals(0, post("getMessagesList.php", "id", meId, "password", "secret1", "page", "0", "max_results", "20")
                .getJSONArray("content").length());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the blocked message ends the call, which also removes its ring.
        waitFor(() -> call.isFinishing());
        assertNull(value(ringPath));
    }

    private static Intent liveChatIntent(JSONObject chat) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatTextActivity.class)
                .putExtra("currentChat", chat.toString()).putExtra("isLiveChat", true);
    }

    @Test
    public void chatVideoButtonAndIncomingCall() throws Exception {
        String meId = loginAs("me", "secret1", 0);
        String peerId = signup("peer", "secret2", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VIDEO_PERMISSIONS);
        // The peer's first poll queues it, my poll matches it and leaves the chat pending for the
        // peer, and its second poll collects that chat, so mine and theirs describe the same chat
        // from each side.
        post("startConversationNew.php", "id", peerId, "password", "secret2", "gender", "0");
        JSONObject mine = post("startConversationNew.php", "id", meId, "password", "secret1", "gender", "0").getJSONObject("content");
        JSONObject theirs = post("startConversationNew.php", "id", peerId, "password", "secret2", "gender", "0").getJSONObject("content");
        String chatId = mine.getJSONObject("chat").getString("id");
        final String ringPath = "video/" + chatId;

        // My chat: the video button opens the premium page for an unpaid user, the call for a paid one
        ChatTextActivity myChat = start(ChatTextActivity.class, liveChatIntent(mine));
        myChat.findViewById(R.id.button_video).performClick();
        nextScreen(myChat, PremiumActivity.class);
        // The open chat reads the preferences again at the click, so the second click sees a paid
        // user and opens the call.
        actAs(meId, "me", "secret1", 1);
        myChat.findViewById(R.id.button_video).performClick();
        Intent callIntent = nextScreen(myChat, CallActivity.class);
        assertEquals(chatId, callIntent.getStringExtra("org.bradarex.apprtc.ROOMID"));
        assertEquals(peerId, callIntent.getStringExtra("org.bradarex.apprtc.USERID"));
        CallActivity call = start(CallActivity.class, callIntent);
        waitFor(() -> value(ringPath) != null);

        // The peer's open chat (the peer unpaid) shows the call; it hides when the ring goes away
        actAs(peerId, "peer", "secret2", 0);
        ActivityController<ChatTextActivity> peerController = Robolectric.buildActivity(ChatTextActivity.class, liveChatIntent(theirs)).setup();
        ChatTextActivity peerChat = peerController.get();
        final View popup = peerChat.findViewById(R.id.layout_incomingvideo);
        waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertEquals("me is calling you.\nTap to join the videochat now.", text(peerChat, R.id.button_incomingvideo));
        // Back in the chat while it still rings, the popup shows again
        peerController.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Stopping my call removes the ring, which hides the peer's popup.
        call.findViewById(R.id.button_stop).performClick();
        waitFor(() -> popup.getVisibility() == View.GONE);

        // I call again; a tap on the popup joins the same call, and both sides are connected
        actAs(meId, "me", "secret1", 1);
        // Only create runs while the preferences name me, so the call is placed by me; the rest of
        // its lifecycle and the peer's chat then run with the peer's preferences.
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, callIntent).create();
        actAs(peerId, "peer", "secret2", 0);
        final CallActivity call2 = controller.start().postCreate(null).resume().visible().get();
        waitFor(() -> popup.getVisibility() == View.VISIBLE);
        peerChat.findViewById(R.id.button_incomingvideo).performClick();
        Intent joinIntent = nextScreen(peerChat, CallActivity.class);
        assertEquals(chatId, joinIntent.getStringExtra("org.bradarex.apprtc.ROOMID"));
        // From the peer's side the other party is me, so the joining call carries my id as USERID
        // but the same room.
        assertEquals(meId, joinIntent.getStringExtra("org.bradarex.apprtc.USERID"));
        final CallActivity joined = start(CallActivity.class, joinIntent);
        // Both calling indicators hide only once the two calls have connected.
        waitFor(() -> joined.findViewById(R.id.calling_layout).getVisibility() == View.GONE
                && call2.findViewById(R.id.calling_layout).getVisibility() == View.GONE);
        // Joining removes the ring, so no popup remains for the call that was answered.
        assertNull(value(ringPath));
    }
}
