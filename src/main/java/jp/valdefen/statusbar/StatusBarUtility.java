/*
 * Lays the activity window out behind a transparent status bar and shows, hides or recolors that
 * bar. It uses WindowInsetsController on API 30 and up, and window and system UI flags below that.
 * initWindowFlag records whether there is a display cutout and what the current bar appearance is,
 * then sets the flags for the API level. setVisible toggles the bar and, on the next global
 * layout, updates statusBarHeight, resizes the optional black strip and notifies the listener. On
 * API 30 and up, the insets listener set in init30 keeps statusBarHeight instead.
 * setDummyBackground adds that strip to the content view the first time it is shown, sized to
 * statusBarHeight at that moment.
 */
package jp.valdefen.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

/**
 * Every window change is posted to the UI thread. isVisible and isLightColor are cached, so
 * setters that pass the current value do nothing; the first setVisible always applies.
 */
public class StatusBarUtility {
    /**
     * Bar height in pixels, or 0 while the bar is hidden. It is used as the black strip's height
     * and returned by getStatusBarHeight.
     */
    private int statusBarHeight = 0;
    private boolean isVisible = false;
    /** isVisible is only known once setVisible has run: until then it may not match the bar. */
    private boolean isVisibleSet = false;
    /**
     * Starts false, so a first setDummyBackground(activity, false) returns at once and creates no
     * strip.
     */
    private boolean isShowDummyBackground = false;
    /**
     * True when the light status bar appearance flag is clear, as checkLightStatusBar reads it and
     * setLightColor writes it.
     */
    private boolean isLightColor = false;
    private OnStatusBarChangeListener listener = null;
    /**
     * Only ever set to true. Below API 30, combined with cutout mode NEVER, it forces the height
     * to 0.
     */
    private boolean hasDisplayCutout = false;
    /**
     * Copied from the window's layoutInDisplayCutoutMode by init28 and init30, and stays 0 below
     * API 28.
     */
    private int currentCutoutMode = 0;
    /**
     * Created lazily by createDummyBackground and added to the content view once.
     */
    FrameLayout dummyBackground;

    public interface OnStatusBarChangeListener {
        void onChanged(boolean isVisible);
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private void checkDisplayCutout(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and up, a cutout counts when its top inset is above 0, whether or not the
            // bars are showing.
            int top = window.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout()).top;
            if (top > 0) {
                hasDisplayCutout = true;
            }
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(displayMetrics);
            int heightPixels = displayMetrics.heightPixels;
            defaultDisplay.getRealMetrics(displayMetrics);
            int realHeightPixels = displayMetrics.heightPixels;
            WindowInsets rootWindowInsets = window.getDecorView().getRootWindowInsets();
            // Null until the decor view is attached, as in onCreate: then no cutout can be read.
            if (rootWindowInsets == null) {
                return;
            }
            // Below API 30, any gap left after taking the usable height and the stable bottom
            // inset from the real height also counts as a cutout. Example: 2340 - 2200 - 132 = 8 >
            // 0 sets the flag.
            if (realHeightPixels - heightPixels - rootWindowInsets.getStableInsetBottom() > 0) {
                hasDisplayCutout = true;
            }
            DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
            if (displayCutout != null && displayCutout.getSafeInsetTop() > 0) {
                hasDisplayCutout = true;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkLightStatusBar(Window window) {
        View rootView = window.getDecorView().getRootView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = rootView.getWindowInsetsController();
            // isLightColor becomes true when the APPEARANCE_LIGHT_STATUS_BARS bit is 0.
            isLightColor = (windowInsetsController.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) == 0;
            return;
        }
        isLightColor = (rootView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0;
    }

    private void init19(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void init21(Window window) {
        // Lets the window draw the bar background and lay out over the whole screen.
        int flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setFlags(flags, flags);
        View rootView = window.getDecorView().getRootView();
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN place content under the bar, so showing or hiding
        // the bar does not move it.
        rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The translucent flag is cleared so the transparent color set next applies to the bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void init28(Window window) {
        // Unlike init21, this also sets FLAG_FULLSCREEN, so the bar is hidden until
        // setVisible(true) adds FLAG_FORCE_NOT_FULLSCREEN.
        int flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setFlags(flags, flags);
        View rootView = window.getDecorView().getRootView();
        rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.setStatusBarColor(Color.TRANSPARENT);
        // Read by setVisible's layout listener, together with hasDisplayCutout.
        currentCutoutMode = window.getAttributes().layoutInDisplayCutoutMode;
    }

    private void init30(Window window) {
        int flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setFlags(flags, flags);
        View rootView = window.getDecorView().getRootView();
        rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Replaces any earlier insets listener on the decor view.
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                if (windowInsets.isVisible(WindowInsets.Type.statusBars())) {
                    // ステータスバーが表示されている場合
                    Insets i = windowInsets.getInsets(WindowInsets.Type.statusBars());
                    statusBarHeight = i.top;
                }else{
                    // ステータスバーが表示されていない場合
                    statusBarHeight = 0;
                }
                // Passing on to the view's default handling keeps the insets applied as usual.
                return view.onApplyWindowInsets(windowInsets);
            }
        });
        window.setStatusBarColor(Color.TRANSPARENT);
        currentCutoutMode = window.getAttributes().layoutInDisplayCutoutMode;
    }

