/*
 * Drives RuntimePermissionManager inside a Robolectric HostActivity and checks how permission
 * checks become RuntimePermissionRequest objects that finish when the system's answer arrives.
 * setUp records every result the manager's listener hears as "code [permissions] [results]". The
 * answer helper plays the system dialog: it takes the request the activity started, grants the
 * permissions if asked, and feeds the result intent back to the activity.
 */
package jp.valdefen.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.example.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private final List<String> heard = new ArrayList<>();
    private HostActivity activity;
    private RuntimePermissionManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        manager = RuntimePermissionManager.create(activity);
        assertFalse(manager.isReady());
        // isReady is false right after create and true only once the main looper has run its
        // queued work, so each test starts from a ready manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isReady());
        manager.addListener((code, permissions, results) -> heard.add(code + " " + Arrays.toString(permissions) + " " + Arrays.toString(results)));
    }

    /** The system's permission dialog answers the request that the activity started, as the user chose. */
    private void answer(boolean granted) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the shadow application also makes the permission count as held afterwards,
        // not only in this answer's result array.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void grantedPermissionFinishesAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        RuntimePermissionRequest request = manager.checkPermission(CAMERA);
        assertTrue(request.isFinished() && request.isGranted());
        // A permission already held is never requested: the activity recorded no permission
        // request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionIsAskedAndFinishedByTheAnswer() {
        RuntimePermissionRequest camera = manager.checkPermission(CAMERA);
        assertFalse(camera.isFinished());
        // A second check of a permission whose request is still open returns the same request
        // object.
        assertSame(camera, manager.checkPermission(CAMERA));
        answer(true);
        assertTrue(camera.isFinished() && camera.isGranted());

        RuntimePermissionRequest audio = manager.checkPermission(AUDIO);
        // An empty results array under the manager's own request code leaves the audio request
        // open; only the answer carrying a result finishes it.
        manager.onRequestPermissionsResult(RuntimePermissionManager.REQUEST_RUNTIME_PERMISSION, new String[] {AUDIO}, new int[0]);
        assertFalse(audio.isFinished());
        answer(false);
        assertTrue(audio.isFinished());
        assertFalse(audio.isGranted());
        // The second check asked again while the first was open: the system answers that at once, empty.
        assertEquals(Arrays.asList("20000 [] []", "20000 [" + CAMERA + "] [0]", "20000 [" + AUDIO + "] []", "20000 [" + AUDIO + "] [-1]"), heard);
    }

    @Test
    public void rationaleWaitsForRequestPermission() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        RuntimePermissionRequest request = manager.checkPermission(CAMERA, false);
        // With the rationale flag set and false as the second argument, the request stays open
        // with isExplanationNeeded true, and nothing is requested until requestPermission.
        assertTrue(request.isExplanationNeeded());
        assertTrue(manager.shouldShowRequestPermission(CAMERA));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        manager.requestPermission(request);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void cancelAndOtherRequestCodesAndDispose() {
        RuntimePermissionRequest request = manager.checkPermission(CAMERA);
        // Request code 1 is not the manager's code, 20000 in the heard strings, so the request
        // stays open, yet the listener still hears it, as the size of 1 shows.
        manager.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(request.isFinished());
        assertEquals(1, heard.size());
        // Cancelling finishes the request as not granted without any system answer.
        manager.cancelRequest(request);
        assertTrue(request.isFinished());
        assertFalse(request.isGranted());

        manager.openApplicationDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        manager.dispose();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment tagged RuntimePermission is gone only after dispose and a run of the main
        // looper.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RuntimePermission"));
    }
}
