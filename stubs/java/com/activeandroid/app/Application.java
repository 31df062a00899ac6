// Stand-in for ActiveAndroid (not served by any registry): an Application that opens the database.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    /**
     * Opens a fresh database helper for this Application; a helper left by an earlier
     * Application (as in tests) is closed first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
