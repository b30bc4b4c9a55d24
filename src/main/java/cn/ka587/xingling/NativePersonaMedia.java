package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Shared widgets and media plumbing for the persona media pages (background editor, marketplace
 * publisher, author studio uploads): themed form parts, a document picker whose result comes back
 * through onResult, and reflective access to the owner screens and to NativeApiClient internals.
 */
final class NativePersonaMedia {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final int PICK_REQUEST = 25_311;
    private static final long BACKGROUND_LIMIT = 50L * 1024L * 1024L;
    // One pending pick per activity; a new pick replaces the older one.
    private static final WeakHashMap<Activity, Consumer<Uri>> PICKS = new WeakHashMap<>();

    private NativePersonaMedia() {}

    static int dp(Context context, int value) {
        return NativeUi.dp(context, value);
    }

    static int color(String key) {
        switch (key) {
            case "accent": return NativeUi.ACCENT;
            case "muted": return NativeUi.MUTED;
            case "panel": return NativeUi.PANEL;
            case "border": return NativeUi.BORDER;
            case "control": return NativeUi.CONTROL;
            case "background": return NativeUi.BACKGROUND;
            default: return NativeUi.TEXT;
        }
    }

    static void toast(Activity activity, String message) {
        if (activity == null || activity.isFinishing() || message == null || message.isEmpty()) return;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    static LinearLayout card(Context context, String title) {
        LinearLayout card = NativeUi.card(context);
        card.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        if (title != null && !title.isEmpty()) {
            TextView heading = NativeUi.text(context, title, 16, NativeUi.TEXT, true);
            heading.setPadding(0, 0, 0, dp(context, 6));
            card.addView(heading);
        }
        return card;
    }

    static TextView hint(Context context, String text) {
        TextView hint = NativeUi.text(context, text, 13, NativeUi.MUTED, false);
        hint.setPadding(0, dp(context, 4), 0, dp(context, 4));
        return hint;
    }

    static Button button(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(NativeUi.LIGHT ? NativeUi.TEXT : Color.WHITE);
        button.setBackground(NativeUi.glassRipple(context, NativeUi.CONTROL, 9));
        button.setMinHeight(dp(context, 42));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 6);
        button.setLayoutParams(params);
        return button;
    }

    static void primary(Button button) {
        button.setTextColor(Color.WHITE);
        button.setBackground(NativeUi.glassRipple(button.getContext(), NativeUi.ACCENT, 9));
    }

    static EditText input(Context context, String hint, String value, int lines) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setText(value == null ? "" : value);
        input.setTextColor(NativeUi.TEXT);
        input.setHintTextColor(NativeUi.MUTED);
        input.setTextSize(15);
        input.setBackground(NativeUi.round(NativeUi.CONTROL, dp(context, 8), 1, NativeUi.BORDER));
        input.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        if (lines <= 1) {
            input.setSingleLine(true);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(lines);
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        return input;
    }

    static Spinner spinner(Context context, String[] items) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /** Radio buttons labelled by labels; each carries its value as its tag. */
    static RadioGroup choices(Context context, String[] labels, String[] values, String initial) {
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton option = new RadioButton(context);
            option.setId(View.generateViewId());
            option.setText(labels[i]);
            option.setTag(values[i]);
            option.setTextColor(NativeUi.TEXT);
            option.setButtonTintList(ColorStateList.valueOf(NativeUi.ACCENT));
            group.addView(option, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (values[i].equals(initial)) group.check(option.getId());
        }
        return group;
    }

    /** The value of the checked choice, or "" when none is checked. */
    static String selected(RadioGroup group) {
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        return checked != null && checked.getTag() instanceof String ? (String) checked.getTag() : "";
    }

