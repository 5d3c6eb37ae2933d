/*
 * Stand-in, not the real thing: a plain replacement for Google Play's billing service, which these machines lack.
 * It keeps the service's state for this JVM (a catalogue of products, the purchases owned) and answers the calls
 * that BillingManager makes from it, on the main looper as the real client does. The purchase flow answers unpaid
 * (USER_CANCELED) unless a test's own call to completeNextPurchase says that the user pays. Only the members that
 * BillingManager calls work; the others throw.
 */
package jp.valdefen.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInBillingClient extends BillingClient {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Integer nextPurchaseState = null;
    private static int purchaseCount = 0;

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Empties the catalogue and the owned purchases, and makes the next flow unpaid again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchaseState = null;
    }

    /** Puts an in-app product on sale. */
    public static void addProduct(String productId, String title, String formattedPrice) {
        try {
            // Every product here has priceAmountMicros 0 and currency JPY, whatever formattedPrice
            // says; the real service reports the product's actual price.
            JSONObject json = new JSONObject().put("productId", productId).put("type", ProductType.INAPP)
                    .put("title", title).put("name", title).put("description", title)
                    .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", formattedPrice)
                            .put("priceAmountMicros", 0).put("priceCurrencyCode", "JPY"));
            Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            catalogue.put(productId, constructor.newInstance(json.toString()));
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test's own call: the next purchase flow ends paid, in the given Purchase.PurchaseState. */
    public static void completeNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Test's own call: the user already owns this product, in the given Purchase.PurchaseState. */
    public static Purchase addOwned(String productId, int purchaseState) {
        try {
            int n = ++purchaseCount;
            JSONObject json = new JSONObject().put("orderId", "GPA.stand-in-" + n).put("packageName", "jp.valdefen.mask")
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState == Purchase.PurchaseState.PENDING ? 4 : 0)
                    .put("purchaseToken", "token-" + n);
            // The purchase gets an empty signature, while purchases from Google Play come signed.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // isReady is true at once, before the posted setup callback runs; the real client is ready
        // only after its connection to the service succeeds.
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature counts as supported while connected, while the real client answers per
        // feature.
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        // zza() is the obfuscated getter of the asked products; Product.zza() that of a product's id.
        for (Object product : params.zza()) {
            ProductDetails details = catalogue.get(((QueryProductDetailsParams.Product) product).zza());
            if (details != null) found.add(details);
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        // zza() is the obfuscated getter of the asked product type.
        for (Purchase purchase : owned.values()) {
            ProductDetails details = catalogue.get(purchase.getProducts().get(0));
            String type = details == null ? ProductType.INAPP : details.getProductType();
            if (type.equals(params.zza())) purchases.add(purchase);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        Purchase purchase = owned.get(token);
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        if (purchase != null) owned.remove(token);
        mainHandler.post(() -> listener.onConsumeResponse(result(code), token));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // zzh() is the obfuscated getter of the flow's product list; ProductDetailsParams.zza() that of its details.
        String productId = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
        // Only the first product of the flow is used, and the activity is ignored with no purchase
        // screen shown, unlike the real client, which opens Google Play's purchase dialog; each
        // flow uses up the state set by completeNextPurchase.
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        if (state == null) {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            List<Purchase> bought = new ArrayList<>();
            bought.add(addOwned(productId, state));
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String s, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String s, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
