/*
 * Wraps one private SharedPreferences file and a single reused Editor, choosing the typed put or
 * get from the runtime type of the value or the default. Every write ends with commit(), which
 * writes synchronously before the method returns.
 */
package cn.valririo.xundian;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context, String fileName) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * String, Integer, Boolean, Float and Long are stored natively; anything else is stored as its
     * toString(), so a Double 1.5 is saved as "1.5" and can only be read back as a String, and a
     * null value throws at toString.
     */
    public void put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }else{
            //toString
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    /**
     * The default's type picks the getter, so reading a key with a different type than it was
     * stored with makes SharedPreferences throw ClassCastException.
     */
    public Object getSharedPreference(String key, Object defaultValue) {
        //依据defaultValue的类型获取相应的值
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultValue);
        }
        // A null default or any other type reaches here and is ignored, returning the stored
        // String or null.
        return sharedPreferences.getString(key, null);
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * True for a key stored under any type.
     */
    public Boolean contain(String key) {
        return sharedPreferences.contains(key);
    }

    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }
}
