/*
 * Static helpers over SharedPreferences. The save-password flag and the unread count live in the
 * file "preferences", reached through lazily cached static handles. The xmid value is read from
 * its own file "xmid", and reading it when it is empty also wipes the stored User rows.
 */
package com.ls.tlkj.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ls.tlkj.data.model.User;

public class PreferenceManager {

    /**
     * Both handles are built once from whichever context asks first, then reused for the life of
     * the process.
     */
    private static SharedPreferences.Editor sEditor;
    private static SharedPreferences sSharedPreferences;

    private static SharedPreferences.Editor getEditor(Context context){
        if(sEditor==null) {
            sEditor = context.getSharedPreferences("preferences",
                    Context.MODE_PRIVATE).edit();
        }
        return sEditor;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(
                    "preferences", Context.MODE_PRIVATE);
        }
        return sSharedPreferences;
    }

    /**
     * Reads the separate "xmid" file without the cached handles; a missing or empty value deletes
     * all User rows and returns null, so this getter has a side effect.
     */
    public static String getXMID(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("xmid", Context.MODE_PRIVATE);

        String xmid = sharedPreferences.getString("xmid","");
        if(TextUtils.isEmpty(xmid)){
            User.deleteUser();
            return null;
        }
        else{
            return xmid;

        }
    }

    public static void setSavePwd(Context context,boolean issave) {
        // commit writes synchronously and blocks until the value is stored.
        getEditor(context).putBoolean("save_pwd", issave).commit();
    }

    public static boolean isSavePwd(Context context) {
        return getSharedPreferences(context).getBoolean("save_pwd", false);
    }

    public static void setUnReadCount(Context context,int count){
        getEditor(context).putInt("unread_count",count).commit();
    }
    public static int getUnReadCount(Context context){
        // Returns 0 when no count has ever been saved.
        return getSharedPreferences(context).getInt("unread_count",0);
    }

}
