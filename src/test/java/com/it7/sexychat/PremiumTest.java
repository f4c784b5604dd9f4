/*
 * Tests of in-app billing as the app sees it. First, the store connects and reports prices and
 * owned purchases. Second, the premium screen picks among its not-ready, offers and active
 * layouts. Third, a purchase result is acted on only when its payload matches the code made for
 * that purchase. Fourth, the interstitial ad counter runs across three kinds of screen visits.
 * startWithStore hands the app a billing binder that connects at once and waits until the store is
 * ready; most tests call it before opening the premium screen from the drawer, and paid state is
 * kept in the profilePaid preference.
 */
package com.it7.sexychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.android.vending.billing.TestStore;
import com.google.android.gms.ads.AdRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store, the premium screen and its purchase result, and the interstitial counters. */
public class PremiumTest extends AppTestBase {

    /** Starts MainActivity with the billing bind connected at once and waits for the store. */
    private static MainActivity startWithStore() throws Exception {
        // Both are cleared so the wait below sees the store become ready in this test, not a value
        // left by an earlier one.
        Common.storeIsReady = false;
        Common.mService = null;
        // A plain Binder answers binds to the billing component. The next line makes bindService
        // call onServiceConnected at once instead of leaving the connection pending.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Once the store is ready, the schedule held in Common.future must be cancelled within 5
        // seconds of that moment.
        waitFor(() -> Common.storeIsReady);
        long readyAt = System.currentTimeMillis();
        waitFor(() -> Common.future.isCancelled());
        assertTrue("schedule stopped once ready", System.currentTimeMillis() - readyAt < 5000);
        return main;
    }

