/*
 * Draws a 900-pixel-wide role share card onto a new ARGB bitmap from a role JSON object and an
 * optional portrait and avatar, then either publishes it as a JPEG in the shared Pictures
 * collection or writes it to the cache and wraps it in a share chooser. render stacks a header, a
 * clipped portrait frame, the name, tags and excerpt, a divider, link text and a circular avatar
 * with the author name, all placed relative to the portrait's bottom edge py. save and share each
 * take the finished bitmap and do not depend on each other.
 */
package cn.ka587.xingling;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders the role share card and saves it to MediaStore or shares it as a JPEG. */
final class CreatorPoster {
  /**
   * W is the canvas width, PAD the header's left margin and AVATAR the footer avatar diameter,
   * which matches the 90-pixel box av.
   */
  private static final int W = 900, PAD = 52, AVATAR = 90;

  static Bitmap render(JSONObject c, Bitmap portrait, Bitmap avatar) {
    // Hardware bitmaps cannot be drawn into a software Canvas, so they are copied to ARGB_8888
    // first.
    Bitmap p = softwareBitmap(portrait), a = softwareBitmap(avatar);
    // Portrait height follows the image's aspect ratio at 802 px wide, clamped to 640..1110; a
    // 1000x1500 image gives 1203, clamped to 1110, and a missing portrait gives 800.
    int ph = p == null ? 800 : Math.max(640, Math.min(1110, Math.round(p.getHeight() * 802f / p.getWidth())));
    // y0 is the top of the art frame below the header and py its bottom, with 458 px left for text
    // and footer; ph 800 gives py 912 and h 1370.
    int y0 = 112, py = y0 + ph, h = py + 458;
    Bitmap out = Bitmap.createBitmap(W, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    fill.setShader(new LinearGradient(0, 0, W, h, 0xFF27253E, 0xFF131320, Shader.TileMode.CLAMP));
    g.drawPaint(fill);
    fill.setShader(null); fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(2f);
    fill.setColor(0xFF837398);
    g.drawRoundRect(22f, 22f, W - 22f, h - 22, 35, 35, fill);
    fill.setStyle(Paint.Style.FILL);
    text(g, "星灵 AI", PAD, 51, 32, 0xFFF6F0FC, true, 420, 1);
    text(g, "角色分享卡", 677, 53, 27, 0xFFCBBFDC, false, 170, 1);

    RectF art = new RectF(49, y0, 851, py);
    fill.setColor(0xFF837398); g.drawRoundRect(art.left - 2, art.top - 2, art.right + 2, art.bottom + 2, 27, 27, fill);
    // The save lets the restore after drawing remove the rounded clip for everything below.
    g.save(); clip(g, art, 25); fill.setColor(0xFF27253E); g.drawRect(art, fill);
    if (p != null) RoleCardArt.draw(g, p, art, new RectF(), bmp, new Paint(Paint.ANTI_ALIAS_FLAG), 0xFF27253E);
    else drawDefaultPortrait(g, W / 2f, (y0 + py) / 2f, 70, 0xFFCBBFDC);
    g.restore();

    text(g, c.optString("name", "角色"), 53, py + 24, 53, 0xFFF6F0FC, true, 795, 1);
    JSONArray tags = c.optJSONArray("tags"); StringBuilder tagText = new StringBuilder();
    // At most three tags are kept, so ["a","b"] becomes "# a   ·   b".
    if (tags != null) for (int i = 0; i < Math.min(tags.length(), 3); i++)
      tagText.append(i == 0 ? "# " : "   ·   ").append(tags.optString(i));
    if (tagText.length() != 0) text(g, tagText.toString(), 54, py + 94, 26, 0xFFCBBFDC, false, 790, 1);
    String excerpt = CreatorCatalog.value(c, "share_excerpt");
    // Without a tag line the excerpt moves up to py+100; it wraps to at most three lines with an
    // end ellipsis.
    text(g, excerpt.isEmpty() ? "在人设广场发现这个角色" : excerpt, 54, py + (tagText.length() == 0 ? 100 : 144), 30, 0xFFF6F0FC, false, 792, 3);

    int y = py + 285; fill.setColor(0x66E1D5FF); g.drawRect(53, y, 847, y + 2, fill);
    text(g, "https://app.example", 54, py + 316, 31, 0xFFF6F0FC, true, 520, 1);
    text(g, "在星灵 AI 人设广场搜索角色名", 54, py + 365, 24, 0xFFCBBFDC, false, 510, 2);

    RectF av = new RectF(752, py + 305, 842, py + 395);
    fill.setColor(0xFF837398); g.drawCircle(av.centerX(), av.centerY(), AVATAR / 2f + 1, fill);
    // With no avatar, drawCrop fills the circle with a gradient and the next line adds the
    // silhouette on top.
    drawCrop(g, a, av, AVATAR / 2f, fill, bmp);
    if (a == null) drawDefaultPortrait(g, av.centerX(), av.centerY(), 29, 0xFFF6F0FC);
    String author = CreatorCommunityChrome.shareAuthor(c); if (author.isEmpty()) author = "***";
    TextPaint mp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); mp.setTextSize(25); mp.setTypeface(Typeface.DEFAULT_BOLD);
    // Ellipsizing to 260 px before measuring lets the name be right-aligned at 842; a 100.4 px
    // name starts at 741, and the wider 268 layout width keeps it from wrapping again.
    author = TextUtils.ellipsize(author, mp, 260f, TextUtils.TruncateAt.END).toString();
    float aw = mp.measureText(author); text(g, author, 842 - (float) Math.ceil(aw), py + 403, 25, 0xFFF6F0FC, true, 268, 1);
    return out;
  }

