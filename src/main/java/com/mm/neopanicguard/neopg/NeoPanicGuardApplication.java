/*
 * Sets up the whole process before any activity starts: it stores the application as
 * Session.context, then has CountryCacheManager cache and reload country information.
 */
package com.mm.neopanicguard.neopg;

import android.app.Application;

import com.mm.neopanicguard.neopg.cache.CountryCacheManager;
import com.mm.neopanicguard.neopg.cache.Session;

public class NeoPanicGuardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Session.context = this;
        CountryCacheManager.INSTANCE.cacheCountryInformation(this);
        CountryCacheManager.INSTANCE.reloadCountryInformation(this);
    }
}
