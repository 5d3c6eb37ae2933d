/*
 * Tests BillingHelper's static API against StandInBillingClient. setUp resets that client, adds
 * two products, clears the static BillingController.mProductInfo, builds a HostActivity and runs
 * Init, then drops the setup callback so each test sees only its own calls; tearDown destroys the
 * helper. Recorder writes every callback as one line, and the tests compare these lines,
 * ResultType and BillingResponseCode values included, in order. Several tests also check that the
 * helper's running flag, held while a purchase or inventory check is open, makes a second check
 * answer ALREADY_RUNNING until the first one ends.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.example.HostActivity;
import jp.valdefen.libs.billing.BillingController.ResultType;
import jp.valdefen.stubs.StandInBillingClient;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /** Records every callback as one line, in order. */
    static class Recorder implements BillingResultListener {
        /**
         * Each entry starts with the callback's kind, then its status, code and tokens or ids.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The list from the latest inventory or purchase callback, kept so tests can read its
         * tokens.
         */
        List<Purchase> purchases;
        /** What the host does next from onFinished, once. */
        Runnable whenFinished;

        /**
         * A null list prints as "[]", the same as an empty one.
         */
        static String tokens(List<Purchase> list) {
            List<String> tokens = new ArrayList<>();
            if (list != null) for (Purchase p : list) tokens.add(p.getPurchaseToken());
            return tokens.toString();
        }

        public void onInventoryChecked(List<Purchase> p, int status, int code, boolean silent, String t, String m, boolean notify) {
            purchases = p;
            calls.add("inventory " + status + " " + code + " " + tokens(p));
        }
        public void onPurchasesUpdated(List<Purchase> p, int status, int code) {
            purchases = p;
            calls.add("purchases " + status + " " + code + " " + tokens(p));
        }
        public void onConsumeFinished(String token, String orderId, int code) {
            calls.add("consumed " + token + " " + orderId + " " + code);
        }
        public void onProductDataReceived(List<ProductDetails> list, int code) {
            List<String> ids = new ArrayList<>();
            for (ProductDetails d : list) ids.add(d.getProductId());
            calls.add("products " + ids + " " + code);
        }
        public void onSetupFinished() { calls.add("setup"); }
        public void onSetupError(int code) { calls.add("setup error " + code); }
        public void onFinished() {
            calls.add("finished");
            Runnable next = whenFinished;
            whenFinished = null;
            if (next != null) next.run();
        }
        public void onCheckedPending(boolean hasPending, boolean success) { calls.add("pending " + hasPending + " " + success); }
    }

    private final Recorder listener = new Recorder();
    private HostActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        StandInBillingClient.reset();
        StandInBillingClient.addProduct("gem_10", "10 Gems", "¥120");
        StandInBillingClient.addProduct("gem_50", "50 Gems", "¥480");
        // The product cache is static and outlives each test, so it is cleared; otherwise a query
        // from an earlier test would count as done.
        BillingController.mProductInfo.clear();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        BillingHelper.Init(activity, listener);
        idle();
        listener.calls.clear();
    }

    @After
    public void tearDown() {
        BillingHelper.destroy();
    }

    private void queryProducts() {
        BillingHelper.QueryProductDetails(Arrays.asList("gem_10", "gem_50", "unknown"), true);
        idle();
    }

    @Test
    public void setUpConnectsAndDestroyEnds() {
        // A second Init after setUp still answers setup once and leaves the service connected.
        BillingHelper.Init(activity, listener);
        idle();
        assertEquals(Arrays.asList("setup"), listener.calls);
        assertTrue(BillingHelper.IsServiceConnected());
        assertEquals("google", BillingHelper.GetPurchaseType());
    }

    @Test
    public void productDetailsAreReceivedAndNamed() {
        queryProducts();
        // The unknown id is left out of the details, and the code is 0.
        assertEquals(Arrays.asList("products [gem_10, gem_50] 0"), listener.calls);
        assertEquals("10 Gems", BillingHelper.GetProductNameById("gem_10"));
        // An unknown id names as "", not null.
        assertEquals("", BillingHelper.GetProductNameById("unknown"));
    }

    @Test
    public void startBillingNeedsQueriedDetailsOfAKnownId() {
        // Called once before the query only to show it does not break the later one; its calls are
        // cleared.
        BillingHelper.StartBilling("gem_10", "inapp", false);
        queryProducts();
        listener.calls.clear();
        // After a query, an id missing from the details answers ITEM_NOT_FOUND at once, then
        // finished.
        BillingHelper.StartBilling("unknown", "inapp", false);
        assertEquals(Arrays.asList(
                "purchases " + ResultType.ITEM_NOT_FOUND + " " + BillingResponseCode.ITEM_UNAVAILABLE + " []", "finished"),
                listener.calls);
    }

    @Test
    public void startBillingBeforeAnyQueryAsksForOne() {
        // With no query made yet, the answer asks for one instead of looking up the id.
        BillingHelper.StartBilling("gem_10", "inapp", false);
        assertEquals(Arrays.asList(
                "purchases " + ResultType.CALL_QUERY_SKU_DETAILS + " " + BillingResponseCode.ITEM_UNAVAILABLE + " []", "finished"),
                listener.calls);
    }

    @Test
    public void unpaidPurchaseIsCancelledWithTheCancelDialog() {
        queryProducts();
        listener.calls.clear();
        // No purchase was set to complete, so it ends as USER_CANCELLED and a cancel dialog is
        // left showing.
        BillingHelper.StartBilling("gem_10", "inapp", false);
        idle();
        assertEquals(Arrays.asList("purchases " + ResultType.USER_CANCELLED + " " + BillingResponseCode.USER_CANCELED + " []",
                "finished"), listener.calls);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Cancelled", dialog.getTitle().toString());
        assertEquals("The purchase was cancelled.", dialog.getMessage().toString());
    }

    @Test
    public void completedPurchaseIsNewAndConsumable() {
        queryProducts();
        listener.calls.clear();
        // The next purchase completes as PURCHASED, so it is reported as NEW_PURCHASE with its
        // token.
        StandInBillingClient.completeNextPurchase(Purchase.PurchaseState.PURCHASED);
        BillingHelper.StartBilling("gem_50", "inapp", false);
        idle();
        String token = listener.purchases.get(0).getPurchaseToken();
        assertEquals(Arrays.asList("purchases " + ResultType.NEW_PURCHASE + " 0 [" + token + "]", "finished"), listener.calls);
        listener.calls.clear();

        BillingHelper.ConsumePurchase(token, "order-1");
        idle();
        // A second consume of the same token answers ITEM_NOT_OWNED instead of OK.
        BillingHelper.ConsumePurchase(token, "order-1");
        idle();
        assertEquals(Arrays.asList("consumed " + token + " order-1 " + BillingResponseCode.OK,
                "consumed " + token + " order-1 " + BillingResponseCode.ITEM_NOT_OWNED), listener.calls);
    }

    @Test
    public void pendingPurchaseIsLeftOutOfNewPurchases() {
        queryProducts();
        listener.calls.clear();
        // A PENDING purchase still answers NEW_PURCHASE, but its token is left out of the list.
        StandInBillingClient.completeNextPurchase(Purchase.PurchaseState.PENDING);
        BillingHelper.StartBilling("gem_10", "inapp", false);
        idle();
        assertEquals(Arrays.asList("purchases " + ResultType.NEW_PURCHASE + " 0 []", "finished"), listener.calls);
    }

    @Test
    public void inventoryCheckRestoresOwnedPurchases() {
        String pending = StandInBillingClient.addOwned("gem_50", Purchase.PurchaseState.PENDING).getPurchaseToken();
        String owned = StandInBillingClient.addOwned("gem_10", Purchase.PurchaseState.PURCHASED).getPurchaseToken();
        // A silent check shows no dialog and answers status 0 with only the PURCHASED token; the
        // pending one is skipped.
        BillingHelper.CheckInventory(true, "", "", false, false);
        idle();
        assertEquals(Arrays.asList("inventory 0 0 [" + owned + "]"), listener.calls);
        listener.calls.clear();

        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checking Inventory", shadowOf(dialog).getTitle().toString());
        // A check that is not silent shows the Checking Inventory dialog; only its positive button
        // gives RESTORE and then finished.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("inventory " + ResultType.RESTORE + " 0 [" + owned + "]", "finished"), listener.calls);
        assertFalse(listener.calls.toString().contains(pending));
    }

    @Test
    public void nothingOwnedLetsBillingStartAndHoldsTheFlagUntilItEnds() {
        queryProducts();
        listener.calls.clear();
        // With nothing owned, the check answers CAN_START_BILLING and keeps the running flag held.
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        // Answered at once with no drain: the flag is still held, so this gives ALREADY_RUNNING.
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        // The host checks again as soon as the purchase has finished.
        listener.whenFinished = () -> BillingHelper.CheckInventory(false, "title", "message", false, true);
        // The purchase is cancelled and releases the flag; the check run from onFinished then
        // answers CAN_START_BILLING again.
        BillingHelper.StartBilling("gem_10", "inapp", false);
        idle();
        assertEquals(Arrays.asList("inventory " + ResultType.CAN_START_BILLING + " 0 []",
                "inventory " + ResultType.ALREADY_RUNNING + " " + BillingResponseCode.ITEM_UNAVAILABLE + " []",
                "purchases " + ResultType.USER_CANCELLED + " " + BillingResponseCode.USER_CANCELED + " []", "finished",
                "inventory " + ResultType.CAN_START_BILLING + " 0 []"), listener.calls);
    }

    @Test
    public void resetRunningClosesTheDialogAndReleasesTheFlag() {
        StandInBillingClient.addOwned("gem_10", Purchase.PurchaseState.PURCHASED);
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Dismisses the open dialog, answers onFinished and releases the flag, so the silent check
        // below runs and returns the one owned purchase.
        BillingHelper.resetRunning();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("finished"), listener.calls);
        BillingHelper.CheckInventory(true, "", "", false, false);
        idle();
        assertEquals(1, listener.purchases.size());
    }

    @Test
    public void checkPendingFindsAPendingPurchase() {
        // Each check answers whether a pending purchase exists and whether the query worked, then
        // finished: false first, true once one is owned.
        BillingHelper.CheckPending();
        idle();
        StandInBillingClient.addOwned("gem_10", Purchase.PurchaseState.PENDING);
        BillingHelper.CheckPending();
        idle();
        assertEquals(Arrays.asList("pending false true", "finished", "pending true true", "finished"), listener.calls);
    }

    @Test
    public void checkPendingHoldsTheFlagWhileItRunsAndKeepsAnotherFlowsFlag() {
        String running = "inventory " + ResultType.ALREADY_RUNNING + " " + BillingResponseCode.ITEM_UNAVAILABLE + " []";
        // CheckPending holds the flag until it is drained, so the inventory check right after
        // answers ALREADY_RUNNING first.
        BillingHelper.CheckPending();
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        // Nothing is owned, so this check answers CAN_START_BILLING and keeps the flag.
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        // While that flag is held, CheckPending answers false false with no finished and leaves
        // the flag held, so the next check is ALREADY_RUNNING.
        BillingHelper.CheckPending();
        BillingHelper.CheckInventory(false, "title", "message", false, true);
        idle();
        assertEquals(Arrays.asList(running, "pending false true", "finished",
                "inventory " + ResultType.CAN_START_BILLING + " 0 []", "pending false false", running), listener.calls);
    }
}
