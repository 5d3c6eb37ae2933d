package jp.valdefen.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.libs.billing.ResourceManager;

/**
 * Runs the library as a game would, under Robolectric, and prints what each call answers:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static void print(String what, Object answer) {
        System.out.println(what + " -> " + answer);
    }

    @Test
    public void run() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        print("ResourceManager.getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale("ja");
        print("after SetLocale(ja), getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale(null);
    }
}
