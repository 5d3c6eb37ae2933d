/*
 * Static entry points that forward each call to one shared BillingController, which Init creates
 * and initializes. All methods except destroy and resetRunning use that controller directly, so
 * Init must run before them. destroy and resetRunning do nothing if Init has not run.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import jp.valdefen.libs.logger.Logger;

public class BillingHelper {
    /** Debug tag, for logging */
    private static final String TAG = "BillingHelper";

    private static BillingController billingController;

    public static void Init(Activity activity, BillingResultListener listener) {
        Logger.dLog(TAG, "init");
        // A later Init replaces the stored controller with a new one.
        billingController = new BillingController(activity, listener);
        billingController.init();
    }

    public static void destroy() {
        if (billingController != null) billingController.destroy();
    }

    public static boolean IsServiceConnected() {
        return billingController.isServiceConnected();
    }

    public static void CheckPending() {
        billingController.checkPending();
    }

    public static void CheckInventory(final boolean silentCheck, final String openDialogTitle, final String openDialogMessage, final boolean purchasedOnly, final boolean notify) {
        billingController.checkInventory(silentCheck, openDialogTitle, openDialogMessage, purchasedOnly, notify);
    }

    public static void StartBilling(String productId, String productType, boolean retry) {
        Logger.dLog(TAG, "StartBilling productId: " + productId);
        billingController.startBilling(productId, productType, retry);
    }

    public static void ConsumePurchase(String token, String orderId) {
        billingController.consumePurchase(token, orderId);
    }

    public static void QueryProductDetails(List<String> productIds, final boolean notify) {
        billingController.queryProductDetails(productIds, notify);
    }

    /**
     * Returns the cached product title. It returns an empty string when no details are cached for
     * the id or the title is null.
     */
    public static String GetProductNameById(String inAppId) {
        ProductDetails productDetail = billingController.getProductDetails(inAppId);
        if(productDetail != null) {
            String productName = productDetail.getTitle();
            return productName != null ? productName : "";
        }

        return "";
    }

    /**
     * GetPurchaseType
     * Always return "google"
     * @return "google"
     */
    public static String GetPurchaseType() {
        String type = "google";
        Logger.dLog(TAG, "GetPurchaseType : type = " + type);
        return type;
    }

    public static void resetRunning() {
        if (billingController != null) billingController.resetRunning();
    }
}
