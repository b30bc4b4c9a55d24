/*
 * Manages a per-account incoming-call ringtone. It adds a settings row that opens a picker dialog
 * where the user can preview, pick, search and download, upload or delete ringtones listed by the
 * server, and it plays the chosen one. Server data comes through NativeApiClient, audio is cached
 * as files named by a 32-hex id under the app's files directory, and the chosen id lives in a
 * SharedPreferences file scoped to the last bound user id. Preview and ring share one static
 * MediaPlayer and one auto-stop Runnable, and play calls stop first so only one sound runs at a
 * time. Uploads go to NativeRingtonePickerActivity through the static pickerHost and pickerClient,
 * which uploadDone later reads to reopen the dialog.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder. All state lives in the static fields and in SharedPreferences, so every
 * method takes a Context instead of working on an instance.
 */
final class NativeIncomingRingtones {

    /**
     * Base preferences file. It holds only active_user_id; the selection and pending-upload keys
     * go into a file named from this plus the user id (see preferences).
     */
    private static final String PREFS = "native_incoming_ringtone";
    private static final String SELECTED = "selected_id";
    /**
     * Main-thread handler. It schedules the playback auto-stop and brings cache results back to
     * the UI thread from the copy worker.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The single player instance, accessed under the class lock through the synchronized stop and
     * play.
     */
    private static MediaPlayer playing;
    /**
     * Pending auto-stop callback posted on MAIN. stop removes it so an old timer cannot cut short
     * a newer sound.
     */
    private static Runnable timeout;
    /**
     * Set just before the picker activity is launched and read by uploadDone. It keeps a reference
     * to the Activity that opened the picker.
     */
    private static Activity pickerHost;
    private static NativeApiClient pickerClient;

    private NativeIncomingRingtones() {}

