// Stand-in for AIHelp customer support (package net.aihelp), not the real library:
// the listener that hears the result of AIHelpSupport.init.
package net.aihelp.ui.listener;

public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized(boolean isSuccess, String message);
}
