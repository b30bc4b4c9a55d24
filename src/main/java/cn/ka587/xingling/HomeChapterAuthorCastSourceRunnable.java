/*
 * Wraps one call to author.applyCastSource, with the dialog, target, source, query and first index
 * fixed at construction, so the call can be handed to any code that runs a Runnable later.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class HomeChapterAuthorCastSourceRunnable implements Runnable {
  public final HomeChapterAuthor author;
  public final AlertDialog dialog;
  public final JSONObject target;
  public final String source;
  public final String query;
  public final int first;

  public HomeChapterAuthorCastSourceRunnable(
      HomeChapterAuthor author, AlertDialog dialog, JSONObject target,
      String source, String query, int first) {
    this.author = author;
    this.dialog = dialog;
    this.target = target;
    this.source = source;
    this.query = query;
    this.first = first;
  }

  @Override
  public final void run() {
    author.applyCastSource(dialog, target, source, query, first);
  }
}