    /** A full-screen page with a title, a scrolling body and an optional action at the bottom. */
    static Dialog page(Activity activity, String title, View body, View action) {
        Dialog dialog = new Dialog(activity, NativeUi.LIGHT
                ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = column(activity);
        root.setBackground(NativeUi.screenBackground(activity));
        root.addView(NativeUi.detailHeader(activity, title, dialog::dismiss));
        ScrollView scroll = new ScrollView(activity);
        body.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 16));
        scroll.addView(body, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (action != null) {
            if (action.getParent() instanceof ViewGroup) ((ViewGroup) action.getParent()).removeView(action);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(activity, 16), dp(activity, 6), dp(activity, 16), dp(activity, 12));
            root.addView(action, params);
        }
        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }

    /** The first TextView under root whose text is exactly text. */
    static TextView findLabel(View root, String text) {
        if (root instanceof TextView && !(root instanceof EditText)
                && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findLabel(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the document picker for one image (or one video) and hands the pick to done. */
    static void pick(Activity activity, boolean video, Consumer<Uri> done) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(video ? "video/*" : "image/*");
        PICKS.put(activity, done);
        try {
            activity.startActivityForResult(intent, PICK_REQUEST);
        } catch (Exception error) {
            PICKS.remove(activity);
            toast(activity, "无法打开文件选择器");
        }
    }

    /** Delivers a picker result; true when the request was a media pick. */
    static boolean onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_REQUEST) return false;
        Consumer<Uri> done = PICKS.remove(activity);
        Uri uri = data == null ? null : data.getData();
        if (done != null && resultCode == Activity.RESULT_OK && uri != null) {
            try {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
                // Not every provider grants persistable access; the pick is still readable now.
            }
            done.accept(uri);
        }
        return true;
    }

    static String filename(Context context, Uri uri) {
        String name = "";
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (Exception ignored) {
            // Falls back to the last path segment.
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    /** The size in bytes, or -1 when the provider does not tell. */
    static long size(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (Exception ignored) {
            // Unknown size.
        }
        return -1L;
    }

    /** Whether the picked file's type is a video (video true) or an image (video false). */
    static boolean matches(Context context, Uri uri, boolean video) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            String name = filename(context, uri).toLowerCase(java.util.Locale.ROOT);
            return video ? name.matches(".*\\.(mp4|webm|mov|m4v)$")
                    : name.matches(".*\\.(png|jpe?g|webp|gif)$");
        }
        return type.startsWith(video ? "video/" : "image/");
    }

    /**
     * Uploads a background file as multipart field "background" with its variant through the
     * client's own connection, cookie and executor. The callback runs on the main thread.
     */
    static void upload(Activity activity, NativeApiClient client, String path, Uri uri,
                       String variant, NativeApiClient.JsonCallback callback) {
        try {
            String cookie = (String) call(client, "sessionCookie", new Class<?>[0]);
            ExecutorService executor = (ExecutorService) field(client, "executor");
            executor.execute(() -> {
                NativeApiClient.Response response;
                HttpURLConnection connection = null;
                try (InputStream media = activity.getContentResolver().openInputStream(uri);
                     NativePersonaMultipart multipart = NativePersonaMultipart.prepare(
                             media, activity.getCacheDir(), BACKGROUND_LIMIT)) {
                    String boundary = "XinglingPersona" + UUID.randomUUID().toString().replace("-", "");
                    connection = (HttpURLConnection) call(client, "open",
                            new Class<?>[]{String.class, String.class, String.class},
                            client.absolute(path), "POST", cookie);
                    connection.setDoOutput(true);
                    connection.setReadTimeout(150000);
                    connection.setRequestProperty("Accept", "application/json");
                    multipart.writeTo(connection, boundary, filename(activity, uri),
                            activity.getContentResolver().getType(uri), variant);
                    response = (NativeApiClient.Response) call(client, "readJsonResponse",
                            new Class<?>[]{HttpURLConnection.class}, connection);
                } catch (NativePersonaMultipart.SizeLimitException error) {
                    response = failure(413, "背景文件不能超过 50MB");
                } catch (Exception error) {
                    response = failure(0, "上传未完成，请检查网络和文件后重试");
                } finally {
                    if (connection != null) connection.disconnect();
                }
                NativeApiClient.Response outcome = response;
                MAIN.post(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) callback.onResult(outcome);
                });
            });
        } catch (Exception error) {
            callback.onResult(failure(0, "当前上传繁忙，请稍后重试"));
        }
    }

    private static NativeApiClient.Response failure(int status, String message) {
        return new NativeApiClient.Response(status, NativeAuthorStudio.fields("error", message), message, false);
    }

    /** Calls a declared method (of the object's class or a superclass) by name and types. */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException ignored) {
                // Looks further up.
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name) throws Exception {
        return declared(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        declared(target, name).set(target, value);
    }

    private static Field declared(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Looks further up.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
