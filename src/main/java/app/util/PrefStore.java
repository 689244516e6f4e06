/*
 * Typed read and write helpers over one named key-value store, "manager_pref_info", backed by MMKV
 * once the application reports it ready and by platform SharedPreferences before that. Every call
 * resolves the backing store afresh, so which store a call touches depends on readiness at that
 * moment. getPreferences serves other named stores and copies a platform file into MMKV once per
 * name before returning it.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import filemanger.manager.iostudio.manager.MyApplication;

public class PrefStore {
  private static SharedPreferences.Editor getEditor() {
    return getManagerPreferences().edit();
  }

  public static boolean contains2(String str) {
    return getManagerPreferences().contains(str);
  }

  public static boolean getBoolean2(String str, boolean z) {
    return getManagerPreferences().getBoolean(str, z);
  }

  public static float getFloat2(String str, float f) {
    return getManagerPreferences().getFloat(str, f);
  }

  public static int getInt2(String str, int i) {
    return getManagerPreferences().getInt(str, i);
  }

  public static long getLong2(String str, long j) {
    return getManagerPreferences().getLong(str, j);
  }

  /**
   * MMKV implements the SharedPreferences interface, so both branches return the same type; mode 0
   * is MODE_PRIVATE.
   */
  private static SharedPreferences getManagerPreferences() {
    if (MyApplication.requireApp().isMmkvReady()) {
      return MMKV.mmkvWithID("manager_pref_info");
    }
    return MyApplication.requireApp().getSharedPreferences("manager_pref_info", 0);
  }

  // The same reads and writes under the names most callers use.
  public static int getInt(String key, int def) {
    return getInt2(key, def);
  }

  public static void putInt(String key, int value) {
    putInt2(key, value);
  }

  public static long getLong(String key, long def) {
    return getLong2(key, def);
  }

  public static boolean getBoolean(String key, boolean def) {
    return getBoolean2(key, def);
  }

  public static void putBoolean(String key, boolean value) {
    putBoolean2(key, value);
  }

  public static String getString2(String str, String str2) {
    return getManagerPreferences().getString(str, str2);
  }

  /**
   * Each put gets a fresh editor and commits its single change with apply(), which returns at once
   * and reports no success or failure to the caller.
   */
  public static void putBoolean2(String name, boolean value) {
    getEditor().putBoolean(name, value).apply();
  }

  public static void putFloat2(String name, float value) {
    getEditor().putFloat(name, value).apply();
  }

  public static void putInt2(String str, int i) {
    getEditor().putInt(str, i).apply();
  }

  public static void putLong2(String str, long j) {
    getEditor().putLong(str, j).apply();
  }

  public static void putString2(String str, String str2) {
    getEditor().putString(str, str2).apply();
  }

  public static SharedPreferences getPreferences(String name) {
    if (!MyApplication.requireApp().isMmkvReady()) {
      return MyApplication.requireApp().getSharedPreferences(name, 0);
    }
    // 检查是否已经迁移
    if (!MMKV.defaultMMKV().decodeBool("is_trans_old_pref_" + name, false)) {
      // The steps run as import, then clear the old file, then set the flag; once the flag is true
      // for a name, later calls go straight to the MMKV instance. The flag itself lives in the
      // default MMKV instance, not in the migrated store.
      MMKV mmkv = MMKV.mmkvWithID(name);
      SharedPreferences oldSp = MyApplication.requireApp().getSharedPreferences(name, Context.MODE_PRIVATE);

      mmkv.importFromSharedPreferences(oldSp);
      oldSp.edit().clear().apply();
      MMKV.defaultMMKV().encode("is_trans_old_pref_" + name, true);
    }
    return MMKV.mmkvWithID(name);
  }
}
