/*
 * Robolectric tests of the main screen and of how three screens end. They cover the start and
 * online-users labels, and the images and background marker of the chat type and gender choices.
 * They also cover the drawer's login or profile item, chosen from the stored login, and the
 * users-count timer being cancelled once a screen is destroyed. The last test covers the
 * unread-total broadcast that sets the Messages counter and draws on the drawer toggle icon. Each
 * test starts from AppTestBase's reset of the stub web service, the database and the shared unread
 * map, so logins and counts do not carry over between tests.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Future;

public class MainActivityTest extends AppTestBase {

    /**
     * Images are compared by the resource id Robolectric recorded when the drawable was created,
     * not by pixels.
     */
    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTextsAndSwitchesTypeAndGender() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Start a conversation", ((TextView) activity.findViewById(R.id.start_button)).getText().toString());
        assertEquals("Online users", ((TextView) activity.findViewById(R.id.onlineusers_textview)).getText().toString());

        // With video chosen, the everyone choice shows its premium image. Back on text it is plain
        // again, while the man choice keeps its premium image.
        activity.findViewById(R.id.button_type_chat_video).performClick();
        assertEquals(R.drawable.gender_everyone_premium, drawableId((ImageView) activity.findViewById(R.id.everyone_button_imageview)));
        activity.findViewById(R.id.button_type_chat_text).performClick();
        assertEquals(R.drawable.gender_everyone, drawableId((ImageView) activity.findViewById(R.id.everyone_button_imageview)));
        assertEquals(R.drawable.gender_man_premium, drawableId((ImageView) activity.findViewById(R.id.man_button_imageview)));

        // Picking woman gives only its layout a background, which is how the chosen gender is
        // marked.
        activity.findViewById(R.id.woman_button).performClick();
        assertNotNull(activity.findViewById(R.id.layout_woman).getBackground());
        assertNull(activity.findViewById(R.id.layout_everyone).getBackground());
        assertNull(activity.findViewById(R.id.layout_man).getBackground());
    }

    @Test
    public void drawerShowsLoginOrProfile() throws Exception {
        MainActivity loggedOut = Robolectric.setupActivity(MainActivity.class);
        // A condition that is always true makes waitFor idle the main looper exactly once, so work
        // posted during setup runs before the menu is read.
        waitFor(() -> true);
        Menu menu = ((NavigationView) loggedOut.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_menu_login).isVisible());
        assertFalse(menu.findItem(R.id.navigation_menu_profile).isVisible());
        assertEquals("Login / Sign up", menu.findItem(R.id.navigation_menu_login).getTitle().toString());

        // The login preferences are written before the second activity is created, because the
        // drawer items are decided from them during setup.
        loginAs("firstuser", "secret1", 0);
        MainActivity loggedIn = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> true);
        Menu menu2 = ((NavigationView) loggedIn.findViewById(R.id.navigation_view)).getMenu();
        assertFalse(menu2.findItem(R.id.navigation_menu_login).isVisible());
        assertTrue(menu2.findItem(R.id.navigation_menu_profile).isVisible());
    }

    @Test
    public void leftScreensStopCountingUsers() throws Exception {
        // Each screen is built, fully set up and then destroyed. Its private updateUsersCountTimer
        // is read by reflection and must be a cancelled Future, and the screen's name is the
        // failure message.
        for (Class<? extends android.app.Activity> screen : new Class[] {MainActivity.class, MatchingTextActivity.class, MatchingVideoActivity.class}) {
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen).setup();
            controller.pause().stop().destroy();
            java.lang.reflect.Field timer = screen.getDeclaredField("updateUsersCountTimer");
            timer.setAccessible(true);
            assertTrue(screen.getSimpleName(), ((Future<?>) timer.get(controller.get())).isCancelled());
        }
    }

    @Test
    public void badgeBroadcastShowsUnreadTotal() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The unread map holds a count per chat id, so 2 + 5 gives the expected total of 7.
        Common.unreadMessagesHashMap.put(3, 2);
        Common.unreadMessagesHashMap.put(7, 5);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadBadgeCount"));
        final TextView counter = (TextView) ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_menu_messages).getActionView();
        waitFor(() -> counter.getText().toString().equals("7"));

        // The drawer toggle's icon draws the same total as its badge
        Drawable toggle = ((Toolbar) activity.findViewById(R.id.navigation_action)).getNavigationIcon();
        // The toggle is drawn into a 96 by 96 bitmap so the shadow canvas records its text, and
        // the first drawn text must be the total.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        toggle.setBounds(0, 0, 96, 96);
        toggle.draw(canvas);
        assertEquals("7", shadowOf(canvas).getDrawnTextEvent(0).text);

        // A left main screen no longer listens
        controller.pause().stop().destroy();
        // If the destroyed screen still received the broadcast, one more unread would make the
        // total 8. The counter staying at 7 shows the receiver was removed.
        Common.unreadMessagesHashMap.put(9, 1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reloadBadgeCount"));
        waitFor(() -> true);
        assertEquals("7", counter.getText().toString());
    }
}
