package jp.valdefen.permission;

/**
 * One permission asked through RuntimePermissionManager. It is finished once, granted or denied;
 * until then it may be marked as needing an explanation before it is asked.
 */
public final class RuntimePermissionRequest {
    private final String permission;
    private boolean finished = false;
    private boolean granted = false;
    private boolean explanationNeeded = false;

    RuntimePermissionRequest(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    void finish(boolean granted) {
        this.granted = granted;
        this.finished = true;
    }

    void shouldShowExplanation() {
        explanationNeeded = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isExplanationNeeded() {
        return explanationNeeded;
    }
}
