package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * All callbacks receive ResultType values in their status parameters.
 */
public interface BillingResultListener {
    /**
     * noCheckConsume receives the caller's notify flag unchanged.
     */
    void onInventoryChecked(List<Purchase> purchases, int billingCheckStatus, int responseCode, boolean silentChk, String openDialogTitle, String openDialogMessage, boolean noCheckConsume);
    void onPurchasesUpdated(List<Purchase> purchases, int purchaseState, int responseCode);
    /**
     * output carries the order id of the consumed purchase.
     */
    void onConsumeFinished(String token, String output, int responseCode);
    void onProductDataReceived(List<ProductDetails> productInfoList, int responseCode);
    void onSetupFinished();
    void onSetupError(int errorCode);
    void onFinished();
    void onCheckedPending(boolean hasPending, boolean success);
}
