/*
 * Adds a private birthday button and status line to a profile layout. It reads the saved birthday
 * and AI-sharing flag from the birthday endpoint and lets the owner edit or clear them in a sheet
 * with year, month and day wheels. The first attach to a window, or a click, runs load, which
 * fills the shared fields through accept. open needs the csrf token that accept stored, and submit
 * posts with that token. A successful reply goes back through accept, so the button label and
 * token always come from the last server response. Each async callback rechecks current() before
 * touching the UI.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePrivateBirthday {
    /**
     * The owner id is appended to this, so the GET and the POST both target the same account
     * query.
     */
    private static final String ENDPOINT = "/api/native/profile/birthday?account_id=";

    private final NativeApiClient api;
    private final long owner;
    /**
     * Captured once at construction so current() can compare against the session that was active
     * when the control was built.
     */
    private final String session;
    private final AccountCareChrome ui;
    private final Button entry;
    private final TextView privacy;

    /**
     * loaded means accept has run with a usable token; loading blocks overlapping reads; failed
     * stops the attach listener from retrying, so after an error only a click retries.
     */
    private boolean loaded;
    private boolean loading;
    private boolean failed;
    /**
     * Empty when unset, otherwise expected as a ten-character yyyy-MM-dd string; the length is the
     * only format check before substring parsing.
     */
    private String birthday = "";
    private String csrf = "";
    private boolean share = true;

    private NativePrivateBirthday(LinearLayout root, NativeApiClient api, long owner) {
        this.api = api;
        this.owner = owner;
        session = api.personaImportSession();
        ui = new AccountCareChrome(root.getContext());
        entry = ui.button("生日", false, true);
        entry.setTag("creator_private_birthday");
        privacy = ui.status("仅你可见，不在主页公开展示。");
        ui.add(root, entry, 16);
        ui.add(root, privacy, 6);
        // Before data exists a click loads and then opens the sheet; afterwards it opens the sheet
        // directly without refetching.
        entry.setOnClickListener(v -> {
            if (loaded) open();
            else load(true);
        });
        entry.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Prefetches silently on attach so the label shows the saved date, but skips this
                // after a failure so reattaching does not repeat a failed read.
                if (!loaded && !failed) load(false);
            }

            @Override public void onViewDetachedFromWindow(View view) {}
        });
    }

    static void attach(LinearLayout root, NativeApiClient api, long owner) {
        // Non-positive owner ids build nothing. The instance stays reachable only through the
        // listeners registered on its button.
        if (owner > 0L) new NativePrivateBirthday(root, api, owner);
    }

    private void load(boolean openAfter) {
        if (loading || !current()) return;
        loading = true;
        entry.setEnabled(false);
        privacy.setText("正在读取生日设置…");
        api.get(ENDPOINT + owner, response -> {
            // Cleared before the current() check so a stale response cannot leave later loads
            // permanently blocked.
            loading = false;
            entry.setEnabled(true);
            if (!current()) return;
            // A successful reply without a token is treated as a failure, because open and submit
            // cannot work without it.
            if (!response.isSuccessful() || response.data.optString("csrf_token", "").isEmpty()) {
                failed = true;
                privacy.setText(response.message("生日设置读取失败，点上方重试"));
                return;
            }
            accept(response.data);
            if (openAfter) open();
        });
    }

    private boolean current() {
        return AccountCareChrome.current(entry, api, session);
    }

    private void accept(JSONObject data) {
        loaded = true;
        failed = false;
        csrf = data.optString("csrf_token", "");
        // The isNull check turns an explicit JSON null into "" instead of the text "null".
        birthday = data.isNull("birthday") ? "" : data.optString("birthday", "");
        share = data.optBoolean("share_with_ai", true);
        // For example, "1995-03-08" becomes 1995年3月8日, because parseInt drops the leading zeros of
        // month and day.
        String label = birthday.length() == 10
                ? String.format(
                        Locale.CHINA,
                        "%s年%d月%d日",
                        birthday.substring(0, 4),
                        Integer.parseInt(birthday.substring(5, 7)),
                        Integer.parseInt(birthday.substring(8, 10))
                )
                : "未设置";
        entry.setText("生日 · " + label);
        privacy.setText(birthday.isEmpty()
                ? "仅你可见，不在主页公开展示。"
                : (share ? "仅你可见 · 允许 AI 人设在私聊中读取月日" : "仅你可见 · AI 人设读取已关闭"));
    }

    private void open() {
        // Without a token the sheet is not shown, so saving is only possible after a successful
        // load.
        if (!current() || csrf.isEmpty()) return;
        AccountCareChrome.Sheet sheet = ui.sheet(entry, "设置生日", true);
        ui.add(sheet.body, ui.text("生日不会展示给访客，也不会出现在公开主页。", 13, false), 6);
        // Today in the Asia/Shanghai zone is the upper bound for the wheels, so no future date can
        // be picked.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.CHINA);
        BirthdayWheels wheels = new BirthdayWheels(entry.getContext(), ui, today, birthday);
        ui.add(sheet.body, wheels.row, 12);
        Switch shareSwitch = new Switch(entry.getContext());
        shareSwitch.setText("允许所有 AI 人设用于关怀");
        shareSwitch.setTextColor(ui.ink);
        shareSwitch.setChecked(share);
        shareSwitch.setMinHeight(ui.d(48));
        shareSwitch.setPaddingRelative(0, ui.d(8), 0, ui.d(8));
        shareSwitch.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ui.accent, ui.muted}
        ));
        shareSwitch.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{AccountCareChrome.blend(ui.surface, ui.accent, .48f), ui.edge}
        ));
        ui.add(sheet.body, shareSwitch, 8);
        ui.add(sheet.body, ui.text("开启后，你的 AI 人设在与你私聊时只会收到月和日，不会收到年份。可随时关闭。", 13, false), 0);
        TextView status = ui.status("");
        status.setVisibility(View.GONE);
        ui.add(sheet.body, status, 8);
        Button save = ui.button("保存生日设置", true, false);
        Button cancel = ui.button("取消", false, false);
        Button clear = ui.button("清除生日", false, false);
        ui.add(sheet.body, save, 12);
        ui.add(sheet.body, cancel, 8);
        // The clear button only exists when a birthday is stored; hadBirthday below keeps its
        // listener in step with this.
        if (!birthday.isEmpty()) ui.add(sheet.body, clear, 8);
        cancel.setOnClickListener(v -> sheet.dialog.dismiss());
        // The order is relied on by submit, which disables index 4 (save) and index 6 (clear)
        // after a conflict.
        View[] locked = {
                wheels.year,
                wheels.month,
                wheels.day,
                shareSwitch,
                save,
                cancel,
                clear
        };
        boolean hadBirthday = !birthday.isEmpty();
        save.setOnClickListener(v -> {
            JSONObject body = new JSONObject();
            try {
                // The body carries the date as zero-padded yyyy-MM-dd plus the switch state; a
                // JSONException just abandons the click.
                body.put("birthday", wheels.iso()).put("share_with_ai", shareSwitch.isChecked());
            } catch (JSONException ignored) {
                return;
            }
            submit(sheet, status, locked, body);
        });
        if (hadBirthday) {
            clear.setOnClickListener(v -> new AlertDialog.Builder(entry.getContext())
                    .setTitle("清除生日？")
                    .setMessage("生日将从账号移除，AI 人设也不会再读取它。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清除", (dialog, which) -> {
                        JSONObject body = new JSONObject();
                        try {
                            // Sending JSONObject.NULL asks the server to remove the birthday,
                            // rather than omitting the key.
                            body.put("birthday", JSONObject.NULL);
                        } catch (JSONException ignored) {
                            return;
                        }
                        submit(sheet, status, locked, body);
                    })
                    .show());
        }
        sheet.show();
    }

    private void submit(
            AccountCareChrome.Sheet sheet,
            TextView status,
            View[] controls,
            JSONObject body
    ) {
        // A sheet that was already closed, or a context that is no longer current, makes the save
        // a no-op apart from dismissing.
        if (!current() || !sheet.dialog.isShowing()) {
            sheet.dialog.dismiss();
            return;
        }
        for (View control : controls) control.setEnabled(false);
        // Back and outside taps are disabled while the request is in flight, so the sheet cannot
        // vanish with controls locked.
        sheet.dialog.setCancelable(false);
        status.setVisibility(View.VISIBLE);
        status.setText("正在保存生日设置…");
        api.post(ENDPOINT + owner, body, csrf, response -> {
            // If the sheet closed while waiting, the reply is dropped and the stored state is left
            // untouched.
            if (!sheet.dialog.isShowing()) return;
            if (!current()) {
                sheet.dialog.dismiss();
                return;
            }
            if (!response.isSuccessful()) {
                for (View control : controls) control.setEnabled(true);
                sheet.dialog.setCancelable(true);
                if (response.status == 409) {
                    // On conflict, save and clear stay disabled until the settings are loaded again.
                    loaded = false;
                    controls[4].setEnabled(false);
                    controls[6].setEnabled(false);
                }
                status.setText(response.message("生日设置未保存，请重试"));
                return;
            }
            // accept refreshes the label, token and sharing flag from the saved result before the
            // sheet closes.
            accept(response.data);
            sheet.dialog.dismiss();
        });
    }

    /**
     * Holds the three pickers and keeps month and day limits consistent with the chosen year and
     * with today.
     */
    private static final class BirthdayWheels {
        final LinearLayout row;
        final NumberPicker year;
        final NumberPicker month;
        final NumberPicker day;
        final Calendar today;

        BirthdayWheels(Context context, AccountCareChrome ui, Calendar today, String birthday) {
            this.today = today;
            // Without a stored birthday the wheels start on today's date.
            int selectedYear = today.get(Calendar.YEAR);
            int selectedMonth = today.get(Calendar.MONTH) + 1;
            int selectedDay = today.get(Calendar.DAY_OF_MONTH);
            if (birthday.length() == 10) {
                selectedYear = Integer.parseInt(birthday.substring(0, 4));
                selectedMonth = Integer.parseInt(birthday.substring(5, 7));
                selectedDay = Integer.parseInt(birthday.substring(8, 10));
            }
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER);
            // The year wheel spans 1900 to the current year and gets a slightly larger weight for
            // four-digit values.
            year = wheel(context, ui, "年", 1900, today.get(Calendar.YEAR), selectedYear, 1.16f);
            month = wheel(context, ui, "月", 1, 12, selectedMonth, 1f);
            day = wheel(context, ui, "日", 1, 31, selectedDay, 1f);
            // Run once so a stored or default value that lies past today is clamped before the
            // sheet is shown.
            updateLimits();
            year.setOnValueChangedListener((picker, oldValue, newValue) -> updateLimits());
            // The day wheel needs no listener, because its limit depends only on year and month.
            month.setOnValueChangedListener((picker, oldValue, newValue) -> updateLimits());
        }

        private NumberPicker wheel(
                Context context,
                AccountCareChrome ui,
                String label,
                int min,
                int max,
                int value,
                float weight
        ) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            TextView caption = ui.text(label, 13, true);
            caption.setGravity(Gravity.CENTER);
            NumberPicker picker = new NumberPicker(context);
            picker.setContentDescription("出生" + label);
            // Blocking descendant focus keeps the picker's inner text field from taking keyboard
            // input, so values change only by scrolling.
            picker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(value);
            picker.setWrapSelectorWheel(false);
            picker.setTextColor(ui.ink);
            // NumberPicker.setTextSize takes pixels, so 20 scaled pixels are converted with
            // scaledDensity.
            picker.setTextSize(20f * context.getResources().getDisplayMetrics().scaledDensity);
            column.addView(caption, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            column.addView(picker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ui.d(146)
            ));
            // A zero width with a weight makes the columns share the row width in proportion to
            // their weights.
            row.addView(column, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    weight
            ));
            return picker;
        }

        private void updateLimits() {
            int selectedYear = year.getValue();
            int selectedMonth = month.getValue();
            // In the current year the month is capped at today's month. In March of that year, for
            // example, months 4 to 12 disappear and a selected 7 is clamped to 3.
            int maxMonth = selectedYear == today.get(Calendar.YEAR)
                    ? today.get(Calendar.MONTH) + 1
                    : 12;
            month.setMaxValue(maxMonth);
            selectedMonth = Math.min(selectedMonth, maxMonth);
            month.setValue(selectedMonth);
            Calendar selected = Calendar.getInstance();
            // clear() zeroes the time fields and setting day 1 avoids rollover, so
            // getActualMaximum reflects only year and month.
            selected.clear();
            selected.set(selectedYear, selectedMonth - 1, 1);
            // This gives 29 for February 2000 and 28 for February 1900, following leap-year rules.
            int maxDay = selected.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (selectedYear == today.get(Calendar.YEAR)
                    && selectedMonth == today.get(Calendar.MONTH) + 1) {
                maxDay = today.get(Calendar.DAY_OF_MONTH);
            }
            int selectedDay = day.getValue();
            day.setMaxValue(maxDay);
            // The selected day is clamped to the new maximum; 31 becomes 30 when April is chosen.
            day.setValue(Math.min(selectedDay, maxDay));
        }

        /**
         * Locale.ROOT keeps the digits ASCII and zero-padded, so year 2001, month 2, day 9 becomes
         * "2001-02-09".
         */
        String iso() {
            return String.format(
                    Locale.ROOT,
                    "%04d-%02d-%02d",
                    year.getValue(),
                    month.getValue(),
                    day.getValue()
            );
        }
    }
}
