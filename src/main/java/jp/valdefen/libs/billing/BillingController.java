/*
 * Wraps a BillingManager to run Google Play purchase, restore, consume, product-detail and
 * pending-purchase flows for one Activity, and turns each outcome into a BillingResultListener
 * call with a ResultType value. Callers construct it and call init() to create the manager. They
 * then call queryProductDetails to fill the static mProductInfo map, which startBilling and
 * PurchaseFlowTask read. checkInventory and checkPending refuse to start while mBillingRunning is
 * set, and finishBillingRunning clears that flag and fires onFinished. Dialogs and the purchase
 * screen are posted to the UI thread through mActivity.runOnUiThread.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.libs.billing.gpbl.BillingManager;
import jp.valdefen.libs.logger.Logger;

public class BillingController implements BillingManager.BillingUpdatesListener {
    private static final String TAG = "BillingController";
    /**
     * Assigned only in init(), so isServiceConnected, destroy, consumePurchase and the query
     * methods need init() to have run first.
     */
    BillingManager mBillingManager;
    BillingResultListener mBillingResultListener;
    Activity mActivity;
    /**
     * Static, so product details fetched through one controller are seen by every instance.
     * queryProductDetails clears and refills it only on an OK reply with a non-null list, and
     * leaves it unchanged otherwise. startBilling uses its emptiness to tell details that were
     * never loaded from an unknown product.
     */
    public static HashMap<String, ProductDetails> mProductInfo = new HashMap<String, ProductDetails>();
    /** States passed to the BillingResultListener callbacks */
    public @interface ResultType {
        /**
         * Negative values are failures or refusals and zero is a plain success. Positive values
         * name a successful outcome: a new purchase, an accepted restore offer, or nothing to
         * restore so billing may begin.
         */
        int CALL_QUERY_SKU_DETAILS = -2;
        int USER_CANCELLED = -1;
        int API_ERROR = -3;
        int ALREADY_RUNNING = -4;
        int ITEM_NOT_FOUND = -5;
        int NW_NOT_REACHABLE = -6;
        int NO_PERMITTED = -7;
        int ANOTHER_ERROR = -8;
        int OK = 0;
        int NEW_PURCHASE = 1;
        int RESTORE = 2;
        int CAN_START_BILLING = 3;
    }

    public boolean isServiceConnected() {
        return mBillingManager.isServiceConnected();
    }

    /**
     * Kept so resetRunning can dismiss a dialog that is still open; InventoryFoundDialogTask sets
     * mInventoryFoundAlertDialog.
     */
    AlertDialog mNewPurchaseAlertDialog = null;
    AlertDialog mInventoryFoundAlertDialog = null;

    /** Whether lock button is clicked so that we doesn't process multiple but only the first request */
    private boolean mBillingRunning;

    /**
     * Also fires onFinished, so the listener hears about every release of the flag, including
     * releases that happen when the flag was already false. The flag is released first, so the
     * listener may start the next flow from onFinished.
     */
    final void finishBillingRunning() {
        mBillingRunning = false;
        mBillingResultListener.onFinished();
    }

    public BillingController(Activity activity, BillingResultListener listener) {
        // The callbacks below call the listener directly, so a null listener is refused up front.
        // throwUnchecked lets a checked Exception escape the constructor without a throws clause.
        if(listener == null) throw BillingController.<RuntimeException>throwUnchecked(new Exception("listener must not be null."));
        mActivity = activity;
        mBillingResultListener = listener;
        mBillingRunning = false;
    }

    /** Throws the given checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts this line.
        // The cast is erased at run time, so the original checked Exception is thrown unchanged.
        // The RuntimeException return type only lets callers write throw before the call, since
        // the method never returns.
        throw (T) thrown;
    }

    public void init() {
        // Passing this as the updates listener makes setup, purchase and consume results come back
        // through the overrides in this class.
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.init();
    }

    public void destroy() {
        Logger.eLog(TAG, "destroy");
        mBillingManager.destroy();
    }

    /**
     * Called when the billing setup is done.
     */
    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    /**
     * Called when the billing service failed to setup
     */
    @Override
    public void onBillingClientSetupError(int responseCode) {
        mBillingResultListener.onSetupError(responseCode);
    }

    /*----------------------------------------------------------------------
     * ACTION
     *---------------------------------------------------------------------*/
    private void showSimpleDialog(String title, String message, String confirm_text) {
        // Posted to the UI thread so a dialog can be requested from billing callbacks on any
        // thread. The OK button has no listener and only dismisses the dialog.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(confirm_text, null);

                builder.create().show();
            }
        });
    }

    /**
     * Process the result when onQueryPurchaseFinished for checkInventory
     * @param result the queried purchases
     */
    private void processCheckInventoryResult(BillingManager.ValdefenPurchaseResult result, boolean silentCheck,
                                             String openDialogTitle, String openDialogMessage, boolean notify) {
        // Only PURCHASED entries are kept; pending ones are logged and dropped. A result that
        // holds only pending purchases is therefore treated like an empty inventory.
        ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();
        if (result.getPurchasesList() != null) {
            Logger.dLog(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
            if (result.getPurchasesList() != null) {
                if(!result.getPurchasesList().isEmpty()) {
                    for (Purchase p : result.getPurchasesList()) {
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchaseList.add(p);
                        } else {
                            Logger.dLog(TAG, "[IABV3] skip purchase Purchase = " + p);
                        }
                    }
                }
            }
        }

        // There are three outcomes. A silent check reports OK with the filtered list and blank
        // dialog text. An interactive check that finds nothing reports CAN_START_BILLING and hands
        // openDialogTitle and openDialogMessage to the listener. Otherwise the restore dialog is
        // shown, and the listener hears nothing until a button is pressed.
        if(silentCheck) {
            mBillingResultListener.onInventoryChecked(purchaseList, ResultType.OK, result.getResponseCode(), true, "", "",notify);
        }
        else if (purchaseList.isEmpty()) {
            mBillingResultListener.onInventoryChecked(purchaseList, ResultType.CAN_START_BILLING,
                    result.getResponseCode(), false, openDialogTitle, openDialogMessage,notify);
        } else {
            mActivity.runOnUiThread(new InventoryFoundDialogTask(purchaseList, result, notify));
        }
    }

    /**
     * Shows the non-cancelable restore prompt. Each button reports to the listener and then
     * releases mBillingRunning, which checkInventory took for the interactive check.
     */
    class InventoryFoundDialogTask implements Runnable
    {
        InventoryFoundDialogTask(final ArrayList<Purchase> purchaseList,final BillingManager.ValdefenPurchaseResult result, final boolean notify) {
            mPurchaseList = purchaseList;
            mResult = result;
            mNotify = notify;
        }
        @Override
        public void run() {
            if (!mPurchaseList.isEmpty()) {
                // Stored so resetRunning can dismiss it. With setCancelable(false), back presses
                // and outside taps do nothing, so only a button or resetRunning closes the dialog.
                mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle("Checking Inventory")
                        .setMessage("Found " + mPurchaseList.size() + " items to restore!\n(Some items might have been already consumed. It is ok if restoring is over.)")
                        .setPositiveButton("Keep waiting", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.dLog(TAG, "[IABV3] onInventoryChecked: restore");
                                // Accepting passes the filtered purchases with RESTORE; cancelling
                                // passes an empty list with USER_CANCELLED.
                                mBillingResultListener.onInventoryChecked(mPurchaseList, ResultType.RESTORE,
                                        mResult.getResponseCode(), false, "", "", mNotify);
                                finishBillingRunning();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Logger.dLog(TAG, "[IABV3] onInventoryChecked: cancel");
                                mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.USER_CANCELLED,
                                        mResult.getResponseCode(), false, "", "", mNotify);
                                finishBillingRunning();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        ArrayList<Purchase> mPurchaseList;
        boolean mNotify;
        BillingManager.ValdefenPurchaseResult mResult;
    }


    private void showPurchaseDialog(String productId, String productType, boolean retry) {
        mActivity.runOnUiThread(new PurchaseFlowTask(productId, productType, retry));
    }

    /**
     * A Runnable posted to the UI thread that launches the Play purchase screen with the cached
     * ProductDetails for mProductId.
     */
    class PurchaseFlowTask implements Runnable
    {
        PurchaseFlowTask(final String productId,final String productType, final boolean retry) {
            mProductId = productId;
            mProductType = productType;
            mRetry = retry;
        }

        @Override
        public void run() {
            try {
                if(mBillingManager != null) {
                    mBillingManager.initiatePurchaseFlow(mProductInfo.get(mProductId), null, false);
                }
            }
            catch(android.view.WindowManager.BadTokenException e) {
                Logger.eLog(TAG, "startBilling BadTokenException:" + e.toString());
                if(!mActivity.getWindow().isActive() && mRetry) {
                    Logger.eLog(TAG, "Activity is not active !" + e.toString());
                    return;
                }
                if(mRetry) {
                    Logger.eLog(TAG, "Retry");
                    new BadTokenExceptionRetryTask().execute();
                }
                else {
                    Logger.eLog(TAG, "Cannot restart");
                    showSimpleDialog(ResourceManager.getString(mActivity, "inspection_of_information"),
                            ResourceManager.getString(mActivity, "network_purchase_error2"), ResourceManager.getString(mActivity, "dialog_button_ok"));
                }
            }
        }
        /**
         * Waits in the background for the window to become active, then tries the purchase flow
         * once more on the UI thread.
         */
        class BadTokenExceptionRetryTask extends AsyncTask<Void, Void, Void> {
            static final int WAIT_MSEC = 500;
            static final int WAIT_COUNT = 10;

            @Override
            protected Void doInBackground(Void... voids) {
                // Polls at most WAIT_COUNT times, WAIT_MSEC apart: 10 × 500 ms, about 5 seconds.
                // The first check that finds the window active calls OnBadTokenExceptionRetry and
                // stops the loop. An interrupted sleep is ignored and polling continues.
                for (int count = 0; count < WAIT_COUNT; ++count) {
                    try {
                        Thread.sleep(WAIT_MSEC);
                    } catch (Exception e) {
                    }
                    if (mActivity.getWindow().isActive()) {
                        Logger.eLog(TAG, "BadTokenException:Activity Retrying...");
                        mBillingManager.OnBadTokenExceptionRetry();
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs whether or not the window became active. A second BadTokenException shows
                // the error dialog and is not retried again.
                try {
                    mBillingManager.initiatePurchaseFlow(mProductInfo.get(mProductId), null, false);
                } catch (android.view.WindowManager.BadTokenException e2) {
                    Logger.eLog(TAG, "startBilling2 BadTokenException" + e2.toString());
                    showSimpleDialog(ResourceManager.getString(mActivity, "inspection_of_information"),
                            ResourceManager.getString(mActivity, "network_purchase_error2"), ResourceManager.getString(mActivity, "dialog_button_ok"));
                }
            }
        }
        String mProductId;
        String mProductType;
        boolean mRetry;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList)
    {
        Logger.dLog(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchaseList);
        // On a user cancel, the cancel title and message are shown. Any other failure code shows
        // the network error text with the code formatted into it. The listener then gets the
        // unfiltered list with USER_CANCELLED or API_ERROR.
        if (!BillingManager.isOkResponse(responseCode)) {
            Logger.eLog(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);

            String dialog_title =  BillingManager.isUserCancelled(responseCode)?ResourceManager.getString(mActivity, "dialog_button_cancel"):
                    ResourceManager.getString(mActivity, "network_error");
            String dialog_message = BillingManager.isUserCancelled(responseCode)?ResourceManager.getString(mActivity, "payment_user_cancelled"):
                    String.format(ResourceManager.getString(mActivity, "network_purchase_error"), responseCode);
            String dialog_button = ResourceManager.getString(mActivity, "dialog_button_ok");

            showSimpleDialog(dialog_title, dialog_message, dialog_button);
            // call listener
            mBillingResultListener.onPurchasesUpdated(purchaseList, BillingManager.isUserCancelled(responseCode) ? ResultType.USER_CANCELLED : ResultType.API_ERROR, responseCode);
            finishBillingRunning();
            return;
        }

        // Deposit new purchase
        ArrayList<Purchase> purchaseList_proc = new ArrayList<Purchase>();
        // Only PURCHASED entries reach the listener as NEW_PURCHASE. Pending purchases are dropped
        // here and can be detected later through checkPending.
        for (Purchase p : purchaseList) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchaseList_proc.add(p);
            } else {
                Logger.dLog(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
            }
        }
        Logger.dLog(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");

        // call listener
        mBillingResultListener.onPurchasesUpdated(purchaseList_proc, ResultType.NEW_PURCHASE, responseCode);
        finishBillingRunning();
    }

    /**
     * Consumes the purchase identified by its token.
     */
    public void consumePurchase(String purchaseToken, String orderId) {
        // The result arrives later through onConsumeFinished.
        mBillingManager.consumeAsync(purchaseToken, orderId);
    }

    @Override
    public void onConsumeFinished(String token, int responseCode, String orderId) {
        // The argument order differs between the two interfaces: the response code moves from
        // second to last.
        mBillingResultListener.onConsumeFinished(token, orderId, responseCode);
    }

    /*----------------------------------------------------------------------
     * PRODUCT DETAIL
     *---------------------------------------------------------------------*/
    public ProductDetails getProductDetails(String productId) {
        // Returns null until queryProductDetails has loaded this id.
        return mProductInfo.get(productId);
    }

    public void queryProductDetails(final List<String> productIds, final boolean notify) {
        mBillingManager.queryProductDetailsAsync(productIds,new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
                // check billingResult
                // process returned productDetailsList
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList == null) {
                        Logger.eLog(TAG, "productDetailsList is null");
                    } else {
                        // Clearing first makes the map hold exactly the latest reply. An id
                        // missing from a non-empty reply then gets ITEM_NOT_FOUND in startBilling.
                        mProductInfo.clear();
                        StringBuilder strDetail = new StringBuilder();
                        for (ProductDetails skuDet : productDetailsList) {
                            mProductInfo.put(skuDet.getProductId(), skuDet);
                            strDetail.append(skuDet.toString()).append(", ");
                        }
                        Logger.eLog(TAG, "GetProductDetails result=" + strDetail.toString());
                    }

                } else {
                    Logger.eLog(TAG, "Unsuccessful query. Error code: " + responseCode);
                }
                // With notify set, the listener hears every reply, including failures and a null
                // list, along with the raw response code.
                if (notify) {
                    mBillingResultListener.onProductDataReceived(productDetailsList, responseCode);
                }

            }
        });
    }

    /*----------------------------------------------------------------------
     * PUBLIC INTERFACE
     *---------------------------------------------------------------------*/

    /**
     * Check Inventory and if product is found, Show confirm dialog and restore purchase if user presses positive button.
     * The result is reported through BillingResultListener.onInventoryChecked.
     */
    public void checkInventory(final boolean silentCheck, final String openDialogTitle,
                               final String openDialogMessage, final boolean purchasedOnly, final boolean notify) {
        // While the flag is held, the call is rejected at once with ALREADY_RUNNING and no query
        // is made. Only interactive checks take the flag, so silent checks can run back to back,
        // but they are still refused while another flow holds it.
        if (mBillingRunning) { 	// When previous lock button is not processed yet
            Logger.dLog(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, silentCheck, "", "", notify);
            return;
        }
        if(!silentCheck) {
            mBillingRunning = true;
        }

        Logger.dLog(TAG, "[IABV3] checkInventory start querying inventory");
        BillingManager.QueryPurchasesResponseListener gotInventoryListener = new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
                // When the query fails, the listener gets API_ERROR with an empty list. The flag
                // is released only if this check took it.
                if (!BillingManager.isOkResponse(result)) {
                    Logger.eLog(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                    mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, result.getResponseCode(),
                            silentCheck, "", "", notify);
                    if(!silentCheck) {
                        finishBillingRunning();
                    }
                    return;
                }

                Logger.dLog(TAG, "[IABV3] onQueryPurchaseFinished success");
                processCheckInventoryResult(result, silentCheck, openDialogTitle, openDialogMessage, notify);
            }
        };
        mBillingManager.queryPurchases(gotInventoryListener,purchasedOnly);
    }

    public void checkPending() {
        // A busy flag reports (false, false), the same as a failed query, so success=false means
        // the pending state is unknown.
        if(mBillingRunning) { 	// When previous lock button is not processed yet
            Logger.dLog(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            return;
        }
        // Held until the query below answers, which releases it.
        mBillingRunning = true;
        Logger.dLog(TAG, "[IABV3] checkPending start querying inventory");
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }

    /**
     * One listener object is reused by every checkPending query. Both its failure path and its
     * success path release the flag.
     */
    public BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener = new BillingManager.QueryPurchasesResponseListener() {
        @Override
        public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
            if (!BillingManager.isOkResponse(result)) {
                Logger.eLog(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " + result.getResponseCode());
                mBillingResultListener.onCheckedPending(false, false);
                finishBillingRunning();
                return;
            }

            Logger.dLog(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");

            // hasPending becomes true if any returned purchase is PENDING. For example, one
            // PURCHASED and one PENDING purchase give onCheckedPending(true, true), and no pending
            // purchase gives (false, true).
            boolean hasPending = false;
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases != null) {
                if (!purchases.isEmpty()) {
                    for (Purchase p : purchases) {
                        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            hasPending = true;
                        } else {
                            Logger.eLog(TAG, "(checkPending) Skip Purchase p = " + p);
                        }
                    }
                }
            }

            if (mBillingResultListener != null) {
                mBillingResultListener.onCheckedPending(hasPending, true);
            }
            finishBillingRunning();
        }
    };


    public void resetRunning() {
        // When the flag is clear this does nothing, not even onFinished. Otherwise open dialogs
        // are dismissed first, so their buttons cannot report a stale result after the reset.
        if(mBillingRunning) {
            Logger.eLog(TAG, "resetRunning");
            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    public void startBilling(String productId, String productType, boolean retry) {
        // A product can be bought only when its ProductDetails are cached. With an empty map, the
        // listener gets CALL_QUERY_SKU_DETAILS. With details for 'a' and 'b' cached, a request for
        // 'c' gets ITEM_NOT_FOUND. Both cases report ITEM_UNAVAILABLE as the code and call
        // finishBillingRunning.
        boolean canStartBilling = false;
        ProductDetails productDetail = mProductInfo.get(productId);
        if(productDetail != null) {
            canStartBilling = true;
        }

        int resultType = -1;
        if(!canStartBilling) {
            if (mProductInfo.isEmpty()) {
                resultType = ResultType.CALL_QUERY_SKU_DETAILS;
            }
            else {
                resultType = ResultType.ITEM_NOT_FOUND;
            }
            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), resultType, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
            return;
        }
        else {
            // The purchase screen is launched on the UI thread, and its result comes back through
            // onPurchasesUpdated.
            showPurchaseDialog(productId, productType, retry );
        }
    }
}