  /**
   * Draws a head circle above the center and a shoulder arc sweeping from 200 to 340 degrees, with
   * stroke width scaled to r but at least 2 px.
   */
  private static void drawDefaultPortrait(Canvas g, float cx, float cy, float r, int rgb) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2f, r * .085f));
    p.setStrokeCap(Paint.Cap.ROUND); p.setColor(rgb);
    g.drawCircle(cx, cy - r * .27f, r * .29f, p);
    g.drawArc(cx - r * .66f, cy + r * .12f, cx + r * .66f, cy + r * 1.15f, 200, 140, false, p);
  }
  /**
   * clipPath only narrows the clip, so callers wrap it in save and restore.
   */
  private static void clip(Canvas g, RectF r, float radius) { Path p = new Path(); p.addRoundRect(r, radius, radius, Path.Direction.CW); g.clipPath(p); }
  /**
   * Clips to a rounded rect and either fills a gradient or center-crops the bitmap so it covers r,
   * placing 35% of the vertical overflow above the box; a 200x400 image in 90x90 gives s 0.45, dh
   * 180 and top r.top-31.5.
   */
  private static void drawCrop(Canvas g, Bitmap b, RectF r, float rx, Paint fill, Paint bmp) {
    g.save(); clip(g, r, rx);
    if (b == null) { fill.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, 0xFF7459A3, 0xFF302543, Shader.TileMode.CLAMP)); g.drawRect(r, fill); fill.setShader(null); }
    else { float s = Math.max(r.width() / b.getWidth(), r.height() / b.getHeight()), dw = b.getWidth() * s, dh = b.getHeight() * s, left = r.centerX() - dw / 2f, top = r.top + (r.height() - dh) * 0.35f; g.drawBitmap(b, null, new RectF(left, top, left + dw, top + dh), bmp); }
    g.restore();
  }
  /**
   * Lays out s from the top-left corner (x, y), wrapping to width and cutting off with an end
   * ellipsis after lines lines; empty strings draw nothing.
   */
  private static void text(Canvas g, String s, float x, float y, int size, int color, boolean bold, int width, int lines) {
    if (s.isEmpty()) return; TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setTextSize(size); p.setColor(color); p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    StaticLayout l = StaticLayout.Builder.obtain(s, 0, s.length(), p, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();
    g.save(); g.translate(x, y); l.draw(g); g.restore();
  }

  /**
   * Inserts a pending row, writes a quality-94 JPEG, then clears IS_PENDING so other apps can see
   * the image.
   */
  static Uri save(Context context, Bitmap b) throws IOException {
    ContentResolver r = context.getContentResolver(); ContentValues v = new ContentValues();
    v.put(MediaStore.Images.Media.DISPLAY_NAME, "星灵AI-角色卡-" + System.currentTimeMillis() + ".jpg");
    v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/XinglingAI");
    v.put(MediaStore.Images.Media.IS_PENDING, 1);
    Uri u = r.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
    if (u == null) throw new IOException("Cannot open media store");
    // Any failure after the insert deletes the row before rethrowing, so no pending entry is left
    // behind.
    try {
      try (OutputStream os = r.openOutputStream(u)) { if (os == null || !b.compress(Bitmap.CompressFormat.JPEG, 94, os)) throw new IOException("Cannot encode image"); }
      // Clearing v makes the update change only IS_PENDING.
      v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0);
      if (r.update(u, v, null, null) != 1) throw new IOException("Cannot publish image");
      return u;
    } catch (Throwable t) { r.delete(u, null, null); throw t; }
  }
  static Intent share(Context context, Bitmap b) throws IOException {
    File f = new File(context.getCacheDir(), "webupload/creator-posters"); if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot open poster cache");
    // Removes this method's earlier files older than 24 hours (86400000 ms) so the cache does not
    // grow without bound.
    File[] old = f.listFiles(); if (old != null) for (File x : old) if (x.isFile() && x.getName().startsWith("xingling-") && x.lastModified() < System.currentTimeMillis() - 86400000L) x.delete();
    // createTempFile gives each poster a unique name, and a failed encode deletes the partial
    // file.
    f = File.createTempFile("xingling-", ".jpg", f); try (FileOutputStream os = new FileOutputStream(f)) { if (!b.compress(Bitmap.CompressFormat.JPEG, 94, os)) throw new IOException("Cannot encode image"); } catch (IOException e) { f.delete(); throw e; }
    Uri u = FileProvider.getUriForFile(context, context.getPackageName() + ".webfiles", f);
    Intent i = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData together with the read-grant flag gives the chosen app read access to the content
    // URI.
    i.setClipData(ClipData.newUri(context.getContentResolver(), "角色卡海报", u)); return Intent.createChooser(i, "分享角色卡");
  }
  /**
   * Other bitmaps, and null, are returned unchanged.
   */
  private static Bitmap softwareBitmap(Bitmap b) { return b != null && b.getConfig() == Bitmap.Config.HARDWARE ? b.copy(Bitmap.Config.ARGB_8888, false) : b; }
  private CreatorPoster() {}
}
