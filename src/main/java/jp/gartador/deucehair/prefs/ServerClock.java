/*
 * Stores a few app-wide values in private SharedPreferences through one lazily created shared
 * instance: a long under "TimeApp", an invite flag, a shop id and a permission-dialog flag. Every
 * getter and setter shown works on the preferences file named by secondaryPrefName.
 */
package jp.gartador.deucehair.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference utils holding the app time, the invite flag, the shop id
 * and the permission dialog flag.
 */
public class ServerClock {
    private static ServerClock instance;
    private SharedPreferences primaryPrefs;
    private SharedPreferences secondaryPrefs;
    private String primaryPrefName = "screenmanager_play";
    private String secondaryPrefName = "screenmanager_play1";
    private Context appContext;

    /**
     * The first call builds the instance from its context argument, and later calls return that
     * same object and ignore their argument.
     */
    public static ServerClock getInstance(Context context) {
        if (instance == null) {
            instance = new ServerClock(context);
        }
        return instance;
    }

    private ServerClock(Context context) {
        primaryPrefs = context.getSharedPreferences(primaryPrefName, Context.MODE_PRIVATE);
        secondaryPrefs = context.getSharedPreferences(secondaryPrefName, Context.MODE_PRIVATE);
        appContext = context;
    }

    public long getTimeApp() {

        // Returns 1 when no value has been stored yet.
        return secondaryPrefs.getLong("TimeApp", 1);
    }

    public void setTimeApp(long timeApp) {

        // commit writes synchronously, so the value is on disk before the call returns.
        secondaryPrefs.edit().putLong("TimeApp", timeApp).commit();
    }

    public boolean isInvite() {
        boolean invite;
        invite = secondaryPrefs.getBoolean("Invite",false);
        return invite;
    }

    public void setInvite(boolean check) {
        secondaryPrefs.edit().putBoolean("Invite",check).commit();
    }
    public void setShopId(String id) {
        secondaryPrefs.edit().putString("shop_id",id).commit();
    }

    public String getShopId() {
        // Returns an empty string rather than null when no shop id has been saved.
        String id = secondaryPrefs.getString("shop_id","");
        return id;
    }
    public void setShowDialogPermission(boolean check) {
        // Reads and writes go through the same key spelling, "ShowDialogPermisstion", so the two
        // stay paired.
        secondaryPrefs.edit().putBoolean("ShowDialogPermisstion",check).commit();
    }

    public boolean isShowDialogPermission(){
        boolean flag = secondaryPrefs.getBoolean("ShowDialogPermisstion",false);
        return flag;
    }
}
