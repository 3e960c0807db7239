package com.zallelix.xcahost.module;

/**
 * Handed to a module by the host app: the module's way back to script.
 */
public interface ModuleCallback {

    /** Answers the script call that came with callbackId, with a JSON string. */
    void callJsFunc(int callbackId, String json);

    /** Pushes an event of a module to script, with a JSON string. */
    void callJs(String module, String name, String json);
}
