// Stand-in for PromptButtonListener of PromptLibrary (me.leefeng.promptlibrary, me.leefeng:promptlibrary),
// which Maven Central does not serve. Written from its callers (HostFragment's add-device sheet).
package me.leefeng.promptlibrary;

public interface PromptButtonListener {

    /** Called after the dialog holding the button was closed by a click on it. */
    void onClick(PromptButton button);
}
