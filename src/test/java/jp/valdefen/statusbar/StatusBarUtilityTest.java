/*
 * Checks StatusBarUtility on a Robolectric HostActivity. initWindowFlag lays the content under a
 * transparent status bar. setVisible shows and hides the bar, through the WindowInsetsController
 * on the current level and through window flags when apiLevel forces 26. setLightColor sets the
 * icon appearance, and setDummyBackground adds a view over the bar. A listener records each
 * visibility change together with the height getStatusBarHeight reports at that moment. Most steps
 * end with idle() so that queued window and inset work runs before the asserts.
 */
package jp.valdefen.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.example.Example;
import jp.valdefen.example.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class StatusBarUtilityTest {
    private final StatusBarUtility statusBar = new StatusBarUtility();
    private final List<String> changes = new ArrayList<>();
    private HostActivity activity;
    /**
     * The real SDK_INT is kept per test so that restoreApiLevel can undo the static override made
     * by apiLevel.
     */
    private final int deviceApiLevel = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        Example.deviceHasStatusBar();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        statusBar.setOnStatusBarChangeListener(visible -> changes.add(visible + " " + statusBar.getStatusBarHeight()));
    }

    @After
    public void restoreApiLevel() {
        apiLevel(deviceApiLevel);
    }

    /** Runs the code paths of an older device. */
    private static void apiLevel(int level) {
        // Overwrites the static Build.VERSION.SDK_INT for the whole JVM, so every test that calls
        // this relies on the @After restore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WindowInsetsController controller() {
        return activity.getWindow().getDecorView().getWindowInsetsController();
    }

    @Test
    public void initLaysTheContentBehindATransparentBar() {
        statusBar.initWindowFlag(activity);
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        assertEquals(wanted, flags & wanted);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(statusBar.isLightColor());
    }

    @Test
    public void setVisibleShowsAndHidesTheBar() {
        statusBar.initWindowFlag(activity);
        // Hiding through the controller directly, not through StatusBarUtility, gives
        // setVisible(true) a real change to report.
        controller().hide(WindowInsets.Type.statusBars()); // the game starts full screen
        idle();
        statusBar.setVisible(activity, true);
        idle();
        assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        statusBar.setVisible(activity, false);
        idle();
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        statusBar.setVisible(activity, false);
        idle();
        // The repeated setVisible(false) adds no entry, so the listener fires only on a change;
        // the shown bar reports height 24 and the hidden one 0.
        assertEquals("[true 24, false 0]", changes.toString());
        assertEquals(0, statusBar.getStatusBarHeight());
    }

    @Test
    public void firstSetVisibleHidesTheBarShownAfterInit() {
        statusBar.initWindowFlag(activity);
        idle();
        statusBar.setVisible(activity, false);
        idle();
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertEquals("[false 0]", changes.toString());

        // The same flow runs again with SDK_INT at 26, on an activity and a StatusBarUtility
        // created after the override.
        apiLevel(26);
        HostActivity older = Robolectric.buildActivity(HostActivity.class).setup().get();
        StatusBarUtility olderBar = new StatusBarUtility();
        olderBar.initWindowFlag(older);
        idle();
        olderBar.setVisible(older, false);
        idle();
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // Hidden on this level means FLAG_FULLSCREEN set and FLAG_FORCE_NOT_FULLSCREEN clear.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, older.getWindow().getAttributes().flags & fullScreen);
        olderBar.setVisible(older, true);
        // No idle comes before this assert, so setVisible(true) has already changed the flags by
        // the time it returns.
        assertEquals(fullScreen, older.getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void initFromOnCreateReadsNoCutoutBeforeTheWindowIsAttached() {
        apiLevel(28);
        ActivityController<HostActivity> created = Robolectric.buildActivity(HostActivity.class).create();
        // initWindowFlag is called right after create, before start; on API 28 the window must
        // still end with FLAG_FULLSCREEN once the activity is resumed and visible.
        statusBar.initWindowFlag(created.get());
        created.start().resume().visible();
        idle();
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                created.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void setLightColorSwitchesTheIconsUnlessCached() {
        statusBar.initWindowFlag(activity);
        idle();
        statusBar.setLightColor(activity, false);
        // Bit 8 is APPEARANCE_LIGHT_STATUS_BARS, as the expected value shows: setLightColor(false)
        // sets it and setLightColor(true) clears it.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, controller().getSystemBarsAppearance() & 8);
        statusBar.setLightColor(activity, true);
        assertEquals(0, controller().getSystemBarsAppearance() & 8);
        // The bit is set behind the utility's back; the next setLightColor(true) leaves it set
        // because true is the value the utility last applied.
        controller().setSystemBarsAppearance(8, 8);
        statusBar.setLightColor(activity, true);
        assertEquals(8, controller().getSystemBarsAppearance() & 8);
    }

    @Test
    public void dummyBackgroundCoversTheBarWhenShown() {
        statusBar.initWindowFlag(activity);
        controller().hide(WindowInsets.Type.statusBars());
        idle();
        statusBar.setVisible(activity, true);
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        statusBar.setDummyBackground(activity, false);
        assertEquals(1, content.getChildCount());
        statusBar.setDummyBackground(activity, true);
        idle();
        // The dummy is added as the content view's second child, after the existing one.
        View dummy = content.getChildAt(1);
        assertEquals(View.VISIBLE, dummy.getVisibility());
        assertEquals(0, dummy.getTop());
        // It sits at the top with height 24, the same height the listener reported while the bar
        // was shown.
        assertEquals(24, dummy.getHeight());
        statusBar.setDummyBackground(activity, false);
        // Turning it off hides the same view instead of removing it.
        assertEquals(View.GONE, dummy.getVisibility());
    }
}
