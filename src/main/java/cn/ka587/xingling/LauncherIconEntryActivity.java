/*
 * Trampoline activity that starts this package's MainActivity by class name and then finishes
 * itself, even when the start throws.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LauncherIconEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                .setClassName(getPackageName(), getPackageName() + ".MainActivity"));
        } finally {
            finish();
        }
    }
}
