/*
 * Lets the user bind a chat role, pick one image, preview it and add it to that role's chat draft.
 * The binding is stored as JSON in private SharedPreferences under the current identity's storage
 * key. open builds the main dialog, and its pick button starts the system document picker while
 * recording this instance in a static per-activity map. The host activity must pass the PICK_IMAGE
 * result to onImage, which decodes the image on a background thread and shows confirm. confirm
 * checks the role against the server list, writes a PNG to the cache directory and hands it to
 * MainActivity.mobileShareImage.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** User-initiated screenshot sharing: image selection, bounded preview, role confirmation and draft attachment handoff. */
final class MobileScreenShare {
  /**
   * Request code the host activity must match when it forwards its activity result to onImage.
   */
  static final int PICK_IMAGE = 24306;
  /**
   * One background thread shared by all instances, so decoding and saving jobs run one at a time
   * in the order they are submitted.
   */
  private static final ExecutorService PREVIEW = Executors.newSingleThreadExecutor();
  /**
   * Maps each activity to the instance waiting for a picker result, so there is at most one
   * pending pick per activity. pick adds the entry, and onImage or dismissing the main dialog
   * removes it.
   */
  private static final WeakHashMap<Activity, MobileScreenShare> PENDING = new WeakHashMap<>();
  /**
   * 10 MiB (10,485,760 bytes), the limit on both the bytes read from the picked image and the size
   * of the saved PNG.
   */
  private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

  private final Activity activity;
  private final NativeApiClient api;
  private final MobilePluginUi ui;
  private final MobilePluginUi.Identity owner;
  private final SharedPreferences settings;
  private AlertDialog dialog;
  private Switch toggle;
  private TextView roleText;
  private TextView status;
  private Button pick;
  /**
   * Set while refresh changes the switch from code, so the checked-change listener ignores that
   * change instead of writing settings.
   */
  private boolean binding;
  MobileScreenShare(Activity activity, NativeApiClient api) {
    this.activity = activity;
    this.api = api;
    this.ui = new MobilePluginUi(activity);
    this.owner = new MobilePluginUi.Identity(activity, api);
    this.settings = prefs(activity);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("native_manual_screen_share_v1", Context.MODE_PRIVATE);
  }

