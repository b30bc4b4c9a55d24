/*
 * Adds import buttons to the contacts header and the persona editor, and handles the system
 * document picker for page file inputs. Buttons are only added when the context is MainActivity,
 * and a click calls its openPersonaTransfer with whether the button came from the editor.
 * documentPicker turns WebView FileChooserParams into an ACTION_OPEN_DOCUMENT intent.
 * documentResult turns the picker's returned intent into a Uri array for the chooser callback, and
 * rejects the whole selection if any item fails addDocument.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Locale;

final class NativePersonaTransfer {
    private NativePersonaTransfer() {}

    /**
     * Adds a 40dp-high button with an 8dp start margin; other contexts get no button.
     */
    static void addContactsAction(Context context, LinearLayout header) {
        if (!(context instanceof MainActivity)) return;
        TextView button = transferButton(context, "导入", false);
        button.setContentDescription("导入角色与记忆");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 40));
        params.setMarginStart(dp(context, 8));
        header.addView(button, params);
    }

    static void addEditorActions(
            Context context, LinearLayout box, TextView input,
            LinearLayout.LayoutParams inputParams) {
        // Outside MainActivity the input is added unchanged, with no wrapper row.
        if (!(context instanceof MainActivity)) {
            box.addView(input, inputParams);
            return;
        }
        // Stack the input and button on narrow screens or large font scales.
        LinearLayout row = new LinearLayout(context);
        TextView button = transferButton(context, "粘贴聊天记录\n或导入 TXT", true);
        input.setMinimumWidth(0);
        input.setMinWidth(0);
        input.setSingleLine(false);
        input.setMinHeight(dp(context, 48));
        input.setPadding(dp(context, 6), dp(context, 5), dp(context, 6),
                dp(context, 5));
        // inputParams are later applied to the row, and WRAP_CONTENT lets the row grow when
        // stacked.
        inputParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        int width = context.getResources().getConfiguration().screenWidthDp;
        float scale = context.getResources().getConfiguration().fontScale;
        // Example: a fontScale of 1.3 or a screenWidthDp of 300 stacks the button full width under
        // the input. Otherwise the input and button share the width equally through weight 1.
        if (scale >= 1.3F || width < 320) {
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.topMargin = dp(context, 8);
            row.addView(button, buttonParams);
        } else {
            // Turning off baseline alignment stops the multi-line button and the input shifting to
            // line up their first text lines.
            row.setBaselineAligned(false);
            row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            buttonParams.setMarginStart(dp(context, 8));
            row.addView(button, buttonParams);
        }
        box.addView(row, inputParams);
    }

    private static TextView transferButton(
            Context context, String label, boolean editor) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(editor ? 13 : 14);
        button.setGravity(Gravity.CENTER);
        // Editor buttons get a 48dp minimum height; header buttons get 40dp and a 56dp minimum
        // width.
        button.setMinHeight(dp(context, editor ? 48 : 40));
        if (!editor) button.setMinWidth(dp(context, 56));
        button.setPadding(dp(context, 6), dp(context, 4), dp(context, 6),
                dp(context, 4));
        // Colours follow NativeUi.LIGHT as read when the button is built; a later change does not
        // restyle it.
        boolean light = NativeUi.LIGHT;
        button.setTextColor(light ? 0xFF104A44 : 0xFFE1FFF8);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                light ? new int[]{0xFFE4F8F4, 0xFFC9EEE6}
                        : new int[]{0xFF255A54, 0xFF183E3C});
        fill.setCornerRadius(dp(context, 13));
        fill.setStroke(dp(context, 1), light ? 0xFF8CCCC0 : 0xFF568B80);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3363DEC9), fill, null));
        button.setFocusable(true);
        // Both callers build buttons only for MainActivity contexts, so the cast holds.
        button.setOnClickListener(v -> ((MainActivity) context).openPersonaTransfer(editor));
        return button;
    }

    /**
     * Converts dp to pixels with rounding. Example: 8dp at density 2.75 gives 22px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    static void hideKeyboard(View view) {
        // Does nothing for a view that is not attached to a window.
        if (view == null || view.getWindowToken() == null) return;
        InputMethodManager manager = view.getContext()
                .getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Maps the chooser's accepted types to MIME types for the document picker.
    static Intent documentPicker(
            WebChromeClient.FileChooserParams params) {
        // The LinkedHashSet drops duplicates and keeps first-seen order.
        LinkedHashSet<String> accepted = new LinkedHashSet<>();
        for (String type : params.getAcceptTypes()) {
            if (type == null) continue;
            // Each accept entry may hold a comma-separated list. Items are trimmed and lowercased,
            // and unrecognised types are ignored.
            for (String candidate : type.split(",")) {
                switch (candidate.trim().toLowerCase(Locale.ROOT)) {
                    case ".png":
                    case "image/png":
                        accepted.add("image/png");
                        break;
                    case ".jpg":
                    case ".jpeg":
                    case "image/jpeg":
                        accepted.add("image/jpeg");
                        break;
                    case ".webp":
                    case "image/webp":
                        accepted.add("image/webp");
                        break;
                    case "image/*":
                        accepted.add("image/*");
                        break;
                    case ".txt":
                    case "text/plain":
                        accepted.add("text/plain");
                        break;
                    case ".json":
                    case "application/json":
                        accepted.add("application/json");
                        break;
                    case ".zip":
                    case "application/zip":
                        accepted.add("application/zip");
                        // Both zip labels are added so files a provider tags with either one stay
                        // selectable.
                        accepted.add("application/x-zip-compressed");
                        break;
                    default:
                        break;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        if (accepted.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    accepted.toArray(new String[0]));
        }
        return intent.setType(accepted.size() == 1
                ? accepted.iterator().next() : "*/*");
    }

    static Uri[] documentResult(int resultCode, Intent data) {
        // null tells the chooser callback that nothing was picked.
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        // Multi-select results arrive as ClipData; a single pick arrives through getData.
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                if (!addDocument(uris, clip.getItemAt(index).getUri())) return null;
            }
        } else if (!addDocument(uris, data.getData())) {
            return null;
        }
        // Duplicate URIs are collapsed, and an empty ClipData also yields null.
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    private static boolean addDocument(LinkedHashSet<Uri> uris, Uri uri) {
        // Accept only content URIs served by providers outside this app.
        if (uri == null || !"content".equals(uri.getScheme())
                || uri.getAuthority() == null
                || uri.getAuthority().startsWith("cn.ka587.xingling")) return false;
        uris.add(uri);
        return true;
    }
}
