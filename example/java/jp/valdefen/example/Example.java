package jp.valdefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.billing.BillingResultListener;
import jp.valdefen.libs.billing.ResourceManager;
import jp.valdefen.stubs.StandInBillingClient;

/**
 * Runs the library as a game would, under Robolectric, and prints what each call answers:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static void print(String what, Object answer) {
        System.out.println(what + " -> " + answer);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        print("ResourceManager.getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale("ja");
        print("after SetLocale(ja), getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale(null);

        billing(activity);
    }

    static void billing(HostActivity activity) {
        StandInBillingClient.addProduct("gem_10", "10 Gems", "¥120");
        StandInBillingClient.addProduct("gem_50", "50 Gems", "¥480");
        BillingHelper.Init(activity, new BillingResultListener() {
            public void onInventoryChecked(List<Purchase> purchases, int status, int code, boolean silent, String title, String message, boolean notify) {
                print("onInventoryChecked", purchases + ", status " + status + ", code " + code);
            }
            public void onPurchasesUpdated(List<Purchase> purchases, int status, int code) {
                print("onPurchasesUpdated", purchases + ", status " + status + ", code " + code);
            }
            public void onConsumeFinished(String token, String orderId, int code) {
                print("onConsumeFinished", token + ", " + orderId + ", code " + code);
            }
            public void onProductDataReceived(List<ProductDetails> products, int code) {
                for (ProductDetails p : products) print("onProductDataReceived", p.getProductId() + " " + p.getTitle());
            }
            public void onSetupFinished() { print("onSetupFinished", "connected " + BillingHelper.IsServiceConnected()); }
            public void onSetupError(int code) { print("onSetupError", code); }
            public void onFinished() { print("onFinished", ""); }
            public void onCheckedPending(boolean hasPending, boolean success) { print("onCheckedPending", hasPending + ", " + success); }
        });
        idle();
        BillingHelper.QueryProductDetails(Arrays.asList("gem_10", "gem_50", "gem_99"), true);
        idle();
        print("GetProductNameById(gem_50)", BillingHelper.GetProductNameById("gem_50"));
        print("StartBilling(gem_10), the user does not pay", "");
        BillingHelper.StartBilling("gem_10", "inapp", false);
        idle();
        BillingHelper.destroy();
    }
}