  /**
   * An empty key, a missing entry or an unparsable string all give an empty object, which callers
   * read as enabled false and persona "".
   */
  private static JSONObject value(SharedPreferences preferences, String key) {
    if (key.isEmpty()) return new JSONObject();
    try {
      return new JSONObject(preferences.getString(key, "{}"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  /**
   * Lets callers check the binding without opening a dialog: true only when the stored entry is
   * enabled and has a non-empty persona.
   */
  static boolean enabled(Activity activity, NativeApiClient api) {
    MobilePluginUi.Identity owner = new MobilePluginUi.Identity(activity, api);
    JSONObject value = value(prefs(activity), owner.storage);
    return value.optBoolean("enabled") && !value.optString("persona").isEmpty();
  }

  static void open(Activity activity, NativeApiClient api) {
    new MobileScreenShare(activity, api).open();
  }

  private JSONObject config() { return value(settings, owner.storage); }
  /**
   * Checked before every write and at the start of the role-list callback, before decoding and
   * before the confirm checks. Once the main dialog closes, the activity dies or owner.current
   * fails, late work is dropped.
   */
  private boolean live() {
    return dialog != null
        && dialog.isShowing()
        && MobilePluginUi.alive(activity)
        && owner.current(activity, api);
  }

  /**
   * Async results use this to drop work when the user has since changed role, turned sharing off
   * or closed the main dialog.
   */
  private boolean sameRole(String persona) {
    JSONObject value = config();
    return live() && value.optBoolean("enabled") && persona.equals(value.optString("persona"));
  }

  /**
   * Replaces the whole entry for this identity. apply() saves in the background but updates the
   * in-memory preferences at once, so the refresh below reads the new value.
   */
  private void write(boolean enabled, String persona, String name) {
    if (!live()) return;
    try {
      JSONObject value = new JSONObject();
      value.put("enabled", enabled);
      value.put("persona", persona);
      value.put("name", name);
      settings.edit().putString(owner.storage, value.toString()).apply();
    } catch (JSONException error) {
      throw new AssertionError(error);
    }
    refresh();
  }

  /**
   * The pick button is enabled only when a role is bound and live() holds, so picking needs both a
   * stored persona and the enabled flag.
   */
  private void refresh() {
    JSONObject value = config();
    boolean bound = value.optBoolean("enabled") && !value.optString("persona").isEmpty();
    binding = true;
    toggle.setChecked(bound);
    binding = false;
    String name = value.optString("name", "");
    roleText.setText(name.isEmpty() ? "未绑定角色" : "已绑定：" + name);
    toggle.setEnabled(live());
    pick.setEnabled(bound && live());
  }

  private void open() {
    if (!MobilePluginUi.alive(activity)) return;
    LinearLayout root = ui.padded(16);
    ui.add(root, ui.label("你可以主动选取一张截图，预览后放入指定角色的聊天草稿。不会自动截屏，也不会在其他应用弹窗。", 14, false), 0);
    toggle = new Switch(activity);
    ui.style(toggle);
    toggle.setText("启用屏幕共享");
    ui.add(root, toggle, 8);
    roleText = ui.label("未绑定角色", 14, true);
    ui.add(root, roleText, 8);
    ui.add(root, ui.button("选择角色", 0, () -> select(false)), 8);
    pick = ui.button("选择截图", 3, this::pick);
    ui.add(root, pick, 8);
    status = ui.label("只有在聊天里点发送，图片才会交给该角色。", 13, false);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(root, status, 10);
    dialog = ui.dialog("屏幕共享").setView(ui.scroll(root)).setNegativeButton("关闭", null).create();
    // Removes the pending entry only when this instance owns it, so a later picker result finds no
    // owner and is ignored.
    dialog.setOnDismissListener(ignored -> {
      if (PENDING.get(activity) == this) PENDING.remove(activity);
    });
    dialog.show();
    ui.shown(dialog);
    refresh();
    if (!live()) status.setText("请登录后再绑定角色。 ");
    // Added after the first refresh so the initial setChecked cannot fire it. Switching on with no
    // persona first refreshes, which turns the switch back off, then opens the role chooser with
    // enableAfter set.
    toggle.setOnCheckedChangeListener((ignored, checked) -> {
      if (binding || !live()) return;
      JSONObject value = config();
      String persona = value.optString("persona");
      String name = value.optString("name");
      if (checked && persona.isEmpty()) {
        refresh();
        select(true);
      } else {
        write(checked, persona, name);
      }
    });
  }

  private interface RoleList {
    void receive(JSONArray personas);
  }

  /**
   * The consumer gets null when the request fails, has no data or has no personas array; once
   * live() is false, the consumer is not called.
   */
  private void roles(RoleList consumer) {
    api.get("/api/personas", response -> {
      if (!live()) return;
      consumer.receive(response != null && response.isSuccessful() && response.data != null
          ? response.data.optJSONArray("personas") : null);
    });
  }

  /**
   * Accepts 1 to 128 letters, digits, underscores or hyphens, but not ids that start with two
   * underscores. For example, "abc_1" passes, while "__x" and "a b" fail.
   */
  private static boolean valid(String id) {
    return id.matches("[a-zA-Z0-9_-]{1,128}") && !id.startsWith("__");
  }

  /**
   * enableAfter is true when called from the switch; otherwise the stored enabled flag is kept.
   */
  private void select(boolean enableAfter) {
    if (!live()) return;
    status.setText("正在读取可聊天的角色。 ");
    roles(personas -> {
      ArrayList<JSONObject> choices = new ArrayList<>();
      ArrayList<String> labels = new ArrayList<>();
      if (personas != null) {
        for (int i = 0; i < personas.length(); i++) {
          JSONObject persona = personas.optJSONObject(i);
          if (persona != null && valid(persona.optString("id"))) {
            choices.add(persona);
            labels.add(persona.optString("name", "未命名角色"));
          }
        }
      }
      // A null list means the request failed, while an empty list means every entry was filtered
      // out, so the two get different messages.
      if (choices.isEmpty()) {
        status.setText(personas == null ? "角色暂时无法读取，请重试。" : "没有可绑定的角色。 ");
        return;
      }
      status.setText("只有在聊天里点发送，图片才会交给该角色。 ");
      AlertDialog choice = ui.dialog("绑定一个角色").setNegativeButton("取消", null)
          .setItems(labels.toArray(new String[0]), (ignored, selected) -> {
            JSONObject persona = choices.get(selected);
            // choices and labels grow together, so the selected index points to the same persona
            // in both.
            write(enableAfter || config().optBoolean("enabled"), persona.optString("id"), labels.get(selected));
          }).create();
      choice.show();
      ui.shown(choice);
    });
  }

  private void pick() {
    // Does nothing while a pick is already pending for this activity, so a second picker cannot
    // replace the first one's owner.
    if (!live() || !config().optBoolean("enabled") || PENDING.containsKey(activity)) return;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      // Registered before launching so the result can find its owner; it is removed again if no
      // picker exists.
      PENDING.put(activity, this);
      activity.startActivityForResult(intent, PICK_IMAGE);
    } catch (ActivityNotFoundException error) {
      PENDING.remove(activity);
      status.setText("系统图片选择器不可用。 ");
    }
  }

  /**
   * The pending entry is removed first, so each result is used at most once, even when it is then
   * rejected. Only content URIs are accepted, and the role must still be bound and valid both
   * before and after decoding.
   */
  static void onImage(Activity activity, int result, Intent data) {
    MobileScreenShare owner = PENDING.remove(activity);
    Uri uri = data == null ? null : data.getData();
    if (owner == null || !owner.live() || result != Activity.RESULT_OK || uri == null
        || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return;
    JSONObject value = owner.config();
    String persona = value.optString("persona");
    String name = value.optString("name");
    if (!valid(persona) || !owner.sameRole(persona)) return;
    PREVIEW.execute(() -> {
      Bitmap image = null;
      // Any IO or runtime failure during decoding becomes null and shows the size and preview
      // error.
      try { image = preview(activity, uri); } catch (IOException | RuntimeException ignored) { image = null; }
      Bitmap decoded = image;
      activity.runOnUiThread(() -> {
        if (!owner.sameRole(persona)) return;
        if (decoded == null) owner.status.setText("无法预览图片。请选择 10 MB 以内的截图。 ");
        else owner.confirm(decoded, persona, name);
      });
    });
  }

  /**
   * Reads the whole stream into memory first, returning null when the resolver gives no stream or
   * the data passes the byte limit. Then it reads the size alone before doing a sampled full
   * decode.
   */
  private static Bitmap preview(Activity activity, Uri uri) throws IOException {
    byte[] bytes;
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      if (input == null) return null;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // Checked before writing, so an image of exactly 10 MiB is accepted but one more byte
        // returns null.
        if (output.size() + count > MAX_IMAGE_BYTES) return null;
        output.write(buffer, 0, count);
      }
      bytes = output.toByteArray();
    }

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, bounds);
    // Rejects headers that could not be decoded and images over 100 million pixels.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
        || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) return null;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1200) options.inSampleSize *= 2;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  }

  /**
   * Writes a full-quality PNG to a temporary cache file and deletes it if encoding or the size
   * check fails. The caller must delete the returned file when it is not used.
   */
  private static File savePreview(Context context, Bitmap image) throws IOException {
    File local = File.createTempFile("chat-draft-share-", ".png", context.getCacheDir());
    boolean saved = false;
    try {
      try (FileOutputStream output = new FileOutputStream(local)) {
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("PNG encoding failed");
      }
      if (local.length() == 0 || local.length() > MAX_IMAGE_BYTES) throw new IOException("Image size exceeded");
      saved = true;
      return local;
    } finally {
      if (!saved) local.delete();
    }
  }

  private void confirm(Bitmap image, String persona, String name) {
    LinearLayout root = ui.padded(16);
    ui.add(root, ui.label("将截图加入「" + name + "」的聊天草稿。你仍可以移除图片或取消发送。", 14, false), 0);
    ImageView preview = new ImageView(activity);
    preview.setImageBitmap(image);
    preview.setContentDescription("准备分享的截图预览");
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(212));
    previewParams.topMargin = ui.dp(10);
    root.addView(preview, previewParams);
    TextView confirmStatus = ui.label("", 13, false);
    confirmStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(root, confirmStatus, 6);
    AlertDialog confirm = ui.dialog("确认分享截图").setView(ui.scroll(root))
        .setNegativeButton("取消", null).setPositiveButton("加入聊天草稿", null).create();
    confirm.show();
    ui.shown(confirm);
    // Secure flag keeps the preview window out of screenshots and recordings.
    confirm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    Button accept = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
    // Setting the listener after show replaces the default handling, so the dialog stays open
    // while the role check runs.
    accept.setOnClickListener(ignored -> {
      if (!sameRole(persona)) {
        confirm.dismiss();
        return;
      }
      // Disabled to stop repeat taps while the role request runs; every failure path enables it
      // again.
      accept.setEnabled(false);
      confirmStatus.setText("正在核对目标角色。 ");
      roles(personas -> {
        if (!confirm.isShowing()) return;
        if (!sameRole(persona)) {
          confirm.dismiss();
          return;
        }
        String targetName = name;
        boolean exists = false;
        if (personas != null) {
          for (int i = 0; i < personas.length(); i++) {
            JSONObject candidate = personas.optJSONObject(i);
            if (candidate != null && persona.equals(candidate.optString("id"))) {
              exists = true;
              targetName = candidate.optString("name", name);
              break;
            }
          }
        }
        // The persona must still be in the server's list, and only MainActivity can take the
        // attachment.
        if (!exists || !(activity instanceof MainActivity)) {
          confirmStatus.setText("找不到绑定角色，截图未发送。 ");
          accept.setEnabled(true);
          return;
        }
        confirmStatus.setText("正在保存到本机草稿。 ");
        String finalName = targetName;
        PREVIEW.execute(() -> {
          Bitmap thumbnail = null;
          File local = null;
          try {
            // Scales the longer side to at most 240 and never enlarges. For example, 1000x750
            // gives a scale of 0.24 and a 240x180 thumbnail.
            float scale = Math.min(1f, 240f / Math.max(image.getWidth(), image.getHeight()));
            thumbnail = Bitmap.createScaledBitmap(image,
                Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)),
                true);
            // Saves the decoded preview bitmap, which may already be downsampled, not the picked
            // file's original bytes.
            local = savePreview(activity, image);
          } catch (IOException | RuntimeException error) { local = null; }
          Bitmap finalThumbnail = thumbnail;
          File finalLocal = local;
          activity.runOnUiThread(() -> {
            // Checked again after the background work, so a file saved after the user cancelled or
            // changed role is deleted and not shared.
            boolean stillValid = confirm.isShowing() && sameRole(persona);
            if (!stillValid) {
              if (finalLocal != null) finalLocal.delete();
              return;
            }
            boolean done = false;
            // The finally block deletes the file unless mobileShareImage returned true, including
            // when it throws; on success the file is left for the draft.
            try {
              done = finalLocal != null && ((MainActivity) activity).mobileShareImage(
                  api, persona, finalName, finalLocal, finalThumbnail);
            } finally {
              if (!done && finalLocal != null) finalLocal.delete();
            }
            if (done) {
              confirm.dismiss();
              // A successful handoff closes both the confirmation and the main dialog.
              dialog.dismiss();
            } else {
              confirmStatus.setText("未能加入聊天草稿，请检查当前附件数量和容量。截图未发送。 ");
              accept.setEnabled(true);
            }
          });
        });
      });
    });
  }
}
