/*
 * Tests of the saved-chats list and the screens opened from it, run against the stub web service
 * on port 8089 and the test database. Helpers pair the logged-in user with new peers and write the
 * peer's messages and badges into the database, as the peer's app would. Other helpers find
 * started screens, alerts and bound rows. The tests then check paging, row texts and pictures,
 * unread badges, blocking, the history shown in a saved chat, and turning a closed chat into a
 * permanent one for paid and unpaid users. started consumes the application's started-activity
 * queue, so each intent can be found only once.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class SavedChatsTest extends AppTestBase {

    /**
     * DAY is a long, so multiples such as 4 * DAY (345,600,000) are computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Pairs me with a new peer through the matching calls; returns the chat item as I get it. */
    static JSONObject chatWith(String meId, String peer, int gender) throws Exception {
        // The peer signs up with password pw and asks for a conversation first. My own request
        // then returns the chat item, which holds the chat under chat and the peer under user.
        String peerId = signup(peer, "pw", gender);
        post("startConversationNew.php", "id", peerId, "password", "pw", "gender", "0");
        return post("startConversationNew.php", "id", meId, "password", "secret1", "gender", "0").getJSONObject("content");
    }

    /** The peer's message in the chat, written as ChatTextActivity writes it (GMT time; type 0 text, 1 picture). */
    static void send(JSONObject item, String text, int type, long time) throws Exception {
        // The formatter's zone is GMT, so a time given in host milliseconds is stored as GMT
        // wall-clock text.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        ChatTextItem message = new ChatTextItem();
        // The sender is the peer taken from the item's user, so these messages count as coming
        // from the other side.
        message.user_id = item.getJSONObject("user").getString("id");
        message.message = text;
        message.type = type;
        message.time = gmt.format(new Date(time));
        // push gives each message its own key, and those keys sort in push order, so later sends
        // read as later messages.
        FirebaseDatabase.getInstance().getReference().child("chats").child(chatId(item)).child("messages").push().setValue(message);
    }

    static String chatId(JSONObject item) throws Exception {
        return item.getJSONObject("chat").getString("id");
    }

    static void setPaid(String username) {
        // Paid status is set both on the server and in the preferences, because the screens tested
        // here consult both.
        server.setPaid(username, true);
        Common.settings.edit().putInt("profilePaid", 1).commit();
    }

    /** Opens the drawer's Messages item of this MainActivity and starts the screen it asks for. */
    static MessagesActivity openMessages(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_menu_messages, 0);
        // The drawer's action may start other screens first, so the queue is searched for
        // MessagesActivity.
        Intent intent = started(MessagesActivity.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
    }

    /** The next started activity of this class, skipping others (MainActivity's permission request). */
    static Intent started(Class<?> type) {
        // Every intent read here leaves the queue, skipped ones included. Null means the queue ran
        // out without a match.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    static Intent waitStarted(Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        // The check is polled, because the start happens only after a web call returns on another
        // thread.
        waitFor(() -> (found[0] = started(type)) != null);
        return found[0];
    }

    static AlertDialog waitAlert(String title) throws Exception {
        // This matches on the title, while AppTestBase.alert matches on the message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The row view of the saved chat with this peer, bound by the list's own adapter. */
    static View row(ListView list, String username) throws Exception {
        MessagesAdapter adapter = (MessagesAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MessagesItem item = adapter.itemsArrayList.get(i);
            // Loader rows are skipped, and the method returns null when no row holds this peer.
            if (!item.isLoader && item.json.getJSONObject("user").getString("username").equals(username)) {
                // A fresh row view is bound with no view to reuse, so the assertions see the
                // adapter's current binding rather than a recycled view.
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The bitmap the row's picture shows once Picasso has loaded it (placeholder hidden). */
    static BitmapDrawable picture(final View row) throws Exception {
        // Picasso loads off the main thread; the placeholder going GONE marks the load as
        // finished.
        waitFor(() -> row.findViewById(R.id.placeholder).getVisibility() == View.GONE);
        Drawable drawable = ((ImageView) row.findViewById(R.id.picture)).getDrawable();
        assertTrue(drawable instanceof BitmapDrawable);
        return (BitmapDrawable) drawable;
    }

    static DataSnapshot read(DatabaseReference ref) throws Exception {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        // The one-time listener fires once with the current value, and waitFor drives the main
        // looper until it arrives.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot data) {
                snapshot[0] = data;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> snapshot[0] != null);
        return snapshot[0];
    }

    /** A picture upload to the web service (multipart), as ProfileActivity makes it. */
    static void uploadAvatar(String id, String password) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The upload uses a minimal 8 by 8 PNG made in memory.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/uploadAvatar.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        String fields = "";
        for (String[] field : new String[][] {{"id", id}, {"password", password}, {"thumbWidth", "40"}}) {
            // Each text field is a part that opens with the boundary line and a disposition
            // header, then a blank line before the value.
            fields += "--XyZ\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n";
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write((fields + "--XyZ\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n\r\n").getBytes("UTF-8"));
            out.write(png.toByteArray());
            // The closing boundary ends with two dashes, as multipart form data requires.
            out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        }
        // Opening the response makes the request go through and waits for the server's answer; the
        // body itself is not read.
        connection.getInputStream().close();
    }

    @Test
    public void messagesNeedLogin() throws Exception {
        MessagesActivity activity = openMessages(Robolectric.setupActivity(MainActivity.class));
        // When logged out, the list shows an Oops! alert. Its positive button must open
        // ProfileActivity and close the list screen.
        AlertDialog alert = waitAlert("Oops!");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertNotNull(started(ProfileActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listPagesAndShowsRows() throws Exception {
        String me = loginAs("me", "secret1", 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final TextView noResults = (TextView) openMessages(main).findViewById(R.id.empty_list_item);
        // With no chats, the empty view must show No results.
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("No results", noResults.getText().toString());

        JSONObject[] chats = new JSONObject[22];
        for (int i = 0; i < chats.length; i++) {
            // Twenty-two chats are more than one page, so a loader row appears. Genders alternate,
            // which gives peer21 gender 1 and peer20 gender 0.
            chats[i] = chatWith(me, "peer" + i, i % 2);
        }
        long now = System.currentTimeMillis();
        // Android's clock in the host starts at 0: set it to now, as the server's times are
        SystemClock.setCurrentTimeMillis(now);
        // peer21's last message is an empty picture (type 1) sent now. peer20 has two texts, the
        // newer one from a day ago, and peer19 has a single text from four days ago.
        send(chats[21], "", 1, now);
        send(chats[20], "hi", 0, now - 2 * DAY);
        send(chats[20], "hello", 0, now - DAY);
        send(chats[19], "older", 0, now - 4 * DAY);
        // peer18 is paid on the server and starts the chat, and its row is then expected to hide
        // the lock.
        server.setPaid("peer18", true);
        post("startChat.php", "id", chats[18].getJSONObject("user").getString("id"), "password", "pw", "chat_id", chatId(chats[18]), "friend_id", me);
        // peer17 gets an uploaded avatar so its row shows a picture that is neither placeholder.
        uploadAvatar(chats[17].getJSONObject("user").getString("id"), "pw");

        final ListView list = (ListView) openMessages(main).findViewById(R.id.listview_messages);
        // The loader row bound again before its page comes asks for the page once
        list.getAdapter().getView(list.getCount() - 1, null, list);
        list.getAdapter().getView(list.getCount() - 1, null, list);
        // Each poll selects the last row, so the next loader row is bound and the following page
        // is asked for, until the adapter reports no next page.
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return ((MessagesAdapter) list.getAdapter()).hasNext == 0;
        });
        // Exactly 22 rows shows that the doubled bind above did not load a page twice.
        assertEquals(22, list.getCount());
        // Newest message first: the chat whose last message is oldest comes last
        assertEquals("peer19", ((MessagesAdapter) list.getAdapter()).itemsArrayList.get(21).json.getJSONObject("user").getString("username"));

        // HH:mm uses the host's default zone, the zone the row times are expected in.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        View picture = row(list, "peer21");
        assertEquals("Picture", text(picture, R.id.message));
        assertEquals("Today " + hours.format(new Date(now)), text(picture, R.id.time));
        assertEquals(View.VISIBLE, picture.findViewById(R.id.lock).getVisibility());
        // A gender 1 peer with no avatar draws user_placeholder_2, while peer20, gender 0, draws
        // user_placeholder_1 below.
        assertEquals(R.drawable.user_placeholder_2, shadowOf(picture(picture).getBitmap()).getCreatedFromResId());

        View yesterday = row(list, "peer20");
        assertEquals("peer20", text(yesterday, R.id.username));
        assertEquals("hello", text(yesterday, R.id.message));
        assertEquals("Yesterday " + hours.format(new Date(now - DAY)), text(yesterday, R.id.time));
        assertEquals(R.drawable.user_placeholder_1, shadowOf(picture(yesterday).getBitmap()).getCreatedFromResId());

        String older = text(row(list, "peer19"), R.id.time);
        // A message from four days ago gets neither label, but its time is still not empty.
        assertFalse(older.isEmpty() || older.startsWith("Today") || older.startsWith("Yesterday"));

        assertEquals(View.INVISIBLE, row(list, "peer18").findViewById(R.id.lock).getVisibility());
        // After uploadAvatar, the row's bitmap comes from neither placeholder resource.
        int avatar = shadowOf(picture(row(list, "peer17")).getBitmap()).getCreatedFromResId();
        assertNotEquals(R.drawable.user_placeholder_1, avatar);
        assertNotEquals(R.drawable.user_placeholder_2, avatar);
        // The list calls send the password; the log does not show it
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("secret1")));
    }

    @Test
    public void unreadBadgesShowAndClearWhenChatOpens() throws Exception {
        String me = loginAs("me", "secret1", 0);
        String chat = chatId(chatWith(me, "peer", 1));
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // What the peer's app writes when it sends: the message, and my unread count for the chat
        ChatTextItem message = new ChatTextItem();
        // Sender "2" with me as recipient marks an incoming message, and the badge count is stored
        // as a string.
        message.user_id = "2";
        message.recipient_id = me;
        message.message = "hi";
        db.child("chats").child(chat).child("messages").push().setValue(message);
        db.child("badges").child(me).child(chat).setValue("2");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final TextView counter = (TextView) ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_menu_messages).getActionView();
        // The drawer counter shows the stored badge, and the unread map keeps it under the chat id
        // parsed as an int.
        waitFor(() -> counter.getText().toString().equals("2"));
        assertEquals(Integer.valueOf(2), Common.unreadMessagesHashMap.get(Integer.parseInt(chat)));

        final ListView list = (ListView) openMessages(main).findViewById(R.id.listview_messages);
        waitFor(() -> list.getCount() == 1);
        View row = row(list, "peer");
        // The row's own badge shows the same count and is visible.
        assertEquals("2", text(row, R.id.badge));
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());

        // Opening the chat must clear the drawer counter, empty the unread map and remove the
        // badge node from the database.
        list.performItemClick(row, 0, 0);
        ActivityController<ChatTextActivity> open = Robolectric.buildActivity(ChatTextActivity.class, started(ChatTextActivity.class)).setup();
        waitFor(() -> counter.getText().toString().isEmpty() && Common.unreadMessagesHashMap.isEmpty());
        assertFalse(read(db.child("badges").child(me).child(chat)).exists());

        // Left, the chat counts the peer's next message as unread
        open.get().onBackPressed();
        open.pause().stop().destroy();
        // Badge and message are written again after the chat screen is gone, and the counter must
        // follow to 1.
        db.child("badges").child(me).child(chat).setValue("1");
        db.child("chats").child(chat).child("messages").push().setValue(message);
        waitFor(() -> counter.getText().toString().equals("1"));
    }

    @Test
    public void blockFromListRemovesUser() throws Exception {
        String me = loginAs("me", "secret1", 0);
        chatWith(me, "friend", 0);
        chatWith(me, "pest", 1);
        final ListView list = (ListView) openMessages(Robolectric.setupActivity(MainActivity.class)).findViewById(R.id.listview_messages);
        waitFor(() -> list.getCount() == 2);

        // A long press asks Block user, and confirming gives Success!, after which only friend is
        // listed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, "pest"), 0, 0);
        waitAlert("Block user").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAlert("Success!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 1 && row(list, "friend") != null);
        // The server's list for me also holds one chat, which shows the block reached the server.
        assertEquals(1, post("getMessagesList.php", "id", me, "password", "secret1", "page", "0").getJSONArray("content").length());
    }

    @Test
    public void savedChatShowsHistoryAndFirstPaidMessageStartsChat() throws Exception {
        String me = loginAs("me", "secret1", 0);
        String chat = chatId(chatWith(me, "peer", 1));
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference().child("chats").child(chat).child("messages");
        // Fifty-two incoming messages, two more than the saved chat shows.
        for (int i = 0; i < 52; i++) {
            ChatTextItem message = new ChatTextItem();
            message.user_id = "2";
            message.recipient_id = me;
            message.message = "m" + i;
            messages.push().setValue(message);
        }
        final ListView list = (ListView) openMessages(Robolectric.setupActivity(MainActivity.class)).findViewById(R.id.listview_messages);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(row(list, "peer"), 0, 0);
        Intent open = started(ChatTextActivity.class);
        assertFalse(open.getBooleanExtra("isLiveChat", true));

        ChatTextActivity unpaid = Robolectric.buildActivity(ChatTextActivity.class, open).setup().get();
        final ListView shown = (ListView) unpaid.findViewById(R.id.listview_messages);
        // The screen shows the latest 50, m2 through m51, so m0 and m1 are left out.
        waitFor(() -> shown.getCount() == 50);
        assertEquals("m2", ((ChatTextItem) shown.getAdapter().getItem(0)).message);
        // A saved chat shows no stop layout.
        assertEquals(View.GONE, unpaid.findViewById(R.id.layout_stop).getVisibility());
        ((EditText) unpaid.findViewById(R.id.edittext_message)).setText("hello");
        // An unpaid send opens PremiumActivity and closes the chat; the count checked later shows
        // nothing was written.
        unpaid.findViewById(R.id.button_send_message).performClick();
        assertNotNull(started(PremiumActivity.class));
        assertTrue(unpaid.isFinishing());

        // Once paid on the server and in the preferences, the same intent reopens the chat.
        setPaid("me");
        ChatTextActivity paid = Robolectric.buildActivity(ChatTextActivity.class, open).setup().get();
        ((EditText) paid.findViewById(R.id.edittext_message)).setText("hello");
        paid.findViewById(R.id.button_send_message).performClick();
        // The first paid message turns the chat into is_chat 1 on the server. The check is polled
        // because the call runs off the main thread.
        waitFor(() -> post("getMessagesList.php", "id", me, "password", "secret1", "page", "0").getJSONArray("content")
                .getJSONObject(0).getJSONObject("chat").getString("is_chat").equals("1"));
        assertNull(started(PremiumActivity.class));
        DataSnapshot all = read(messages);
        // The count is 52 + 1, because only the paid send was written.
        assertEquals(53, all.getChildrenCount());
        DataSnapshot last = null;
        for (DataSnapshot child : all.getChildren()) {
            last = child;
        }
        assertEquals("hello", last.child("message").getValue());
        // The peer's badge is set to 1 by the send; it is stored under the id the incoming
        // messages used as their sender.
        assertEquals("1", read(FirebaseDatabase.getInstance().getReference().child("badges").child("2").child(chat)).getValue());
    }

    @Test
    public void permanentChatFromClosedScreen() throws Exception {
        String me = loginAs("me", "secret1", 0);
        JSONObject item = chatWith(me, "peer", 1);
        Intent closed = new Intent(RuntimeEnvironment.getApplication(), ClosedTextActivity.class);
        closed.putExtra("currentChat", item.toString());
        closed.putExtra("closedByYou", true);

        // Recreated, the screen keeps the chat and who closed it
        ClosedTextActivity unpaid = Robolectric.buildActivity(ClosedTextActivity.class, closed).setup().recreate().get();
        assertEquals("peer", text(unpaid, R.id.username));
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.youclosedconversation_textview).getVisibility());
        unpaid.findViewById(R.id.startpermanentchat_button).performClick();
        // With the preferences unpaid, PremiumActivity starts at once, with no server reply
        // awaited.
        assertNotNull(started(PremiumActivity.class));
        assertTrue(unpaid.isFinishing());

        // Paid in the preferences but not on the server: the server answers notpaid
        Common.settings.edit().putInt("profilePaid", 1).commit();
        ClosedTextActivity notPaid = Robolectric.buildActivity(ClosedTextActivity.class, closed).setup().get();
        notPaid.findViewById(R.id.startpermanentchat_button).performClick();
        // Polled, because this start follows the server's notpaid reply.
        waitStarted(PremiumActivity.class);
        assertTrue(notPaid.isFinishing());

        // Chat id 999 names no chat on the server. The call fails, an error alert appears and the
        // screen stays open.
        Intent unknown = new Intent(closed).putExtra("currentChat", new JSONObject(item.toString()).put("chat", new JSONObject().put("id", "999")).toString());
        ClosedTextActivity failing = Robolectric.buildActivity(ClosedTextActivity.class, unknown).setup().get();
        failing.findViewById(R.id.startpermanentchat_button).performClick();
        assertEquals("There has been an error during the operation, please retry.", shadowOf(waitAlert("Oops!")).getMessage().toString());
        assertFalse(failing.isFinishing());

        setPaid("me");
        ClosedTextActivity paid = Robolectric.buildActivity(ClosedTextActivity.class, closed).setup().get();
        paid.findViewById(R.id.startpermanentchat_button).performClick();
        // Paid on both sides, the screen opens the chat as a saved one with is_chat 1 and then
        // closes itself.
        Intent chat = waitStarted(ChatTextActivity.class);
        assertFalse(chat.getBooleanExtra("isLiveChat", true));
        assertEquals("1", new JSONObject(chat.getStringExtra("currentChat")).getJSONObject("chat").getString("is_chat"));
        assertTrue(paid.isFinishing());

        // An error page instead of the server's answer: the same error
        HttpServer pages = errorPages();
        try {
            // Earlier Oops! alerts are cleared so that waitAlert only matches the one caused by
            // the error page.
            ShadowAlertDialog.reset();
            ClosedTextActivity errorPage = Robolectric.buildActivity(ClosedTextActivity.class, closed).setup().get();
            errorPage.findViewById(R.id.startpermanentchat_button).performClick();
            assertEquals("There has been an error during the operation, please retry.", shadowOf(waitAlert("Oops!")).getMessage().toString());
            // The loader flag must be cleared after the failed call.
            assertFalse(Common.loaderIsActive);
        } finally {
            // Stopping the error server frees port 8089 for the web service the next test starts.
            pages.stop(0);
        }
    }
}