    /**
     * Appends a tappable rounded row to the sound settings container, then fills its subtitle with
     * the selected ringtone's name once the server list arrives. Tapping the row opens choose. The
     * response also binds the account, so later preference reads point at that user's file.
     */
    static void attach(Context context, NativeApiClient client, LinearLayout sound) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        GradientDrawable rowBackground = new GradientDrawable();
        rowBackground.setColor(theme(context, "panel", 0xFF263341));
        rowBackground.setCornerRadius(dp(context, 14));
        row.setBackground(rowBackground);
        TextView title = label(context, "主动来电铃声  ›", 17, theme(context, "text", 0xFFEFF8FF));
        TextView subtitle = label(context, "可试听 · 自己上传 5 首 · 下载后离线播放", 13, theme(context, "muted", 0xFFB1C8D6));
        row.addView(title);
        row.addView(subtitle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 14);
        sound.addView(row, params);
        row.setOnClickListener(view -> choose(context, client));
        // On failure the subtitle keeps its static text. On success the user id is bound before
        // selected is read; otherwise the selection would come from the previously bound account's
        // file.
        client.get(NativePayloadProtection.s(""), response -> {
            if (!response.isSuccessful()) return;
            bindAccount(context, response.data.optLong("user_id", 0));
            String selected = selected(context);
            JSONArray items = response.data.optJSONArray("ringtones");
            // This label stays when the selected id is not found in the server list, which
            // includes the case where nothing is selected.
            String selectedName = "默认来电铃声";
            if (items != null) {
                // Scans every entry without breaking, so if an id appeared twice the last match's
                // name would win.
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item != null && selected.equals(item.optString("id"))) {
                        selectedName = item.optString("name", selectedName);
                    }
                }
            }
            subtitle.setText(selectedName + " · 已选择后存入手机本地");
        });
    }

    /**
     * Returns the current account's chosen ringtone id, or an empty string, which stands for the
     * default ringtone.
     */
    static String selected(Context context) {
        return preferences(context).getString(SELECTED, "");
    }

    private static void bindAccount(Context context, long userId) {
        // Ids of 0 or below, including a missing field, keep the previous binding. commit writes
        // synchronously so the next preferences call sees the new id at once.
        if (userId > 0) context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong("active_user_id", userId).commit();
    }

    // Per-account preferences, keyed by the last bound user id.
    private static SharedPreferences preferences(Context context) {
        // With no bound account the id is 0, which gives a file suffixed _user_0. For example,
        // user 42 reads native_incoming_ringtone_user_42.
        long userId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("active_user_id", 0);
        return context.getSharedPreferences(PREFS + "_user_" + userId, Context.MODE_PRIVATE);
    }

    /**
     * Id of a locally saved upload that has not yet synced to the server, or empty when there is
     * none.
     */
    static String pendingId(Context context) {
        return preferences(context).getString("pending_id", "");
    }

    static File file(Context context, String id) {
        // Returns null unless the id is exactly 32 lowercase hex characters, which excludes
        // separators and dots from the built name. A dash-free UUID passes; "abc" or null gives
        // null.
        if (id == null || !id.matches("[a-f0-9]{32}")) return null;
        return new File(new File(context.getFilesDir(), "incoming-ringtones"), id + ".mp3");
    }

    /**
     * Builds and shows the ringtone picker once the server list arrives. From top to bottom it
     * lists the default ringtone, a search box with its results and two sample queries, the upload
     * link, any pending local upload with sync and delete actions, and then each server ringtone.
     * A failed request still shows the dialog, with only the local options and a notice.
     */
    static void choose(Context context, NativeApiClient client) {
        client.get(NativePayloadProtection.s(""), response -> {
            if (response.isSuccessful()) bindAccount(context, response.data.optLong("user_id", 0));
            // items stays null on failure. That skips the server rows and triggers the "list
            // unavailable" notice at the end.
            JSONArray items = response.isSuccessful() ? response.data.optJSONArray("ringtones") : null;
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 12));
            page.setBackground(glass(context, theme(context, "panel", 0xFF263341), 22, false));
            TextView heading = label(context, "来电铃声", 20, theme(context, "text", 0xFFEFF8FF));
            heading.setPadding(0, 0, 0, dp(context, 10));
            page.addView(heading);
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(0, 0, 0, dp(context, 4));
            scroll.addView(list);
            // Captured here and used to cap the scroll height just before the dialog is shown.
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            page.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView done = label(context, "完成", 16, theme(context, "accent", 0xFF54BCE9));
            done.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            done.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 2));
            page.addView(done);
            AlertDialog dialog = new AlertDialog.Builder(context).setView(page).create();
            done.setOnClickListener(view -> dialog.dismiss());
            // However the dialog closes, a running preview is stopped.
            dialog.setOnDismissListener(ignored -> stop());
            // Choosing the default stores an empty id. ring then finds no file for it and falls
            // back to defaultFile.
            row(context, list, "默认来电铃声", selected(context).isEmpty(), "试听",
                    () -> preview(context, defaultFile(context)), () -> {
                stop();
                saveSelection(context, "");
                dialog.dismiss();
            });
            TextView searchLabel = label(context, "搜索歌曲作为来电铃声", 15, theme(context, "text", 0xFFEFF8FF));
            searchLabel.setPadding(0, dp(context, 12), 0, dp(context, 5));
            list.addView(searchLabel);
            LinearLayout searchRow = new LinearLayout(context);
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            searchRow.setPadding(dp(context, 10), dp(context, 5), dp(context, 6), dp(context, 5));
            searchRow.setBackground(glass(context, theme(context, "panel", 0xFF263341), 17, false));
            EditText search = new EditText(context);
            search.setSingleLine(true);
            search.setTextSize(15);
            search.setHint("输入歌曲名或歌手");
            search.setTextColor(theme(context, "text", 0xFFEFF8FF));
            search.setHintTextColor(theme(context, "muted", 0xFFB1C8D6));
            search.setBackgroundColor(Color.TRANSPARENT);
            search.setPadding(dp(context, 8), dp(context, 9), dp(context, 8), dp(context, 9));
            searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView submit = label(context, "搜索", 15, theme(context, "accent", 0xFF187DAE));
            submit.setGravity(Gravity.CENTER);
            submit.setMinWidth(dp(context, 66));
            submit.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9));
            submit.setBackground(glass(context, theme(context, "accent", 0xFF187DAE), 13, true));
            searchRow.addView(submit);
            list.addView(searchRow);
            LinearLayout results = new LinearLayout(context);
            results.setOrientation(LinearLayout.VERTICAL);
            list.addView(results);
            submit.setOnClickListener(view -> searchMusic(context, client, search.getText().toString(), results));
            // Each sample query fills the box and runs the same search as the submit button.
            for (String examples : new String[]{"樱花树下的约定", "星月神话"}) {
                TextView recommendation = label(context, "推荐搜索 · " + examples, 14, theme(context, "accent", 0xFF187DAE));
                recommendation.setPadding(0, dp(context, 6), 0, dp(context, 6));
                recommendation.setOnClickListener(view -> {
                    search.setText(examples);
                    searchMusic(context, client, examples, results);
                });
                list.addView(recommendation);
            }
            TextView upload = label(context, "＋  从手机上传 MP3（最多 5 首私有铃声）", 15, theme(context, "accent", 0xFF187DAE));
            upload.setPadding(0, dp(context, 14), 0, dp(context, 14));
            upload.setOnClickListener(view -> {
                // The picker needs an Activity to launch from and to reopen the dialog afterwards,
                // so a plain Context only gets a message.
                if (!(context instanceof Activity)) {
                    new AlertDialog.Builder(context).setMessage("请在软件页面中打开铃声设置")
                            .setPositiveButton("确定", null).show();
                    return;
                }
                // The static handoff is set before startActivity, so the picker and uploadDone can
                // reach the client and the host.
                pickerClient = client;
                pickerHost = (Activity) context;
                dialog.dismiss();
                try {
                    context.startActivity(new Intent(context, NativeRingtonePickerActivity.class));
                } catch (Exception error) {
                    Log.w("IncomingRingtone", "Cannot open picker", error);
                    new AlertDialog.Builder(context).setMessage("无法打开手机文件选择器")
                            .setPositiveButton("确定", null).show();
                }
            });
            list.addView(upload);
            SharedPreferences user = preferences(context);
            String pendingId = user.getString("pending_id", "");
            String pendingName = user.getString("pending_name", "我的铃声");
            // The pending row appears only when the id is valid and its file still exists. A
            // leftover preference with no file shows nothing.
            if (!pendingId.isEmpty() && file(context, pendingId) != null && file(context, pendingId).isFile()) {
                row(context, list, "本地待同步 · " + pendingName, pendingId.equals(selected(context)), "试听",
                        () -> preview(context, file(context, pendingId)), () -> {
                    saveSelection(context, pendingId);
                    dialog.dismiss();
                });
                TextView upRetry = label(context, "同步到服务器", 14, theme(context, "accent", 0xFF187DAE));
                upRetry.setPadding(dp(context, 8), dp(context, 8), 0, dp(context, 10));
                upRetry.setOnClickListener(view -> {
                    // Disabling the link stops repeated taps from starting more retries. The
                    // callback closes the dialog and rebuilds it from fresh server data.
                    view.setEnabled(false);
                    NativeRingtonePickerActivity.retry(context, client, pendingId, pendingName, () -> {
                        dialog.dismiss();
                        choose(context, client);
                    });
                });
                list.addView(upRetry);
                TextView pendingDelete = label(context, "删除未同步铃声", 14, theme(context, "accent", 0xFF187DAE));
                pendingDelete.setPadding(dp(context, 8), dp(context, 8), 0, dp(context, 10));
                pendingDelete.setOnClickListener(view -> new AlertDialog.Builder(context)
                        .setMessage("删除本地待同步铃声？").setNegativeButton("取消", null)
                        .setPositiveButton("删除", (confirmDialog, index2) -> {
                            // Playback stops first because a preview may be reading this file.
                            // Then the file and keys are removed, and the selection resets to
                            // default if it pointed here.
                            stop();
                            file(context, pendingId).delete();
                            user.edit().remove("pending_id").remove("pending_name").commit();
                            if (selected(context).equals(pendingId)) saveSelection(context, "");
                            dialog.dismiss();
                            choose(context, client);
                        }).show());
                list.addView(pendingDelete);
            }
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    String id = item.optString("id", "");
                    // Entries whose id cannot map to a file name are skipped entirely.
                    if (file(context, id) == null) continue;
                    String name = item.optString("name", "铃声");
                    boolean usingMine = item.optBoolean("mine", false);
                    // Both preview and select go through cache. A ringtone is downloaded on first
                    // use, and later taps use the local copy.
                    row(context, list, (usingMine ? "我的 · " : "管理员 · ") + name, id.equals(selected(context)), "试听",
                            () -> cache(context, client, id, () -> preview(context, file(context, id))),
                            () -> cache(context, client, id, () -> {
                                saveSelection(context, id);
                                stop();
                                dialog.dismiss();
                                new AlertDialog.Builder(context)
                                        .setMessage("已选用“" + name + "”，铃声已下载到本机。")
                                        .setPositiveButton("确定", null).show();
                            }));
                    if (usingMine) {
                        TextView delete = label(context, "删除我的铃声", 13, theme(context, "accent", 0xFF187DAE));
                        delete.setPadding(dp(context, 8), 0, 0, dp(context, 10));
                        delete.setOnClickListener(view -> new AlertDialog.Builder(context)
                                .setMessage("删除“" + name + "”？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除", (clicked, ignored2) ->
                                        NativeRingtonePickerActivity.delete(context, client, id, () -> {
                                            // Runs only inside the server-delete callback. It
                                            // clears the selection if it was this ringtone, then
                                            // removes the local copy.
                                            if (selected(context).equals(id)) saveSelection(context, "");
                                            File value = file(context, id);
                                            if (value != null) value.delete();
                                            dialog.dismiss();
                                            choose(context, client);
                                        })).show());
                        list.addView(delete);
                    }
                }
            }
            if (items == null) {
                list.addView(label(context, "铃声列表暂时无法同步，仍可使用本机默认铃声", 13, theme(context, "muted", 0xFFB1C8D6)));
            }
            // Shows the dialog unless the host activity is finishing; a non-Activity context
            // always shows it.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                // Measures the content with unbounded height, then caps the scroll at the smallest
                // of that height, 430dp and 60% of the screen. For example, a 2000px screen at
                // density 3 caps at min(1290, 1200) = 1200px. Short lists shrink to fit and long
                // ones scroll.
                scroll.measure(View.MeasureSpec.makeMeasureSpec(screenHeight / 2, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                scroll.getLayoutParams().height = Math.min(scroll.getMeasuredHeight(),
                        Math.min(dp(context, 430), (int) (screenHeight * 0.60F)));
                dialog.show();
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    /**
     * Adds one line to parent: a weighted name label with a check mark when selected, an optional
     * preview button and a select button. An empty previewText leaves out the preview button and
     * relabels select as "set as ringtone", as search results use.
     */
    private static void row(Context context, LinearLayout parent, String name, boolean selected,
            String previewText, Runnable preview, Runnable select) {
        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(context, 10), 0, dp(context, 10));
        line.addView(label(context, selected ? "✓  " + name : name, 15,
                theme(context, "text", 0xFFEFF8FF)), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!previewText.isEmpty()) {
            TextView play = label(context, previewText, 15, theme(context, "accent", 0xFF187DAE));
            play.setPadding(dp(context, 8), 0, dp(context, 12), 0);
            play.setOnClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                preview.run();
            });
            line.addView(play);
        }
        TextView choose = label(context, previewText.isEmpty() ? "设为铃声" : "选择", 15, theme(context, "accent", 0xFF187DAE));
        choose.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            select.run();
        });
        line.addView(choose);
        parent.addView(line);
    }

    /**
     * Searches songs by the trimmed keyword and lists the hits in results. Picking a hit asks for
     * confirmation, posts its token to the server, caches the returned ringtone id and selects it.
     * The container is cleared and shows a progress label at each stage.
     */
    private static void searchMusic(Context context, NativeApiClient client, String keyword, LinearLayout results) {
        String query = keyword.trim();
        if (query.isEmpty()) {
            Toast.makeText(context, "请输入歌曲名称", Toast.LENGTH_SHORT).show();
            return;
        }
        results.removeAllViews();
        results.addView(label(context, "正在搜索可用歌曲…", 13, theme(context, "muted", 0xFFB1C8D6)));
        // The keyword is URI-encoded and appended to the path from NativePayloadProtection.s.
        client.get(NativePayloadProtection.s("")
                + Uri.encode(query), response -> {
            // Results are only shown inside a live activity.
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
            // Clears the progress label before showing either the error text or the hits.
            results.removeAllViews();
            if (!response.isSuccessful()) {
                results.addView(label(context, response.message(""), 13,
                        theme(context, "muted", 0xFFB1C8D6)));
                return;
            }
            JSONArray songs = response.data.optJSONArray("results");
            if (songs == null || songs.length() == 0) {
                results.addView(label(context, "暂时没有找到歌曲，请换个歌名", 13,
                        theme(context, "muted", 0xFFB1C8D6)));
                return;
            }
            for (int index = 0; index < songs.length(); index++) {
                JSONObject song = songs.optJSONObject(index);
                if (song == null) continue;
                String title = song.optString("name", "音乐") + " · "
                        + song.optString("artists", "未知歌手");
                String token = song.optString("token", "");
                // Search rows pass a no-op preview and an empty previewText, so only the select
                // action is offered.
                row(context, results, title, false, "", () -> {}, () -> showGlass(context,
                        new AlertDialog.Builder(context).setMessage("下载并将“" + title + "”设为来电铃声？")
                                .setNegativeButton("取消", null).setPositiveButton("设为铃声", (dialog, index2) -> {
                            try {
                                JSONObject body = new JSONObject().put("token", token);
                                results.removeAllViews();
                                results.addView(label(context, "正在验证和下载歌曲…", 13,
                                        theme(context, "muted", 0xFFB1C8D6)));
                                client.post(NativePayloadProtection.s(""), body, choice -> {
                                    if (!choice.isSuccessful()) {
                                        results.removeAllViews();
                                        results.addView(label(context, choice.message("这首歌暂不可用，请换一首"), 13,
                                                theme(context, "muted", 0xFFB1C8D6)));
                                        return;
                                    }
                                    // A missing ringtone object yields an empty id. For that id,
                                    // file returns null and cache returns without calling back, so
                                    // nothing is selected.
                                    String id = choice.data.optJSONObject("ringtone") == null
                                            ? "" : choice.data.optJSONObject("ringtone").optString("id", "");
                                    // The selection is saved only after the audio has been stored
                                    // locally.
                                    cache(context, client, id, () -> {
                                        saveSelection(context, id);
                                        stop();
                                        showGlass(context, new AlertDialog.Builder(context)
                                                .setMessage("已设置来电铃声：" + title)
                                                .setPositiveButton("确定", null).create());
                                    });
                                });
                            } catch (Exception error) {
                                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                            }
                        }).create()));
            }
        });
    }

    /**
     * Lets the picker activity fetch the client stored before it was launched.
     */
    static NativeApiClient pickerClient() {
        return pickerClient;
    }

    /**
     * Called when an upload finishes. It shows the message on the Activity that opened the picker
     * and, on OK, reopens the ringtone dialog with the stored client. It does nothing if that
     * Activity is gone or finishing.
     */
    static void uploadDone(String message, boolean refresh) {
        Activity host = pickerHost;
        NativeApiClient client = pickerClient;
        if (host == null || host.isFinishing()) return;
        new AlertDialog.Builder(host).setMessage(message).setPositiveButton("确定", (dialog, ignored) -> {
            if (client != null) choose(host, client);
        }).show();
    }

    private static int theme(Context context, String name, int fallback) {
        // Delegates to NativeAudioTheme.color, which returns the named theme colour or the given
        // fallback.
        return NativeAudioTheme.color(name, fallback);
    }

    /**
     * Builds a diagonal gradient from the tint, with alpha going from 232 to 207 normally or from
     * 68 to 30 when pressed. A 1dp edge stroke is added whose colour and alpha depend on whether
     * the panel's luminance is below 0.45.
     */
    private static GradientDrawable glass(Context context, int tint, int radius, boolean pressed) {
        int panel = theme(context, "panel", 0xFF263341);
        boolean light = Color.luminance(panel) < 0.45;
        int edge = light ? Color.WHITE : Color.BLACK;
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.argb(pressed ? 68 : 232, Color.red(tint), Color.green(tint), Color.blue(tint)),
                Color.argb(pressed ? 30 : 207, Color.red(tint), Color.green(tint), Color.blue(tint)),
        });
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), Color.argb(light ? 74 : 52, Color.red(edge),
                Color.green(edge), Color.blue(edge)));
        return drawable;
    }

    private static AlertDialog showGlass(Context context, AlertDialog dialog) {
        // The dialog is shown first because its window, message view and buttons exist only after
        // show. Then the glass background and theme colours are applied.
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(
                glass(context, theme(context, "panel", 0xFF263341), 20, false));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(theme(context, "text", Color.WHITE));
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(theme(context, "accent", 0xFF54BCE9));
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(theme(context, "accent", 0xFF54BCE9));
        return dialog;
    }

    /**
     * Stores picked MP3 bytes under a fresh 32-hex id, then checks that the media framework
     * reports a positive duration. If the probe fails, or the duration is missing or zero, the
     * file is deleted and the error is rethrown, so no pending entry is written. On success the id
     * becomes the pending upload and the current selection.
     */
    static String saveLocalUpload(Context context, byte[] data, String displayName) throws Exception {
        // A UUID without dashes is 32 lowercase hex characters, so file accepts it and returns a
        // non-null target.
        String id = UUID.randomUUID().toString().replace("-", "");
        File target = file(context, id);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(data);
            // Syncing the descriptor puts the bytes on disk before the probe reads the file by
            // path.
            out.getFD().sync();
        }
        MediaMetadataRetriever probe = new MediaMetadataRetriever();
        try {
            probe.setDataSource(target.getAbsolutePath());
            String durationMs = probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationMs == null || Long.parseLong(durationMs) <= 0) {
                throw new IllegalArgumentException("无效的 MP3 音频");
            }
        } catch (Exception error) {
            target.delete();
            throw error;
        } finally {
            probe.release();
        }
        preferences(context).edit()
                .putString("pending_id", id)
                .putString("pending_name", displayName)
                .commit();
        saveSelection(context, id);
        return id;
    }

    /**
     * Called after the server accepts an upload. It renames the pending file to the server id,
     * clears the pending keys and selects the server id. If the remote id is not 32 hex or the
     * rename fails, it throws before touching preferences, so the pending state stays in place for
     * another try.
     */
    static void finishLocalUpload(Context context, String pendingId, String remoteId) throws Exception {
        if (!remoteId.matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("铃声同步响应无效");
        if (!file(context, pendingId).renameTo(file(context, remoteId)))
            throw new IOException("无法保存本地铃声");
        preferences(context).edit()
                .remove("pending_id").remove("pending_name").commit();
        saveSelection(context, remoteId);
    }

    private static void saveSelection(Context context, String id) {
        // apply writes in the background; reads in this process see the new value at once.
        preferences(context).edit().putString(SELECTED, id).apply();
    }

    private static int dp(Context context, int value) {
        // Converts dp to whole pixels. For example, 14dp at density 2.75 is 38.5, which rounds to
        // 39.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Runs success once the ringtone's MP3 is available locally, downloading it first if needed. A
     * cached file larger than 1 KiB and no larger than 8 MiB counts as present. Otherwise the
     * download is size-checked, copied on a worker thread and renamed onto the target, and success
     * is posted on the main thread. An invalid id returns without calling success.
     */
    private static void cache(Context context, NativeApiClient client, String id, Runnable success) {
        File target = file(context, id);
        if (target == null) return;
        if (target.isFile() && target.length() > 1024 && target.length() <= 8 * 1024 * 1024) {
            success.run();
            return;
        }
        client.download(NativePayloadProtection.s("")
                + id + "/audio", ".mp3", source -> {
            // The size bounds reject empty or oversized downloads. A missing or out-of-range
            // result is deleted and the user is asked to retry, and success is not called.
            if (source == null || source.length() < 1024 || source.length() > 8 * 1024 * 1024) {
                if (source != null) source.delete();
                new AlertDialog.Builder(context).setMessage("铃声下载失败，请检查网络后重试。")
                        .setPositiveButton("确定", null).show();
                return;
            }
            // The copy runs off the main thread. Staging into id.pending means the target name
            // appears only once the copy has finished.
            new Thread(() -> {
                File staged = new File(target.getParentFile(), id + ".pending");
                boolean staged_ok = false;
                try {
                    target.getParentFile().mkdirs();
                    try (FileInputStream input = new FileInputStream(source);
                         FileOutputStream output = new FileOutputStream(staged)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    // Success needs both the rename and a size above 1 KiB.
                    staged_ok = staged.renameTo(target) && target.length() > 1024;
                } catch (Exception error) {
                    Log.w("IncomingRingtone", "Cache failed", error);
                } finally {
                    // The download temp file and any leftover staging file are removed whatever
                    // happens. After a good rename the staging file no longer exists, so deleting
                    // it does nothing.
                    source.delete();
                    staged.delete();
                }
                // Copied into an effectively final local so the posted lambda can read it.
                boolean ok = staged_ok;
                MAIN.post(() -> {
                    if (ok) success.run();
                    else new AlertDialog.Builder(context).setMessage("无法保存铃声到本机，请重试。")
                            .setPositiveButton("确定", null).show();
                });
            }, "cache-incoming-ringtone").start();
        });
    }

    /**
     * Cancels the auto-stop timer and releases the player; it does nothing when idle. It is
     * synchronized on the class, as play is, so the two never interleave.
     */
    static synchronized void stop() {
        if (timeout != null) {
            MAIN.removeCallbacks(timeout);
            timeout = null;
        }
        if (playing != null) {
            // Calling stop on a player that is not yet prepared can throw. That is ignored so
            // release still runs.
            try { playing.stop(); } catch (Exception ignored) {}
            playing.release();
            playing = null;
        }
    }

    /**
     * Returns the bundled default ringtone copied from assets into the files directory. It copies
     * only when no cached copy larger than 1 KiB exists. It returns null if the directory cannot
     * be created, the copy fails or the copy is 1 KiB or smaller; play then uses the system
     * default ringtone.
     */
    static File defaultFile(Context context) {
        File directory = new File(context.getFilesDir(), "incoming-ringtones");
        File target = new File(directory, "default-v1.mp3");
        if (target.isFile() && target.length() > 1024) return target;
        File staged = new File(directory, "default-v1.pending");
        boolean staged_ok = false;
        if ((directory.isDirectory() || directory.mkdirs())) {
            try {
                try (InputStream input = context.getAssets().open("default-incoming.mp3");
                     FileOutputStream output = new FileOutputStream(staged)) {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                // The size is checked before the rename, so a truncated copy never takes the
                // target name.
                staged_ok = staged.length() > 1024 && staged.renameTo(target);
            } catch (Exception error) {
                Log.w("IncomingRingtone", "Cannot cache bundled ringtone", error);
            } finally {
                staged.delete();
            }
        } else {
            staged.delete();
        }
        return staged_ok ? target : null;
    }

    /**
     * Plays the selected ringtone looping for at most 60 s. It falls back to the bundled default
     * when the selected id maps to no file or the file is gone.
     */
    static void ring(Context context) {
        File incoming = file(context, selected(context));
        play(context, incoming == null || !incoming.isFile()
                ? defaultFile(context) : incoming, true, 60_000);
    }

    private static void preview(Context context, File file) {
        // A preview plays without looping and is stopped after at most 12 s.
        play(context, file, false, 12_000);
    }

    /**
     * Replaces any current sound. It stops the old one, builds a player with ringtone audio
     * attributes and prepares it asynchronously so playback starts from the prepared callback. A
     * file larger than 1 KiB is played directly; otherwise the system default ringtone URI is
     * used. An auto-stop is scheduled on MAIN, and errors during setup or playback release the
     * player.
     */
    private static synchronized void play(Context context, File file, boolean looping, long autoStopMs) {
        stop();
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored before setup so that the stop in the catch block also releases a partly
            // configured player.
            playing = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            if (file != null && file.isFile() && file.length() > 1024) {
                player.setDataSource(file.getAbsolutePath());
            } else {
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            player.setLooping(looping);
            // Starting from the prepared callback lets prepareAsync return without blocking the
            // caller.
            player.setOnPreparedListener(MediaPlayer::start);
            // Returning true marks the error as handled, so no completion callback follows.
            player.setOnErrorListener((ignored, what, extra) -> {
                stop();
                return true;
            });
            player.prepareAsync();
            // Kept in the shared field so any later stop can cancel this timer.
            timeout = NativeIncomingRingtones::stop;
            MAIN.postDelayed(timeout, autoStopMs);
        } catch (Exception error) {
            Log.w("IncomingRingtone", "Cannot play incoming sound", error);
            stop();
        }
    }
}
