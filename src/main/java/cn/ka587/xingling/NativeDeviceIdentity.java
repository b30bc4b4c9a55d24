/*
 * Returns a per-installation device ID kept in private SharedPreferences. It creates and stores a
 * random ID on first use, or whenever the stored value fails the format check.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class NativeDeviceIdentity {
    private static final String PREFS = "native_device_identity";
    private static final String DEVICE_ID = "device_id";

    private NativeDeviceIdentity() {}

    static String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = clean(prefs.getString(DEVICE_ID, ""));
        if (!stored.isEmpty()) return stored;

        // A dashless UUID is 32 hex characters, which passes clean on the next read. commit writes
        // the value synchronously.
        String generated = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString(DEVICE_ID, generated).commit();
        return generated;
    }

    private static String clean(String value) {
        // Characters outside letters, digits, underscore and hyphen are stripped. A result shorter
        // than 16 or longer than 80 becomes empty, which triggers regeneration.
        String cleaned = value == null ? "" : value.trim().replaceAll("[^a-zA-Z0-9_-]", "");
        return cleaned.length() < 16 || cleaned.length() > 80 ? "" : cleaned;
    }
}
