package cn.ka587.xingling;

import android.content.res.AssetManager;
import java.io.IOException;
import java.io.InputStream;

/**
 * The one door through which the app reads the strings and assets it keeps from a reader. Nothing is decoded here:
 * each value is handed back as it is given, and each asset is opened as it is stored.
 */
final class NativePayloadProtection {
    private NativePayloadProtection() {
    }

    static String decryptString(String value) {
        return value;
    }

    static String s(String value) {
        return value;
    }

    static InputStream open(AssetManager assets, String name) throws IOException {
        return assets.open(name);
    }
}
