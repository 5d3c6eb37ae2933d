/*
 * Checks that ResourceManager.getString looks texts up by name for a Robolectric-built activity:
 * English by default, Japanese after SetLocale("ja"), and an empty string for an unknown name.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.example.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    @After
    public void resetLocale() {
        // SetLocale is static, so it is set back to null after each test to keep the forced
        // language out of other tests.
        ResourceManager.SetLocale(null);
    }

    @Test
    public void readsTextsByNameInTheDeviceOrForcedLanguage() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals("Network error", ResourceManager.getString(activity, "network_error"));
        assertEquals("The purchase failed (error 6).",
                String.format(ResourceManager.getString(activity, "network_purchase_error"), 6));
        ResourceManager.SetLocale("ja");
        assertEquals("通信エラー", ResourceManager.getString(activity, "network_error"));
        assertEquals("", ResourceManager.getString(activity, "no_such_text"));
    }
}
