/*
 * Drives the text chat end to end through the base class's server and database helpers: matching
 * by polling, the live chat's messages, typing and connection state, report and block, picture
 * upload, and the closed screen. users() logs one user in and signs a second up. liveChat() builds
 * on it: the peer polls first so that my next poll returns the pairing, and the chat screen opens
 * with that content. tick() moves the main looper's clock so the screens' timers fire. next() pops
 * the screens the app started, and started() builds them from those same intents.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Text chat: matching, the live chat, report and block, pictures, closing. */
public class TextChatTest extends AppTestBase {

    /**
     * These are the ids returned for the two accounts. They are the id sent with polls and the
     * user part of database paths such as typing/<id>/1 and badges/<id>/1.
     */
    private String me, peer;

    /** Like waitFor, but also moves the main looper's clock on, for the screens' delayed posts. */
    private static void tick(Callable<Boolean> condition) throws Exception {
        // The deadline is in real time, while each round moves the looper's clock by 250 ms. A
        // screen timer due 5 s later therefore fires after 20 rounds, with only about 200 ms of
        // sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    /** The next screen the app started, of the expected class (the permission request has no component). */
    private static Intent next(Class<? extends Activity> type) throws Exception {
        // This is a one-element array because the lambda cannot assign to a local variable.
        final Intent[] next = new Intent[1];
        // Each call removes one started intent from the queue. Intents with no component are
        // consumed and the wait goes on, so only the first intent that names a screen is returned.
        tick(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        // If the first screen started is a different one, the test fails instead of skipping it,
        // so the order of started screens is checked too.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
        // The screen is built from the exact intent the app sent, so its extras reach onCreate;
        // setup() then takes it through create, start, resume and visible.
        return Robolectric.buildActivity(type, next(type)).setup();
    }

    private static boolean logged(String message) {
        // Only entries under the Common tag are searched, and the whole message must match.
        return ShadowLog.getLogsForTag("Common").stream().anyMatch(l -> l.msg.equals(message));
    }

    private JSONObject poll(String id, String password) throws Exception {
        // In these tests a user who polls alone gets result nomatch and stays waiting. A later
        // poll by the other user gets the chat under content.
        return post("startConversationNew.php", "id", id, "password", password, "gender", "0", "conversationStartCount", "0");
    }

    /** Me (a man) logged in and a woman; the main screen signed in to the database. */
    private MainActivity users() throws Exception {
        me = loginAs("firstuser", "secret1", 0);
        peer = signup("seconduser", "secret2", 1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Tests read and write the database after this point, so they must wait until the main
        // screen has signed in.
        waitFor(() -> Common.connectedToFirebase);
        return main;
    }

    /** The two users matched on the server and my live chat with the peer open, as MatchedTextActivity opens it. */
    private ActivityController<ChatTextActivity> liveChat() throws Exception {
        users();
        // The peer has to be the one waiting; otherwise my poll on the next line would also come
        // back nomatch.
        assertEquals("nomatch", poll(peer, "secret2").getString("result"));
        JSONObject chat = poll(me, "secret1").getJSONObject("content");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatTextActivity.class)
                .putExtra("currentChat", chat.toString()).putExtra("isLiveChat", true);
        ActivityController<ChatTextActivity> controller = Robolectric.buildActivity(ChatTextActivity.class, intent).setup();
        // The condition is already true, so this call is made for the looper work waitFor does,
        // letting the chat screen's startup posts run before the test acts.
        waitFor(() -> true);
        return controller;
    }

    /**
     * Builds a raw chat message as the app stores it. Pushing it under chats/1/messages acts as
     * the other side writing; type 0 is a text message, as opposed to the type 1 of the picture
     * test.
     */
    private static Map<String, Object> message(String from, String to, String text) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("user_id", from);
        m.put("recipient_id", to);
        m.put("message", text);
        m.put("time", "2020-01-01 10:00:00");
        m.put("type", 0);
        return m;
    }

    private static ChatTextAdapter adapter(Activity chat) {
        return (ChatTextAdapter) ((ListView) chat.findViewById(R.id.listview_messages)).getAdapter();
    }

    private static View row(Activity chat, int position) {
        ListView list = chat.findViewById(R.id.listview_messages);
        // A new row is built with no view to recycle, so it reflects the adapter's item even if
        // the list has not laid that row out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void matchingPairsTwoUsersThenSkipSearchesAgainAndStartOpensTheChat() throws Exception {
        MainActivity main = users();
        // The peer waits first, so the search started by Start is paired with them at once.
        assertEquals("nomatch", poll(peer, "secret2").getString("result"));
        main.findViewById(R.id.button_type_chat_text).performClick();
        main.findViewById(R.id.everyone_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        // The search screen comes first; only its class is checked before the match screen opens.
        started(MatchingTextActivity.class);

        ActivityController<MatchedTextActivity> matched = started(MatchedTextActivity.class);
        assertEquals("seconduser", text(matched.get(), R.id.matchedtext_username));
        // The chat id is kept so the test can check that starting later opens this same
        // conversation.
        String chatId = new JSONObject(matched.getIntent().getStringExtra("currentChat")).getJSONObject("chat").getString("id");

        matched.get().findViewById(R.id.matchedtext_skip_button).performClick();
        assertTrue(matched.get().isFinishing());
        waitFor(() -> logged("Conversation closed"));
        // The new search keeps the everyone filter, which travels as genderSelected 0; a result of
        // -1 would mean the extra is missing.
        assertEquals(0, next(MatchingTextActivity.class).getIntExtra("genderSelected", -1));
        // The skipped match is not handed to the peer's next search
        assertEquals("nomatch", poll(peer, "secret2").getString("result"));

        // The screen is rebuilt from the same intent, so Start can be tried on the match that was
        // just skipped.
        MatchedTextActivity again = Robolectric.buildActivity(MatchedTextActivity.class, matched.getIntent()).setup().get();
        again.findViewById(R.id.matchedtext_start_button).performClick();
        Intent chat = next(ChatTextActivity.class);
        assertTrue(chat.getBooleanExtra("isLiveChat", false));
        assertEquals(chatId, new JSONObject(chat.getStringExtra("currentChat")).getJSONObject("chat").getString("id"));
    }

    @Test
    public void matchingGivesUpAfterThirtyPolls() throws Exception {
        loginAs("firstuser", "secret1", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchingTextActivity.class)
                .putExtra("typeSelected", 0).putExtra("genderSelected", 0).putExtra("fakeMatch", false);
        MatchingTextActivity matching = Robolectric.buildActivity(MatchingTextActivity.class, intent).setup().get();
        // tick lets the polling timer run through its rounds. The failure toast appears while the
        // screen is still open, as the next assertion shows, and the screen closes only after
        // that.
        tick(() -> "We weren't able to find the right match for you. Please retry.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(matching.isFinishing());
        tick(matching::isFinishing);
        // The polls and the last call send the password; the log does not show it
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("secret1")));
    }

    @Test
    public void recreatedMatchingKeepsItsFilterAndALeftOneOpensNoChat() throws Exception {
        me = loginAs("firstuser", "secret1", 0);
        peer = signup("seconduser", "secret2", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchingTextActivity.class)
                .putExtra("typeSelected", 0).putExtra("genderSelected", 2).putExtra("fakeMatch", false);
        // recreate() destroys and rebuilds the screen, so the label shows whether the filter
        // survived; genderSelected 2 is displayed as Woman.
        ActivityController<MatchingTextActivity> matching = Robolectric.buildActivity(MatchingTextActivity.class, intent).setup().recreate();
        assertEquals("Woman", text(matching.get(), R.id.gender_textview));

        // With no poll of mine in flight the peer polls, so my next poll gets the match; the screen
        // is left before its answer comes
        java.lang.reflect.Field pending = MatchingTextActivity.class.getDeclaredField("startConversationTimerPendingRequest");
        pending.setAccessible(true);
        waitFor(() -> !pending.getBoolean(matching.get()));
        poll(peer, "secret2");
        // Tasks are run one at a time until my next poll is in flight, so its answer is still
        // pending when the screen is paused and stopped.
        while (!pending.getBoolean(matching.get())) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        matching.pause().stop();
        // This log line shows the match answer arrived. The screen was stopped by then, so no chat
        // screen may be started and the screen must not be finishing.
        waitFor(() -> ShadowLog.getLogsForTag("Common").stream().anyMatch(l -> l.msg.startsWith("starting CHAT:")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(matching.get().isFinishing());
    }

    @Test
    public void matchingEndsWithTheErrorOnAnErrorPage() throws Exception {
        loginAs("firstuser", "secret1", 0);
        // The server is stopped in the finally block, so its error pages do not affect later tests
        // even if an assertion fails.
        HttpServer pages = errorPages();
        try {
            MatchingTextActivity matching = Robolectric.buildActivity(MatchingTextActivity.class).setup().get();
            tick(() -> "There has been an error during the operation, please retry.".equals(ShadowToast.getTextOfLatestToast()));
            tick(matching::isFinishing);
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void startAsksToLogInAndOffersPremiumForAGenderFilterWithoutRandomProfiles() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> true);
        // With no one logged in, Start leads to the login screen.
        main.findViewById(R.id.start_button).performClick();
        next(LoginActivity.class);

        loginAs("firstuser", "secret1", 0);
        // Random profiles are not enabled here, so picking a gender filter sends Start to the
        // premium screen.
        main.findViewById(R.id.woman_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        next(PremiumActivity.class);
    }

    @Test
    public void fakeMatchShowsANameFromTheListAndStartOffersPremium() throws Exception {
        loginAs("firstuser", "secret1", 0);
        server.setRandomEnabled(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The main screen copies the server's setting into Common.settings; Start is pressed only
        // after that has happened.
        waitFor(() -> Common.settings.getBoolean("random_enabled", false));
        main.findViewById(R.id.man_button).performClick();
        main.findViewById(R.id.start_button).performClick();
        // With random profiles on, the same gender filter gives a fake match instead of premium.
        assertTrue(started(MatchingTextActivity.class).getIntent().getBooleanExtra("fakeMatch", false));

        // Recreated, the match screen keeps the match and its mode
        MatchedTextActivity matched = started(MatchedTextActivity.class).recreate().get();
        String name = text(matched, R.id.matchedtext_username);
        // The name is passed as the failure message so a wrong name is shown.
        assertTrue(name, Arrays.asList("Marco", "Luca", "David", "James", "Leon", "Paul", "Alex", "Tom", "Daniel", "Max").contains(name));
        matched.findViewById(R.id.matchedtext_start_button).performClick();
        next(PremiumActivity.class);
    }

    @Test
    public void liveChatSendsAndReceivesOnlyNewMessages() throws Exception {
        // This message is written before the chat opens; the count of 0 below shows the live chat
        // lists only messages added after it starts.
        FirebaseDatabase.getInstance().getReference("chats/1/messages").push().setValue(message("2", "1", "before"));
        ChatTextActivity chat = liveChat().get();
        assertEquals(0, adapter(chat).getCount());

        EditText field = chat.findViewById(R.id.edittext_message);
        field.setText("Hello there");
        chat.findViewById(R.id.button_send_message).performClick();
        // The field is cleared as soon as Send is pressed, before the message shows up in the
        // list.
        assertEquals("", field.getText().toString());
        waitFor(() -> adapter(chat).getCount() == 1);
        assertEquals("Hello there", adapter(chat).getItem(0).message);
        assertEquals(me, adapter(chat).getItem(0).user_id);
        // After one sent message, the value under the peer's badges path for chat 1 is the string
        // 1.
        assertEquals("1", value("badges/" + peer + "/1"));
        // The time is checked for the shape yyyy-MM-dd HH:mm:ss, for example 2020-01-01 10:00:00.
        assertTrue(adapter(chat).getItem(0).time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        TextView date = row(chat, 0).findViewById(R.id.time);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertFalse(date.getText().toString().isEmpty());

        FirebaseDatabase.getInstance().getReference("chats/1/messages").push().setValue(message(peer, me, "Hi!"));
        waitFor(() -> adapter(chat).getCount() == 2);
        assertEquals("Hi!", ((TextView) row(chat, 1).findViewById(R.id.message)).getText().toString());

        // Clearing logged_in in the shared preferences makes the next send show the registration
        // prompt, and the typed text is kept.
        Common.editor.putBoolean("logged_in", false).commit();
        field.setText("Again");
        chat.findViewById(R.id.button_send_message).performClick();
        alert("You have to be registered and logged in to continue.\nDo you want to register now?");
        assertEquals("Again", field.getText().toString());
    }

    @Test
    public void typingShowsAndConnectionLossShowsReconnecting() throws Exception {
        ActivityController<ChatTextActivity> controller = liveChat();
        ChatTextActivity chat = controller.get();
        View typing = chat.findViewById(R.id.typing_layout);
        assertEquals(View.GONE, typing.getVisibility());
        // The peer's typing flag lives at typing/<peer>/<chat id>; setting it shows the typing bar
        // with the peer's name.
        FirebaseDatabase.getInstance().getReference("typing/" + peer + "/1").setValue(true);
        waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("seconduser is typing", text(chat, R.id.typing_textview));

        ((EditText) chat.findViewById(R.id.edittext_message)).setText("Hel");
        // Typing into the field sets my own flag under the same path scheme.
        waitFor(() -> Boolean.TRUE.equals(value("typing/" + me + "/1")));
        View reconnecting = chat.findViewById(R.id.disconnected_layout);
        assertEquals("Reconnecting to chat", text(chat, R.id.disconnected_textview));
        // While offline, the reconnecting bar shows and my typing flag reads as absent. Back
        // online, the flag is true again, and pausing the screen clears it.
        FirebaseDatabase.getInstance().goOffline();
        waitFor(() -> reconnecting.getVisibility() == View.VISIBLE);
        assertEquals(null, value("typing/" + me + "/1"));
        FirebaseDatabase.getInstance().goOnline();
        waitFor(() -> reconnecting.getVisibility() == View.GONE);
        assertEquals(true, value("typing/" + me + "/1"));
        controller.pause();
        waitFor(() -> value("typing/" + me + "/1") == null);
    }

    @Test
    public void reportEachKindAndBlockThenContinueClosesTheChat() throws Exception {
        ChatTextActivity chat = liveChat().get();
        // Choices 0 to 3 are report reasons, each confirmed by the same success alert; choice 4 is
        // block.
        for (int kind = 0; kind < 4; kind++) {
            chat.findViewById(R.id.button_report).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
            alert("Your report has been sent successfully.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait ensures that getLatestAlertDialog refers to the new round's dialog, not the
            // one just dismissed.
            waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        chat.findViewById(R.id.button_report).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        alert("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("This user has been blocked, he won't be able to bother you anymore.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        // The server keeps the two apart from now on
        assertEquals("nomatch", poll(peer, "secret2").getString("result"));
        assertEquals("nomatch", poll(me, "secret1").getString("result"));
    }

    /** Picks the image from the album through the picture button's menu. */
    private static void pickFromAlbum(ChatTextActivity chat, File image, int width, int height) {
        chat.findViewById(R.id.button_send_image).performClick();
        ListView menu = find((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals("Select photo from Album", ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
        // Item 1 of the popup menu is the album choice.
        menu.performItemClick(null, 1, 1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The hints tell Robolectric's decoder the picture's size for this URI, so the app's
        // resizing sees 1600x400.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(image), width, height);
        // The result is delivered to the screen as if the chooser had returned the picked file.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void pictureFromTheAlbumIsUploadedSentAndOpensFullScreen() throws Exception {
        ChatTextActivity chat = liveChat().get();
        chat.findViewById(R.id.button_send_image).performClick();
        ListView choices = find((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Item 0 is the camera. It is only checked that it asks for a capture into a content URI;
        // no photo is taken.
        choices.performItemClick(null, 0, 0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        File album = new File(chat.getCacheDir(), "album.jpg");
        // A 1600x400 blank image is written as JPEG into the cache directory to be picked.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", album);

        // An upload that fails (the resized file is gone before it is read)
        pickFromAlbum(chat, album, 1600, 400);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The delete returning true also shows that the resized file had been written.
        assertTrue(new File(Common.tmpChatPicture).delete());
        alert("There has been an error during the operation, please retry.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(progress.isShowing());
        assertEquals(0, adapter(chat).getCount());

        pickFromAlbum(chat, album, 1600, 400);
        java.awt.image.BufferedImage resized = javax.imageio.ImageIO.read(new File(Common.tmpChatPicture));
        // 1600x400 comes out as 560x140: both sides are scaled by 0.35, keeping the 4:1 ratio.
        assertEquals(560, resized.getWidth());
        assertEquals(140, resized.getHeight());
        ProgressDialog uploading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(uploading.isShowing());
        waitFor(() -> adapter(chat).getCount() == 1);
        assertFalse(uploading.isShowing());
        // The dialog closes only after the upload reports 100 percent.
        assertEquals(100, uploading.getProgress());
        ChatTextItem sent = adapter(chat).getItem(0);
        assertEquals(1, sent.type);
        // The sent picture item points at a local file that exists.
        assertTrue(new File(Uri.parse(sent.picture).getPath()).exists());
        assertEquals("1", value("badges/" + peer + "/1"));

        View row = row(chat, 0);
        // A picture row hides the text view and shows the image view.
        assertEquals(View.GONE, row.findViewById(R.id.message).getVisibility());
        android.widget.ImageView picture = row.findViewById(R.id.picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        waitFor(() -> picture.getDrawable() != null);
        picture.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        PhotoView photo = find((ViewGroup) full.getWindow().getDecorView(), PhotoView.class);
        waitFor(() -> photo.getDrawable() != null && photo.getWidth() > 0);
        // A down and an up at the same point 10 ms apart make one tap, which closes the
        // full-screen dialog.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
        waitFor(() -> !full.isShowing());
    }

    /**
     * Searches depth-first, starting with the view itself, and returns the first match in child
     * order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void stopBackOrThePeerClosingOpensTheClosedScreen() throws Exception {
        ActivityController<ChatTextActivity> first = liveChat();
        // Stop finishes the chat and opens the closed screen marked as closed by me.
        first.get().findViewById(R.id.button_stop).performClick();
        assertTrue(first.get().isFinishing());
        ClosedTextActivity closed = started(ClosedTextActivity.class).get();
        assertEquals("seconduser", text(closed, R.id.username));
        assertEquals("You have closed the conversation with", text(closed, R.id.youclosedconversation_textview));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.youclosedconversation_textview).getVisibility());
        // INVISIBLE, not GONE, keeps the hidden line's space in the layout.
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.userclosedconversation_textview).getVisibility());
        waitFor(() -> logged("Conversation closed"));
        closed.findViewById(R.id.findnewconversation_button).performClick();
        assertTrue(closed.isFinishing());
        // The first chat is destroyed before the next one is built from the same intent.
        first.pause().stop().destroy();

        // Recreated, the chat keeps its conversation
        ActivityController<ChatTextActivity> second = Robolectric.buildActivity(ChatTextActivity.class, first.getIntent()).setup().recreate();
        assertEquals("seconduser", text(second.get(), R.id.username));
        // Back counts as closing by me, like Stop.
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
        assertTrue(next(ClosedTextActivity.class).getBooleanExtra("closedByYou", false));
        second.pause().stop().destroy();
        // After the close, closed/1 in the database is true.
        waitFor(() -> Boolean.TRUE.equals(value("closed/1")));

        ChatTextActivity third = Robolectric.buildActivity(ChatTextActivity.class, first.getIntent()).setup().get();
        waitFor(() -> true);
        // The peer closes through the server while this chat is open, and the chat moves to the
        // closed screen by itself.
        post("setConversationClosed.php", "id", peer, "password", "secret2", "chat_id", "1");
        ClosedTextActivity byPeer = started(ClosedTextActivity.class).get();
        assertTrue(third.isFinishing());
        assertEquals("has closed the conversation with you", text(byPeer, R.id.userclosedconversation_textview));
        assertEquals(View.VISIBLE, byPeer.findViewById(R.id.userclosedconversation_textview).getVisibility());
        assertEquals(View.INVISIBLE, byPeer.findViewById(R.id.youclosedconversation_textview).getVisibility());

        // Closed by the peer while the chat is in the background: seen on return
        ActivityController<ChatTextActivity> fourth = Robolectric.buildActivity(ChatTextActivity.class, first.getIntent()).setup();
        // The test waits until closed/1 is cleared, so the true seen later comes from the peer's
        // close and not from the earlier one.
        waitFor(() -> value("closed/1") == null);
        fourth.pause();
        post("setConversationClosed.php", "id", peer, "password", "secret2", "chat_id", "1");
        waitFor(() -> Boolean.TRUE.equals(value("closed/1")));
        fourth.resume();
        // The default of true means the extra must be present and false for the assertion to pass.
        assertFalse(started(ClosedTextActivity.class).get().getIntent().getBooleanExtra("closedByYou", true));
        assertTrue(fourth.get().isFinishing());
    }
}
