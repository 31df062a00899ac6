/*
 * On app startup, after ActiveAndroid's own setup, runs one query on the User table and discards
 * the result.
 */
package com.ls.tlkj;

import com.activeandroid.app.Application;
import com.activeandroid.query.Select;
import com.ls.tlkj.data.model.User;

public class ProManagerApp extends  Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new Select().from(User.class).execute();//为数据库做初始化操作
    }
}
