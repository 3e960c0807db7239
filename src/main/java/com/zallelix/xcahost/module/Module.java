/*
 * Declares the one entry point through which a host passes every script call to a module; anything
 * it throws goes back to the host's caller.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

/**
 * A module of the host app. The host hands each script call to callHostFunc by name, and the
 * module answers on the callbackId through its ModuleCallback.
 */
public interface Module {

    void callHostFunc(Activity activity, String funcName, String data, int callbackId) throws Exception;
}
