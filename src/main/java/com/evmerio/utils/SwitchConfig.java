/*
 * Keeps an in-memory map of named string switches and tells callers whether a switch is on. Writes
 * go through setSwitch, for one key, or through setAllFromJson, which replaces the whole set.
 * Reads go through CheckSwitch, which looks up the trimmed key and turns the stored text into a
 * boolean. Keys and values are trimmed on every write, so " a " and "a" name the same switch. All
 * static methods share one ConcurrentHashMap.
 */
package com.evmerio.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 内存中的开关存储。
 * 调用方可通过 setAllFromJson 整包写入开关 JSON（键值均为字符串），
 * 再通过 CheckSwitch 判断开关是否打开。
 */
public final class SwitchConfig {
    private static final String TAG = "SwitchConfig";
    /**
     * Empty values are never stored, so an absent entry means unset and reads fall back to the
     * default.
     */
    private static final ConcurrentHashMap<String, String> MEMORY = new ConcurrentHashMap<>();

    private SwitchConfig() {}

    /**
     * 等同于 CheckSwitch(switchKey)。
     */
    public static boolean getSwitch(String switchKey) {
        return CheckSwitch(switchKey, false);
    }

    /**
     * 检查开关是否打开（未显式配置返回 false）。
     */
    public static boolean CheckSwitch(String switchKey) {
        return CheckSwitch(switchKey, false);
    }

    /**
     * 检查开关是否打开（key 为空或未配置时返回 defaultValue）。
     */
    public static boolean CheckSwitch(String switchKey, boolean defaultValue) {
        if (TextUtils.isEmpty(switchKey)) {
            return defaultValue;
        }
        // Writers store trimmed keys, so trimming here lets " dark " find the entry stored under
        // "dark".
        String key = switchKey.trim();
        String value = MEMORY.get(key);
        if (value == null) {
            Log.d(TAG, "CheckSwitch miss, key=" + key + ", default=" + defaultValue);
            return defaultValue;
        }
        // For example, stored "On" yields true, while "0" or "enabled" yields false.
        boolean on = toBoolean(value);
        Log.d(TAG, "CheckSwitch hit, key=" + key + ", raw=" + value + ", result=" + on);
        return on;
    }

    public static void clearAll() {
        MEMORY.clear();
    }

    public static void clearSwitch(String switchKey) {
        if (TextUtils.isEmpty(switchKey)) {
            return;
        }
        String key = switchKey.trim();
        MEMORY.remove(key);
    }

    /**
     * 设置单个开关。value 为空时移除该开关；
     * "1"、"true"、"yes"、"on"（不区分大小写）视为打开，其他值视为关闭。
     */
    public static void setSwitch(String switchKey, String switchValue) {
        if (TextUtils.isEmpty(switchKey)) {
            return;
        }
        String key = switchKey.trim();
        if (TextUtils.isEmpty(switchValue)) {
            MEMORY.remove(key);
            Log.d(TAG, "setSwitch remove, key=" + key);
            return;
        }
        MEMORY.put(key, switchValue.trim());
        Log.d(TAG, "setSwitch put, key=" + key + ", value=" + switchValue.trim());
    }

    /**
     * 用开关 JSON 整包替换内存中的开关；解析失败时保留原有内容。
     */
    public static void setAllFromJson(String swJson) {
        if (TextUtils.isEmpty(swJson)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(swJson);
            // The clear runs only after parsing succeeds, so malformed JSON leaves the old
            // switches in place. Keys missing from the new JSON are dropped.
            MEMORY.clear();
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // optString turns non-string JSON values into text, so true becomes "true" and 1
                // becomes "1", and both later read as on.
                String value = object.optString(key, "");
                if (!TextUtils.isEmpty(value)) {
                    MEMORY.put(key.trim(), value.trim());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setAllFromJson parse failed: " + e.getMessage());
        }
    }

    private static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // "1" must match exactly, while the words ignore case, so "TRUE" and "Yes" also count as
        // on.
        return "1".equals(v)
                || "true".equalsIgnoreCase(v)
                || "yes".equalsIgnoreCase(v)
                || "on".equalsIgnoreCase(v);
    }
}
