/*
 * Defers a single call to NativeStoryWorldAuthor.applyCastSource so it can be handed to anything
 * that accepts a Runnable.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class CastSourceRunnable implements Runnable {
    public final NativeStoryWorldAuthor author;
    public final AlertDialog dialog;
    public final JSONObject actor;
    public final String source;
    public final String query;
    public final int cursor;

    public CastSourceRunnable(NativeStoryWorldAuthor author, AlertDialog dialog, JSONObject actor, String source, String query, int cursor) {
        this.author = author;
        this.dialog = dialog;
        this.actor = actor;
        this.source = source;
        this.query = query;
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        // Passes the values captured at construction, so every run uses that same dialog, actor,
        // source, query and cursor.
        author.applyCastSource(this.dialog, this.actor, this.source, this.query, this.cursor);
    }
}
