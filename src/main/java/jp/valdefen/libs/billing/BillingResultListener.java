/*
 * Callbacks through which BillingController reports setup, inventory, purchase, consume,
 * product-data and pending-check outcomes. Integer status arguments carry ResultType values
 * alongside the raw Play response code. onFinished fires each time the busy flag is released.
 */
package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingResultListener {
    void onInventoryChecked(List<Purchase> purchases, int billingCheckStatus, int responseCode, boolean silentCheck, String openDialogTitle, String openDialogMessage, boolean notify);
    void onPurchasesUpdated(List<Purchase> purchases, int resultType, int responseCode);
    void onConsumeFinished(String token, String orderId, int responseCode);
    void onProductDataReceived(List<ProductDetails> productInfoList, int responseCode);
    void onSetupFinished();
    void onSetupError(int errorCode);
    void onFinished();
    void onCheckedPending(boolean hasPending, boolean success);
}
