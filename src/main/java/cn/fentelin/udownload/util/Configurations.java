/*
 * Stores connection settings (address, port, user, password) and a remember flag in one private
 * SharedPreferences file, with a get, a set and a remove method for each value. Every setter and
 * remover commits synchronously and returns whether the write succeeded. The getters fall back to
 * a default when the key is absent, so a removed value reads back as that default.
 */
package cn.fentelin.udownload.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Configurations {

    private static final String SP_NAME = "U_DOWNLOAD";

    private static final String ADDRESS_KEY = "ADDRESS_KEY";
    private static final String PORT_KEY = "PORT_KEY";
    private static final String USER_KEY = "USER_KEY";
    private static final String PASSWORD_KEY = "PASSWORD_KEY";
    private static final String REMEMBER_KEY = "REMEMBER_KEY";

    /**
     * Looked up by name on every call, so all the methods below read and write the same
     * preferences file, which only this app can access.
     */
    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getAddress(Context context) {
        return getSP(context).getString(ADDRESS_KEY, "");
    }

    /**
     * commit writes to disk before returning and blocks the caller until then; the returned
     * boolean is false if the write failed.
     */
    public static boolean setAddress(String address, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(ADDRESS_KEY, address);
        return editor.commit();
    }

    public static boolean removeAddress(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(ADDRESS_KEY);
        return editor.commit();
    }

    public static int getPort(Context context) {
        // 80 is returned when no port has been stored, including after removePort.
        return getSP(context).getInt(PORT_KEY, 80);
    }

    public static boolean setPort(int port, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putInt(PORT_KEY, port);
        return editor.commit();
    }

    public static boolean removePort(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(PORT_KEY);
        return editor.commit();
    }

    public static String getUser(Context context) {
        // An absent string value reads back as an empty string rather than null, and the same
        // holds for the address and the password.
        return getSP(context).getString(USER_KEY, "");
    }

    public static boolean setUser(String user, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(USER_KEY, user);
        return editor.commit();
    }

    public static boolean removeUser(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(USER_KEY);
        return editor.commit();
    }

    public static String getPassword(Context context) {
        return getSP(context).getString(PASSWORD_KEY, "");
    }

    public static boolean setPassword(String password, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putString(PASSWORD_KEY, password);
        return editor.commit();
    }

    public static boolean removePassword(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(PASSWORD_KEY);
        return editor.commit();
    }

    public static boolean getRememberState(Context context) {
        // Reads as false when nothing has been stored, including after removeRememberState.
        return getSP(context).getBoolean(REMEMBER_KEY, false);
    }

    public static boolean setRememberState(boolean remember, Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.putBoolean(REMEMBER_KEY, remember);
        return editor.commit();
    }

    public static boolean removeRememberState(Context context) {
        SharedPreferences.Editor editor = getSP(context).edit();
        editor.remove(REMEMBER_KEY);
        return editor.commit();
    }

}
