/*
 * Wraps a Play Billing BillingClient for one Activity: it connects, queries purchases and product
 * details, launches the purchase flow and consumes purchase tokens, with results going to listener
 * callbacks. Every request goes through executeServiceRequest. That method runs the request at
 * once when mIsServiceConnected is set, and otherwise opens a connection first through
 * startServiceConnection. The client reports new purchases back to this object as its
 * PurchasesUpdatedListener. Those purchases gather in mPurchases, which a successful purchases
 * query clears. destroy ends the connection and sets the client to null.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valdefen.libs.logger.Logger;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /* Base64-encoded application public key, set by the constructor. */
    private static String BASE_64_ENCODED_PUBLIC_KEY = null;

    private static final String TAG = "BillingManager";
    private final Activity mActivity;
    /**
     * Purchases collected by onPurchasesUpdated. This same instance, not a copy, is handed to
     * BillingUpdatesListener.onPurchasesUpdated, and onQueryPurchasesFinished clears it after a
     * successful query.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Set to null by destroy; onQueryPurchasesFinished checks for that before clearing mPurchases.
     */
    private BillingClient mBillingClient;
    /**
     * True only after a connection attempt reports OK, and false again once the service
     * disconnects; executeServiceRequest uses it to choose between running a request now and
     * reconnecting first.
     */
    private boolean mIsServiceConnected;
    /**
     * Created lazily by consumeAsync on its first call; every token passed to consumeAsync is
     * added, and a duplicate token is kept once by the set.
     */
    private Set<String> mTokensToBeConsumed;

    /**
     * Only builds the client; no connection is opened until init or the first request runs through
     * executeServiceRequest.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener, String publicKey) {
        Logger.dLog(TAG, "Creating Billing client.");
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Pending purchases are enabled for one-time products, and this object is registered as
        // the listener that receives purchase updates.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases(params).build();
    }

    /**
     * Receives the result of queryPurchases on success and on failure alike, so implementations
     * must check the response code.
     */
    public interface QueryPurchasesResponseListener {
        void onQueryPurchaseFinished(ValdefenPurchaseResult result);
    }

    /**
     * Receives setup results from init, consume results from consumeAsync and purchase updates
     * from onPurchasesUpdated.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupError(int errorCode);

        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result, String developerPayload);

        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /**
     * Wraps a caller's listener for queryPurchasesAsync and remembers when the query began, so the
     * response can log the elapsed time; a start of 1000 and a response at 1250 logs 250ms.
     */
    public class PurchasesQueryCallback implements PurchasesResponseListener {
        public final long startTimeMillis;
        public final QueryPurchasesResponseListener listener;

        public PurchasesQueryCallback(long startTimeMillis, QueryPurchasesResponseListener listener) {
            this.startTimeMillis = startTimeMillis;
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Logger.iLog(TAG, "Querying queryPurchases() result code: " + billingResult.getResponseCode());
            Logger.iLog(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTimeMillis) + "ms");
            // A failing code is only logged here; the result is still forwarded so the caller sees
            // it.
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                Logger.eLog(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
            }
            onQueryPurchasesFinished(new ValdefenPurchaseResult(billingResult, purchases), listener);
        }
    }

    /**
     * Pairs a BillingResult with its purchase list; the list is whatever the client passed, or an
     * empty list when the subscriptions query is skipped.
     */
    public class ValdefenPurchaseResult {
        private BillingResult mBillingResult;
        private List<Purchase> mPurchaseList;

        public ValdefenPurchaseResult(BillingResult billingResult, List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }
    }

    /**
     * The listener is told in every case, including a failed query or a destroyed client, while
     * mPurchases is cleared only when the client exists and the code is OK.
     */
    private void onQueryPurchasesFinished(ValdefenPurchaseResult result, QueryPurchasesResponseListener listener) {
        if (mBillingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            Logger.wLog(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
        } else {
            Logger.dLog(TAG, "Query inventory was successful.");
            mPurchases.clear();
        }

        if (listener != null) {
            listener.onQueryPurchaseFinished(result);
        }
    }

    /**
     * A Runnable that is handed the setup BillingResult before it runs. startServiceConnection
     * runs such a runnable after setup whether setup succeeded or not, while a plain Runnable runs
     * only on success.
     */
    public interface BillingResultRunnable extends Runnable {
        void setBillingResult(BillingResult billingResult);
    }

    /**
     * When not connected, the request becomes the success action of a new connection attempt, so a
     * plain Runnable does not run at all if that attempt fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Records the token, then consumes it through the service. The result reaches
     * onConsumeFinished with the token the client reports and the caller's developerPayload, which
     * is only echoed back and never sent to the client.
     */
    public void consumeAsync(final String purchaseToken, final String developerPayload) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), developerPayload);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Clean up the interactions with the Play Store.
     */
    public void destroy() {
        Logger.dLog(TAG, "Destroying the manager.");

        // The connection is ended and the reference dropped, also while setup or a reconnect is
        // still under way.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Connects to the Play Store and reports the setup result to the listener.
     */
    public void init() {
        Logger.dLog(TAG, "Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new BillingResultRunnable() {
            public BillingResult billingResult = null;

            @Override
            public void setBillingResult(BillingResult result) {
                this.billingResult = result;
            }

            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                int responseCode = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
                if (billingResult != null) {
                    responseCode = billingResult.getResponseCode();
                } else {
                    Logger.eLog(TAG, "Setup error mBillingResult is null.");
                }
                if (responseCode == BillingClient.BillingResponseCode.OK) {

                    Logger.dLog(TAG, "Setup successful. Querying inventory.");
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                } else {
                    Logger.dLog(TAG, "Setup error. " + "responseCode = " + responseCode);
                    mBillingUpdatesListener.onBillingClientSetupError(responseCode);
                }
            }
        });
    }

    /**
     * Builds flow parameters for a single product and launches the purchase screen over mActivity;
     * the outcome arrives later in onPurchasesUpdated, not as a return value.
     */
    public void initiatePurchaseFlow(final ProductDetails productDetails, final String obfuscatedAccountId, final boolean isOfferPersonalized) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Logger.dLog(TAG, "Launching in-app purchase flow. product = " + productDetails.getProductId());
                ProductDetailsParams productDetailsParams = ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).build();
                // Holds exactly the one product being bought.
                ArrayList<ProductDetailsParams> productDetailsParamsList = new ArrayList<ProductDetailsParams>() {{
                    add(productDetailsParams);
                }};
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(obfuscatedAccountId).setIsOfferPersonalized(isOfferPersonalized).build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * Called by BillingController's retry task once the window is active again after a
     * BadTokenException, just before it retries the purchase flow; that flow reconnects through
     * executeServiceRequest if the service was lost meanwhile.
     */
    public void OnBadTokenExceptionRetry() {
        Logger.dLog(TAG, "Window active again after BadTokenException, retrying the purchase flow.");
    }

    /**
     * Reflects the last connection callback, not a live check of the service.
     */
    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            // Each purchase in the callback is appended to mPurchases, which is not cleared here,
            // so purchases from earlier callbacks stay in the reported list until a successful
            // purchases query clears it.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // An OK code that leaves mPurchases empty, such as an empty purchase list on the first
            // callback, is reported as ERROR with a null list.
            if (!mPurchases.isEmpty()) {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            } else {
                Logger.eLog(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                mBillingUpdatesListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
            }
        } else {
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
     * Sends a product details query, connecting first if needed; the listener may be null, in
     * which case a failed connection is not reported at all.
     */
    public void queryProductDetailsAsync(final ArrayList<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener responseListener) {
        executeServiceRequest(new BillingResultRunnable() {
            public BillingResult billingResult = null;

            @Override
            public void setBillingResult(BillingResult result) {
                this.billingResult = result;
            }

            @Override
            public void run() {
                // On an existing connection, billingResult stays null and the query is sent. After
                // a failed reconnect, startServiceConnection has already set the failing result
                // and left the flag false, so the listener gets that result with a null list.
                if (mIsServiceConnected) {
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(params, responseListener);
                } else {
                    if (responseListener != null) {
                        responseListener.onProductDetailsResponse(billingResult, null);
                    }
                }
            }
        });
    }

    /**
     * Builds one INAPP product entry per id, so ids a and b give two entries, then sends them
     * through the list overload; an empty id list gives an empty product list.
     */
    public void queryProductDetailsAsync(List<String> productIds, final ProductDetailsResponseListener responseListener) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(ProductType.INAPP).build());
        }
        queryProductDetailsAsync(productList, responseListener);
    }

    /**
     * Queries SUBS when subscriptions is true and INAPP otherwise; every path ends in
     * onQueryPurchasesFinished, either from the client callback or directly.
     */
    public void queryPurchases(final QueryPurchasesResponseListener listener, final boolean subscriptions) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                if (subscriptions) {
                    if (areSubscriptionsSupported()) {
                        // Query subscription purchases. Note that this is using the same listener as for in-app purchases.
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build(), new PurchasesQueryCallback(time, listener));
                    } else {
                        Logger.iLog(TAG, "Skipped subscription purchases query since they are not supported");
                        // No client call is made here: a FEATURE_NOT_SUPPORTED result with an
                        // empty list is built locally and reported like a query result.
                        onQueryPurchasesFinished(new ValdefenPurchaseResult(BillingResult.newBuilder().setResponseCode(BillingResponseCode.FEATURE_NOT_SUPPORTED).build(), new ArrayList<Purchase>()), listener);
                    }
                } else {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(), new PurchasesQueryCallback(time, listener));
                }
            }
        });

    }

    /**
     * Opens the connection and, once setup finishes, updates mIsServiceConnected and runs
     * executeOnSuccess under the rules of BillingResultRunnable; executeOnSuccess may be null.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next request through executeServiceRequest starts
                // a new connection.
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Logger.dLog(TAG, "Setup finished. Response code: " + responseCode);
                if (responseCode == BillingResponseCode.OK) {
                    // Set before the runnable runs, so a request run from here sees the service as
                    // connected.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // Might be just a Runnable
                        if (!(executeOnSuccess instanceof BillingResultRunnable)) {
                            executeOnSuccess.run();
                        }
                    }
                }
                // Outside the OK check: a BillingResultRunnable always receives the result and
                // runs, so init can report a setup error. A plain Runnable has already run above
                // when the code was OK.
                if (executeOnSuccess instanceof BillingResultRunnable) {
                    BillingResultRunnable billingResultRunnable = (BillingResultRunnable) executeOnSuccess;
                    billingResultRunnable.setBillingResult(billingResult);
                    executeOnSuccess.run();
                }
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * Synchronous check on the current client; any code other than OK counts as unsupported and is
     * logged.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            Logger.wLog(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    public static boolean isOkResponse(int responseCode) {
        return responseCode == BillingResponseCode.OK;
    }

    public static boolean isOkResponse(ValdefenPurchaseResult result) {
        return isOkResponse(result.getResponseCode());
    }

    /**
     * Lets callers tell a user backing out of the purchase flow apart from other failure codes.
     */
    public static boolean isUserCancelled(int responseCode) {
        return responseCode == BillingResponseCode.USER_CANCELED;
    }
}
