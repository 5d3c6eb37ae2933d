/*
 * Stand-in, not the real thing: a Robolectric shadow of the billing library's BillingClient.Builder, so that the
 * real newBuilder(...).setListener(...).build() call hands back StandInBillingClient instead of a client of Google
 * Play's billing service, which these machines lack. Named in src/test/resources/robolectric.properties.
 */
package jp.valdefen.stubs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StandInBillingClient(listener);
    }
}
