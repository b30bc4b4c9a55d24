package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Picks an MP3 from the phone for the incoming-call ringtone: it is stored locally first (so it
 * rings even before syncing) and then uploaded as the user's own ringtone.
 */
public final class NativeRingtonePickerActivity extends Activity {
    private static final int PICK = 4107;
    /** NativeIncomingRingtones only plays and caches files up to 8 MB. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/mpeg");
        try {
            startActivityForResult(pick, PICK);
        } catch (RuntimeException error) {
            Log.w("IncomingRingtone", "No document picker", error);
            NativeIncomingRingtones.uploadDone("无法打开手机文件选择器", false);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            finish();
            return;
        }
        Context app = getApplicationContext();
        NativeApiClient client = NativeIncomingRingtones.pickerClient();
        String name = displayName(uri);
        new Thread(() -> {
            String pendingId;
            try {
                pendingId = NativeIncomingRingtones.saveLocalUpload(app, read(uri), name);
            } catch (Exception error) {
                Log.w("IncomingRingtone", "Cannot keep picked ringtone", error);
                String message = error.getMessage() == null ? "无法读取所选铃声" : error.getMessage();
                runOnUiThread(() -> NativeIncomingRingtones.uploadDone(message, false));
                return;
            }
            runOnUiThread(() -> {
                if (client == null) {
                    NativeIncomingRingtones.uploadDone("铃声已保存到本机，稍后可同步到服务器", true);
                    return;
                }
                retry(app, client, pendingId, name, null);
            });
        }, "pick-incoming-ringtone").start();
        finish();
    }

    /** Uploads the locally kept ringtone pendingId; on success it takes the server's id. */
    static void retry(Context context, NativeApiClient client, String pendingId, String name,
                      Runnable done) {
        File local = NativeIncomingRingtones.file(context, pendingId);
        if (local == null || !local.isFile()) {
            NativeIncomingRingtones.uploadDone("本地铃声已失效，请重新上传", true);
            return;
        }
        new Thread(() -> {
            JSONObject body;
            try (InputStream in = new FileInputStream(local)) {
                body = new JSONObject()
                        .put("name", name)
                        .put("filename", name + ".mp3")
                        .put("audio_base64", Base64.encodeToString(readAll(in), Base64.NO_WRAP));
            } catch (Exception error) {
                Log.w("IncomingRingtone", "Cannot read local ringtone", error);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                        NativeIncomingRingtones.uploadDone("无法读取本地铃声", true));
                return;
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                    client.post(NativePayloadProtection.s(""), body, response -> {
                        if (!response.isSuccessful()) {
                            NativeIncomingRingtones.uploadDone(response.message(
                                    "铃声已保存到本机，同步到服务器失败，可稍后重试"), true);
                            return;
                        }
                        JSONObject ringtone = response.data.optJSONObject("ringtone");
                        String remoteId = ringtone == null ? "" : ringtone.optString("id", "");
                        try {
                            NativeIncomingRingtones.finishLocalUpload(context, pendingId, remoteId);
                        } catch (Exception error) {
                            NativeIncomingRingtones.uploadDone(error.getMessage() == null
                                    ? "铃声同步响应无效" : error.getMessage(), true);
                            return;
                        }
                        if (done != null) done.run();
                        else NativeIncomingRingtones.uploadDone("已上传并选用“" + name + "”", true);
                    }));
        }, "upload-incoming-ringtone").start();
    }

    /** Deletes the user's ringtone id on the server, then runs done. */
    static void delete(Context context, NativeApiClient client, String id, Runnable done) {
        client.delete(NativePayloadProtection.s("") + id, response -> {
            if (!response.isSuccessful()) {
                new AlertDialog.Builder(context).setMessage(response.message("删除失败，请稍后重试"))
                        .setPositiveButton("确定", null).show();
                return;
            }
            done.run();
        });
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalArgumentException("无法读取所选铃声");
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_BYTES) throw new IllegalArgumentException("铃声文件不能超过 8MB");
        }
        if (out.size() <= 1024) throw new IllegalArgumentException("铃声文件为空或过短");
        return out.toByteArray();
    }

    private String displayName(Uri uri) {
        String name = "我的铃声";
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".mp3")) {
            name = name.substring(0, name.length() - 4);
        }
        name = name.trim();
        return name.isEmpty() ? "我的铃声" : name.length() > 40 ? name.substring(0, 40) : name;
    }
}
