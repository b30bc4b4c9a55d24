package cn.ka587.xingling;

import android.app.AlertDialog;

import org.json.JSONObject;

/**
 * Captures every argument for applyCastSource so the call can run later, on whichever thread
 * executes this Runnable; the fields are final, so those values are fixed at construction.
 */
public final class CastSourceRunnable implements Runnable {
    public final NativeStoryWorldAuthor author;
    public final AlertDialog progress;
    public final JSONObject source;
    public final String chosenCast;
    public final String provided;
    public final int chapter;

    public CastSourceRunnable(NativeStoryWorldAuthor nsw, AlertDialog progress, JSONObject source, String chosenCast, String provided, int chapter) {
        this.author = nsw;
        this.progress = progress;
        this.source = source;
        this.chosenCast = chosenCast;
        this.provided = provided;
        this.chapter = chapter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeStoryWorldAuthor nativeStoryWorldAuthor = this.author;
        nativeStoryWorldAuthor.applyCastSource(this.progress, this.source, this.chosenCast, this.provided, this.chapter);
    }
}
