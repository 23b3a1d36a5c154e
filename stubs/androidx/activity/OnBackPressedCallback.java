/*
 * Stand-in for androidx.activity's OnBackPressedCallback: handleOnBackPressed runs on Back while
 * the callback is enabled.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
