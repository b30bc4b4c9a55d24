package cn.ka587.xingling;

import android.app.AlertDialog;

import org.json.JSONObject;

/**
 * Holds the cast-source arguments so the call can run later as a Runnable.
 */
public final class HomeChapterAuthorCastSourceRunnable implements Runnable {
  public final HomeChapterAuthor author;
  public final AlertDialog dialog;
  public final JSONObject json;
  public final String text;
  public final String title;
  public final int speed;

  public HomeChapterAuthorCastSourceRunnable(
      HomeChapterAuthor author, AlertDialog dialog, JSONObject json,
      String text, String title, int speed) {
    this.author = author;
    this.dialog = dialog;
    this.json = json;
    this.text = text;
    this.title = title;
    this.speed = speed;
  }

  /**
   * Forwards the captured values unchanged to the author's handler.
   */
  @Override
  public final void run() {
    author.applyCastSource(dialog, json, text, title, speed);
  }
}