    private void initOther(Window window) {
        Log.w("StatusBar", "Not supported under api 19");
    }

    public int getStatusBarHeight() {
        return this.statusBarHeight;
    }

    public void initWindowFlag(final Activity activity){
        final ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                // Both checks run before any flags change, so they see the window as the activity
                // set it up. The cached appearance lets setLightColor ignore a call that asks for
                // the current value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    checkDisplayCutout(window);
                }
                checkLightStatusBar(window);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    init30(window);
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    init28(window);
                }else {
                    // Every level below 28 takes this path.
                    init21(window);
                }
            }
        });

    }

    public boolean isLightColor() {
        return this.isLightColor;
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    final void createDummyBackground(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        dummyBackground = new FrameLayout(activity);
        dummyBackground.setBackgroundColor(Color.BLACK);
        // The strip gets the height known right now, which is 0 if nothing has measured the bar
        // yet. setVisible's layout listener resizes it later.
        content.addView(dummyBackground, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
    }

    public void setDummyBackground(final Activity activity, final boolean isShow) {
        // The cache is updated before the post, so a second call with the same value returns even
        // if the first runnable has not run yet.
        if (this.isShowDummyBackground == isShow) {
            return;
        }
        this.isShowDummyBackground = isShow;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dummyBackground == null) {
                    createDummyBackground(activity);
                }
                dummyBackground.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setLightColor(final Activity activity, final boolean isLightColor) {
        if (this.isLightColor == isLightColor) {
            return;
        }
        this.isLightColor = isLightColor;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = activity.getWindow().getDecorView().getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController windowInsetsController = rootView.getWindowInsetsController();
                    // true clears the light status bar appearance and false sets it, matching how
                    // checkLightStatusBar reads it.
                    if (isLightColor) {
                        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }else{
                        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                } else {
                    int uiVisibility = rootView.getSystemUiVisibility();
                    if (isLightColor) {
                        uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    rootView.setSystemUiVisibility(uiVisibility);
                }
            }
        });
    }

    public void setOnStatusBarChangeListener(OnStatusBarChangeListener listener) {
        this.listener = listener;
    }

    public void setVisible(final Activity activity, final boolean flag) {
        // isVisibleSet lets the first call through even when flag equals the starting false.
        if (this.isVisible == flag && this.isVisibleSet) {
            return;
        }
        this.isVisible = flag;
        this.isVisibleSet = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Window window = activity.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController windowInsetsController = window.getDecorView().getRootView().getWindowInsetsController();
                if (flag) {
                    windowInsetsController.show(WindowInsets.Type.statusBars());
                }else{
                    windowInsetsController.hide(WindowInsets.Type.statusBars());
                }
            }else{
                // On API 28 and 29 the FULLSCREEN UI flag is toggled. Every level below 30 also
                // toggles FORCE_NOT_FULLSCREEN over the FULLSCREEN window flag, which init28 sets
                // and hiding sets below 28 too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // フルスクリーン
                    View rootView = window.getDecorView().getRootView();
                    int uiVisibility = rootView.getSystemUiVisibility();
                    if (flag) {
                        uiVisibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                    } else {
                        uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    }
                    rootView.setSystemUiVisibility(uiVisibility);
                }

                    if (flag) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

            }

            final View content = window.getDecorView().getRootView();
            // A one-shot listener: it runs on the next layout after the flag change, then removes
            // itself.
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect localRect = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
                    // On API 30 and up the height is left to init30's insets listener, and this
                    // pass only resizes the strip and notifies.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Below API 30: the height is 0 when a cutout exists with mode NEVER,
                        // otherwise the visible frame's top while the bar is shown. Example: a
                        // frame top of 63 gives 63 shown and 0 hidden.
                        if (hasDisplayCutout && currentCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER) {
                            statusBarHeight = 0;
                        } else if (isVisible) {
                            statusBarHeight = localRect.top;
                        } else {
                            statusBarHeight = 0;
                        }
                    }
                    if (dummyBackground != null) {
                        dummyBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
                    }
                    if (listener != null) {
                        // Reports the cached isVisible, which may already hold the value from a
                        // later setVisible call.
                        listener.onChanged(isVisible);
                    }
                    // Removing the listener stops later layouts from rewriting the height and
                    // notifying again.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            }
        });
    }
}
