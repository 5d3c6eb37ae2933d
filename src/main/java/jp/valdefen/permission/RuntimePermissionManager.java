/*
 * Checks and requests runtime permissions through a fragment with no view that is attached to a
 * FragmentActivity. Each permission still waiting for an answer is kept as a
 * RuntimePermissionRequest in a map keyed by permission name. checkPermission finishes a request
 * at once when the permission is already granted. Otherwise it stores or reuses the pending
 * request and either asks the system or marks it for an explanation. onRequestPermissionsResult
 * removes the matching entries, finishes them with the grant outcome and forwards the raw result
 * to the listeners. Methods that use getActivity need the fragment to be attached first, which
 * isReady reports.
 */
package jp.valdefen.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

public final class RuntimePermissionManager extends Fragment {
    private static final String TAG = "RuntimePermission";
    /**
     * Only results carrying this request code resolve entries in requestHashMap.
     */
    static final int REQUEST_RUNTIME_PERMISSION = 20000;

    /**
     * Guards each read and write of requestHashMap.
     */
    private final Object syncObj = new Object();
    private ArrayList<IPermissionResultListener> listeners = new ArrayList<>();
    /**
     * Holds at most one pending request per permission, so callers who check the same permission
     * before an answer arrives share one request object.
     */
    private HashMap<String, RuntimePermissionRequest> requestHashMap = new HashMap<>();

    public interface IPermissionResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static RuntimePermissionManager create(Activity activity) {
        // Returns null for a plain Activity, because the fragment needs the support fragment
        // manager.
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        RuntimePermissionManager runtimePermissionManager = new RuntimePermissionManager();
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(runtimePermissionManager, TAG);
        // commit is asynchronous, so the fragment is not yet attached when this returns. Until
        // isReady is true, hasPermission, requestPermission and the settings call have no
        // activity.
        transaction.commit();
        return runtimePermissionManager;
    }

    public void addListener(IPermissionResultListener listener) {
        // Skipping duplicates makes each listener get a given callback once.
        if (this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
    }

    public void cancelRequest(RuntimePermissionRequest request) {
        // A request that is already finished is left alone, so it keeps its original outcome.
        if (request.isFinished()) {
            return;
        }
        RuntimePermissionRequest pendingRequest;
        synchronized (this.syncObj) {
            // Removal is by permission name, so this cancels whichever request is stored for that
            // permission. The request passed in may not be that object.
            pendingRequest = this.requestHashMap.remove(request.getPermission());
        }
        if (pendingRequest != null) {
            // Finished outside the lock with false, the same outcome as a denial.
            pendingRequest.finish(false);
        }
    }

    public RuntimePermissionRequest checkPermission(String permission) {
        return checkPermission(permission, true);
    }

    public RuntimePermissionRequest checkPermission(String permission, boolean autoRequest) {
        // This new request is dropped when a pending one already exists for the permission, and
        // the stored one is returned instead.
        RuntimePermissionRequest request = new RuntimePermissionRequest(permission);
        if (hasPermission(permission)) {
            request.finish(true);
        } else {
            synchronized (this.syncObj) {
                if (this.requestHashMap.containsKey(permission)) {
                    request = this.requestHashMap.get(permission);
                } else {
                    this.requestHashMap.put(permission, request);
                }
            }
            // Example: with a rationale due and autoRequest false, the request only gets
            // shouldShowExplanation and no system dialog, so the caller can call requestPermission
            // later. With no rationale due, the system request is always made.
            if (shouldShowRequestPermissionRationale(request.getPermission())) {
                if (autoRequest) {
                    requestPermission(request);
                } else {
                    request.shouldShowExplanation();
                }
            } else {
                // This also runs for a request that was already pending, which asks the system
                // again and returns the same request.
                requestPermission(request);
            }
        }
        return request;
    }

    public void dispose() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReady() {
        return getActivity() != null;
    }

    /**
     * Results match permissions by index, and PERMISSION_GRANTED counts as granted. An empty result
     * array leaves the pending requests in the map. Listeners get every callback, whatever the
     * request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        RuntimePermissionRequest pendingRequest;
        if (requestCode == REQUEST_RUNTIME_PERMISSION && results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                synchronized (this.syncObj) {
                    pendingRequest = this.requestHashMap.remove(permissions[i]);
                }
                if (pendingRequest != null) {
                    pendingRequest.finish(results[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
        for (IPermissionResultListener listener : this.listeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    public void openApplicationDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's page in system settings, where the user can grant a permission that is
        // no longer offered by the system dialog.
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        getActivity().startActivity(intent);
    }

    public void removeListener(IPermissionResultListener listener) {
        this.listeners.remove(listener);
    }

    public void requestPermission(RuntimePermissionRequest request) {
        if (request.isFinished()) {
            return;
        }
        // Asks for one permission per system request, always under REQUEST_RUNTIME_PERMISSION.
        requestPermissions(new String[]{request.getPermission()}, REQUEST_RUNTIME_PERMISSION);
    }

    /**
     * Public wrapper around the fragment's rationale check.
     */
    public boolean shouldShowRequestPermission(String permission) {
        return shouldShowRequestPermissionRationale(permission);
    }
}