    /** Opens the premium screen from the drawer menu. */
    private static PremiumActivity openPremium(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.navigation_menu_premium, 0);
        // The drawer item only starts an intent. The screen is then built from that same intent,
        // so it gets whatever extras MainActivity put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    private static void putPaid(int paid) {
        // commit writes synchronously, so a screen set up right afterwards reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("profilePaid", paid).commit();
    }

    private static void assertShown(Activity activity, int shownId) {
        // Only the given layout is VISIBLE, and the other two must be GONE rather than INVISIBLE.
        for (int id : new int[] {R.id.notready_layout, R.id.notpremium_layout, R.id.premium_layout}) {
            assertEquals(id == shownId ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void storeReadsPricesAndClearsPaidWithNothingOwned() throws Exception {
        // Two prices are blanked and profilePaid is set to 1 beforehand. The checks below then
        // prove the store wrote fresh prices and cleared the paid status when nothing was owned.
        Common.product1_price = Common.product2_price_daily = "";
        putPaid(1);
        startWithStore();
        assertEquals("$4.99", Common.product1_price);
        // Each daily figure matches its price over its term in days, as the offer texts name the
        // terms. For example 4.99 / 30 ≈ 0.166 gives $0.17, 19.99 / 180 ≈ 0.111 gives $0.11, and
        // 29.99 / 365 ≈ 0.082 gives $0.08.
        assertEquals("$0.17", Common.product1_price_daily);
        assertEquals("$19.99", Common.product2_price);
        assertEquals("$0.11", Common.product2_price_daily);
        assertEquals("$29.99", Common.product3_price);
        assertEquals("$0.08", Common.product3_price_daily);
        assertEquals(0, Common.settings.getInt("profilePaid", -1));
    }

    @Test
    public void premiumShowsNotReadyOffersOrActive() throws Exception {
        // With the store not ready, the screen shows only the not-ready layout, even before any
        // MainActivity has run.
        Common.storeIsReady = false;
        PremiumActivity notReady = Robolectric.setupActivity(PremiumActivity.class);
        assertShown(notReady, R.id.notready_layout);
        assertEquals("Store not ready", text(notReady, R.id.notready_textview));

        MainActivity main = startWithStore();
        PremiumActivity offers = openPremium(main);
        assertShown(offers, R.id.notpremium_layout);
        assertEquals("Daily $0.17 / For 1 Month", text(offers, R.id.vip1_textview));
        assertEquals("Daily $0.11 / For 6 Months", text(offers, R.id.vip2_textview));
        assertEquals("Daily $0.08 / For 1 Year", text(offers, R.id.vip3_textview));

        // The paid flag is read when the screen is set up. A newly opened screen therefore shows
        // the active layout, while the same MainActivity is kept.
        putPaid(1);
        PremiumActivity paid = openPremium(main);
        assertShown(paid, R.id.premium_layout);
        assertEquals("Premium Upgrade active", text(paid, R.id.premium_textview));
    }

    private static Intent purchase(String sku, String payload) throws Exception {
        // A successful store result is RESPONSE_CODE 0 with the purchase JSON; the screen compares
        // that JSON's developerPayload with its own code.
        JSONObject data = new JSONObject().put("productId", sku).put("developerPayload", payload)
                .put("purchaseToken", "token-1").put("purchaseTime", 1700000000000L);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString());
    }

    @Test
    public void buyStartsStoreIntentAndSendsOnlyItsOwnResult() throws Exception {
        loginAs("buyer", "secret1", 0);
        // TestStore records the sku and payload of the last buy request. It is uninstalled in
        // finally so later tests do not inherit it.
        TestStore store = TestStore.install(null);
        try {
            MainActivity main = startWithStore();
            // The code current after the store is ready is kept, to show below that a buy click
            // makes a new one and sends it as the payload.
            String storeCode = Common.billingCode;
            PremiumActivity premium = openPremium(main);
            premium.findViewById(R.id.vip2_button).performClick();
            // The purchase flow is started with request code 1001, and both results below are
            // delivered with that code.
            assertEquals(1001, shadowOf(premium).getLastIntentSenderRequest().requestCode);
            String sku = premium.getString(R.string.product2_sku);
            assertEquals(sku, store.lastSku);
            assertEquals(Common.billingCode, store.lastPayload);
            assertNotEquals(storeCode, store.lastPayload);

            // A result carrying another code is ignored
            shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, storeCode));
            // Idling the looper lets any posted handling of the mismatched result run, so the
            // unchanged status and the absent alert really show it was ignored.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, Common.settings.getInt("product2_status", 0));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // Its own result goes to purchaseAndroid.php, which answers expired
            shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, store.lastPayload));
            // product2_status becomes 1 as soon as the matching result arrives, before the server
            // answers. The expired answer then leaves the offers layout shown, the screen open and
            // profilePaid at 0.
            assertEquals(1, Common.settings.getInt("product2_status", 0));
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already expired"));
            assertShown(premium, R.id.notpremium_layout);
            assertFalse(premium.isFinishing());
            assertEquals(0, Common.settings.getInt("profilePaid", -1));
        } finally {
            TestStore.uninstall();
        }
    }

    /**
     * Runs the counted action first_count + count times, from a fresh counter: an ad is shown at
     * the first_count-th and at the last, and a shown ad closes and loads the next one.
     */
    private static void assertAdsShown(Runnable action, boolean paid) {
        // The counter and the shown flag are reset so that event numbering starts at 1, whatever
        // ran earlier in the same test.
        Common.editor.putInt("interstitialCount", 0).putBoolean("interstitialShown", false).commit();
        int first = Common.context.getResources().getInteger(R.integer.admob_interstital_first_count);
        int every = Common.context.getResources().getInteger(R.integer.admob_interstital_count);
        // Example with first 3 and every 5: the counts run 1, 2, then 0 with an ad, then 1, 2, 3,
        // 4, then 0 with an ad, eight events in all.
        for (int i = 1; i <= first + every; i++) {
            // A shown ad is detected by Common.adRequestInterstitial being replaced, which happens
            // when the closed ad loads the next one.
            AdRequest before = Common.adRequestInterstitial;
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = !paid && (i == first || i == first + every);
            assertEquals("event " + i, shown, before != Common.adRequestInterstitial);
            // Paid users stay at 0. Before the first ad the count equals the event number, and
            // after it the count wraps modulo every.
            int expected = paid ? 0 : (i < first ? i : (i - first) % every);
            assertEquals("event " + i, expected, Common.settings.getInt("interstitialCount", -1));
        }
    }

    @Test
    public void interstitialsCountForUnpaidUsers() throws Exception {
        loginAs("aduser", "secret1", 0);
        final MainActivity main = startWithStore();
        // One idle pass finishes the work MainActivity posted after the store became ready, before
        // counting starts.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity shadowMain = shadowOf(main);
        assertAdsShown(new Runnable() {
            public void run() {
                main.findViewById(R.id.start_button).performClick();
                // The started matching screen is taken off the queue so started intents do not
                // pile up across events.
                shadowMain.getNextStartedActivity();
            }
        }, false);

        // A saved chat item with is_chat 1 and a peer user, in the shape ChatTextActivity reads
        // from currentChat, opened with isLiveChat false.
        JSONObject chat = new JSONObject().put("chat", new JSONObject().put("id", "7").put("is_chat", "1"))
                .put("user", new JSONObject().put("id", "99").put("username", "other").put("gender", "1").put("avatar_thumb", ""));
        Intent intent = new Intent(main, ChatTextActivity.class).putExtra("currentChat", chat.toString()).putExtra("isLiveChat", false);
        // The screen is only created and started, so each resume and pause in the action is one
        // visit.
        final ActivityController<ChatTextActivity> chatText = Robolectric.buildActivity(ChatTextActivity.class, intent).create().start();
        assertAdsShown(new Runnable() {
            public void run() {
                chatText.resume().pause();
            }
        }, false);

        final ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).create().start();
        assertAdsShown(new Runnable() {
            public void run() {
                messages.resume().pause();
            }
        }, false);

        // A paid user is never counted
        putPaid(1);
        // Each round runs all three actions, and for a paid user the counter must stay at 0 with
        // no new ad request.
        assertAdsShown(new Runnable() {
            public void run() {
                main.findViewById(R.id.start_button).performClick();
                chatText.resume().pause();
                messages.resume().pause();
            }
        }, true);
    }
}
