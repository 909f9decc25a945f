/*
 * Context-holding subclass of ServerApiErrorHandler: getInstance_ returns a new object on every
 * call, and rebind replaces the stored context and reruns the empty init_.
 */
package com.mm.neopanicguard.neopg.api;

import android.content.Context;

public final class ServerApiErrorHandler_
    extends ServerApiErrorHandler
{

    private Context context_;

    private ServerApiErrorHandler_(Context context) {
        context_ = context;
        init_();
    }

    public static ServerApiErrorHandler_ getInstance_(Context context) {
        return new ServerApiErrorHandler_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
