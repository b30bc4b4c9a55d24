package cn.ka587.xingling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the ongoing-call notification. It starts in the app's task on top of the call, so
 * finishing returns to it; when the task is gone it starts MainActivity instead.
 */
public final class NativeCallResumeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
