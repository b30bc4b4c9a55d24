/*
 * Builds a scrolling settings screen for voice replies and binds it to a Screen object that reads
 * and writes the values through NativeApiClient. create assembles the views, passes the
 * interactive ones to Screen, and wires the header save button and the custom-API switch to it.
 * create does not call load, so the fields keep their defaults until something calls it. Screen
 * keeps two pieces of shared state: allowed, which comes from the server and gates the custom-API
 * switch, and saving, which blocks a second save while one is in flight. updateModeUi turns
 * allowed and the switch state into section visibility and a status message.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class NativeCustomVoiceSettingsView {
    /**
     * Callbacks supplied by the caller: close goes to the header built by detailHeader, and the
     * other two go to the two buttons in the voiceActions row.
     */
    interface Actions {
        void close();
        void openVoiceLibrary();
        void openVoiceClone();
    }
    /**
     * Holds the views that create built, plus the state that load, save and updateModeUi share.
     * root is the only field outside code reads; everything else is private.
     */
    static final class Screen {
        final View root; private final Context context; private final NativeApiClient api;
        private final Switch enabled; private final Switch marketplaceVoice; private final Switch defaultPersonaVoice; private final Switch customPersonaVoice; private final EditText endpoint, apiKey, workspace, model, voiceId;
        /**
         * allowed starts false, so until a load or save response sets it, the custom section stays
         * hidden and save refuses a checked switch.
         */
        private final LinearLayout customApiSection; private final TextView status; private boolean allowed, saving;
        Screen(Context context, View root, NativeApiClient api, Switch enabled,
                Switch marketplaceVoice, Switch defaultPersonaVoice, Switch customPersonaVoice,
                EditText endpoint, EditText apiKey, EditText workspace, EditText model,
                EditText voiceId, LinearLayout customApiSection, TextView status) {
            this.context = context; this.root = root; this.api = api; this.enabled = enabled;
            this.marketplaceVoice = marketplaceVoice;
            this.defaultPersonaVoice = defaultPersonaVoice;
            this.customPersonaVoice = customPersonaVoice;
            this.endpoint = endpoint; this.apiKey = apiKey; this.workspace = workspace; this.model = model;
            this.voiceId = voiceId; this.customApiSection = customApiSection; this.status = status;
        }
        /**
         * Sends two independent GET requests. Each callback fills only its own widgets, so one can
         * fail without affecting the other.
         */
        void load() {
            api.get(NativePayloadProtection.s(""), response -> {
                if (!response.isSuccessful()) {
                    // setChecked(false) can fire the change listener, which runs updateModeUi and
                    // writes its own status. The failure text is set afterwards, so the failure
                    // text is what stays on screen.
                    enabled.setChecked(false); enabled.setEnabled(false);
                    customApiSection.setVisibility(View.GONE);
                    status.setText(response.message("\u81ea\u5b9a\u4e49\u8bed\u97f3\u914d\u7f6e\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6")
                            + "\uff1b\u8bed\u97f3\u56de\u590d\u4ecd\u6309\u670d\u52a1\u5668\u5f53\u524d\u914d\u7f6e\u8fd0\u884c\u3002");
                    return;
                }
                // allowed must be assigned before setChecked on the next line. A change in checked
                // state fires the listener, and updateModeUi reads allowed.
                allowed = response.data.optBoolean("allowed", false);
                enabled.setChecked(response.data.optBoolean("enabled", false));
                enabled.setEnabled(allowed);
                // Each optString fallback applies only when the key is missing from the response
                // data.
                endpoint.setText(response.data.optString("endpoint_url", NativePayloadProtection.s("")));
                workspace.setText(response.data.optString("workspace", ""));
                model.setText(response.data.optString("model", "qwen-audio-3.0-tts-flash"));
                voiceId.setText(response.data.optString("voice_id", ""));
                // The response carries no stored key, only api_key_hint. The key field stays empty
                // and its hint shows either a prompt (when the hint is empty) or the saved hint.
                String keyHint = response.data.optString("api_key_hint", "");
                apiKey.setHint(keyHint.isEmpty() ? "\u8f93\u5165 API Key" : "\u5df2\u4fdd\u5b58 " + keyHint + "\uff0c\u7559\u7a7a\u4e0d\u4fee\u6539");
                // An explicit call is needed because setChecked fires the listener only when the
                // checked state changes. If the server reports enabled=false and the switch is
                // already off, nothing else would refresh the section and status.
                updateModeUi();
            });
            api.get(NativePayloadProtection.s(""), response -> {
                // A failure here is silent, and the three voice switches keep whatever state they
                // already had: unchecked as created, or the values from an earlier load or save.
                if (!response.isSuccessful()) return;
                marketplaceVoice.setChecked(
                        response.data.optBoolean("marketplace_enabled", false));
                // The marketplace switch can be toggled only when the server reports
                // marketplace_available. Both of its keys default to false.
                marketplaceVoice.setEnabled(
                        response.data.optBoolean(
                                "marketplace_available", false));
                // Both persona switches default to on when the key is absent, unlike the
                // marketplace switch.
                defaultPersonaVoice.setChecked(response.data.optBoolean(
                        "default_persona_enabled", true));
                customPersonaVoice.setChecked(response.data.optBoolean(
                        "custom_persona_enabled", true));
            });
        }
        /**
         * Sends two PATCH requests in sequence: first the custom-API fields, then the three voice
         * toggles, which are sent only after the first succeeds. saving is set before the first
         * request. It is cleared on the first failure, or in the second callback whatever that
         * callback's outcome.
         */
        void save() {
            if (saving) return;
            // Rejected locally: no request is sent and saving is left unchanged.
            if (enabled.isChecked() && !allowed) { status.setText("\u8bf7\u5148\u5f00\u901a\u7528\u6237\u81ea\u5b9a\u4e49 API \u670d\u52a1"); return; }
            JSONObject body = new JSONObject();
            // Every field is trimmed. An empty key field sends an empty string, so the server's
            // handling of that value decides what happens to the stored key.
            try { body.put("enabled", enabled.isChecked()); body.put("endpoint_url", endpoint.getText().toString().trim()); body.put(NativePayloadProtection.s(""), apiKey.getText().toString().trim()); body.put("workspace", workspace.getText().toString().trim()); body.put("model", model.getText().toString().trim()); body.put("voice_id", voiceId.getText().toString().trim()); } catch (Exception ignored) {}
            saving = true; status.setText("\u4fdd\u5b58\u4e2d\u2026");
            api.patch(NativePayloadProtection.s(""), body, response -> {
                if (!response.isSuccessful()) {
                    saving = false;
                    status.setText(response.message("\u4fdd\u5b58\u5931\u8d25"));
                    Toast.makeText(context, response.message("\u4fdd\u5b58\u5931\u8d25"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The toggles go in their own body to a second request, and this code is reached
                // only when the first PATCH succeeded.
                JSONObject voiceBody = new JSONObject();
                try {
                    voiceBody.put("marketplace_enabled",
                            marketplaceVoice.isChecked());
                    voiceBody.put("default_persona_enabled",
                            defaultPersonaVoice.isChecked());
                    voiceBody.put("custom_persona_enabled",
                            customPersonaVoice.isChecked());
                } catch (Exception ignored) {}
                api.patch(NativePayloadProtection.s(""), voiceBody, voiceResponse -> {
                    saving = false;
                    if (!voiceResponse.isSuccessful()) {
                        status.setText(voiceResponse.message(""));
                        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The switches are reset from the second response, using the same defaults as
                    // load.
                    marketplaceVoice.setChecked(
                            voiceResponse.data.optBoolean("marketplace_enabled", false));
                    defaultPersonaVoice.setChecked(
                            voiceResponse.data.optBoolean("default_persona_enabled", true));
                    customPersonaVoice.setChecked(
                            voiceResponse.data.optBoolean("custom_persona_enabled", true));
                    // Clears the typed key so the next save does not resend it and the field falls
                    // back to showing its hint.
                    apiKey.setText("");
                    // The custom API state comes from the first save response.
                    String keyHint = response.data.optString("api_key_hint", "");
                    apiKey.setHint(keyHint.isEmpty() ? "\u8f93\u5165 API Key" : "\u5df2\u4fdd\u5b58 " + keyHint + "\uff0c\u7559\u7a7a\u4e0d\u4fee\u6539");
                    // allowed falls back to its current value when the key is absent, while
                    // enabled falls back to false. For example, if allowed was true and the
                    // response has enabled=true but no allowed key, the switch stays on and
                    // usable. As in load, allowed is assigned before setChecked so the listener
                    // sees the new value.
                    allowed = response.data.optBoolean("allowed", allowed);
                    enabled.setChecked(response.data.optBoolean("enabled", false));
                    enabled.setEnabled(allowed);
                    // This call is repeated for the same reason as in load: setChecked fires the
                    // listener only on an actual change.
                    updateModeUi();
                    Toast.makeText(context, "\u8bed\u97f3\u670d\u52a1\u4e0e\u5168\u5c40\u5f00\u5173\u5df2\u4fdd\u5b58",
                            Toast.LENGTH_SHORT).show();
                });
            });
        }
        /**
         * The section is visible only when both flags are true. For example, allowed=true with the
         * switch off hides it and shows the third message, and allowed=false hides it regardless
         * of the switch and shows the first. The switch listener also runs this method, so
         * toggling shows or hides the fields immediately without saving.
         */
        private void updateModeUi() {
            boolean custom = allowed && enabled.isChecked();
            customApiSection.setVisibility(custom ? View.VISIBLE : View.GONE);
            if (!allowed) status.setText("\u5f53\u524d\u4f7f\u7528\u5e73\u53f0\u8bed\u97f3\u670d\u52a1\u3002\u65e0\u9700\u81ea\u5b9a\u4e49\u914d\u7f6e\uff1b\u5982\u9700\u81ea\u5b9a\u4e49 API\uff0c\u8bf7\u5148\u5728\u7528\u6237\u540e\u53f0\u5f00\u901a\u6743\u9650\u3002");
            else if (custom) status.setText("\u5f53\u524d\u4f7f\u7528\u81ea\u5b9a\u4e49\u8bed\u97f3 API\u3002\u4fdd\u5b58\u540e\u65b0\u751f\u6210\u7684\u8bed\u97f3\u5c06\u4f7f\u7528\u4e0b\u65b9\u914d\u7f6e\u3002");
            else status.setText("\u5f53\u524d\u4f7f\u7528\u5e73\u53f0\u8bed\u97f3\u670d\u52a1\u3002\u65e0\u9700\u586b\u5199 API \u5730\u5740\u3001\u5bc6\u94a5\u6216\u6a21\u578b\u3002");
        }
    }

    /**
     * The class is never instantiated; the only entry point is the static create method.
     */
    private NativeCustomVoiceSettingsView() {}

    /**
     * Views are added to body in the same top-to-bottom order in which they appear on screen.
     */
    static Screen create(Context context, NativeApiClient api, Actions actions) {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(NativeUi.screenBackground(context));
        LinearLayout header = NativeUi.detailHeader(context, "\u8bed\u97f3\u670d\u52a1", actions::close);
        TextView save = NativeUi.button(context, "\u4fdd\u5b58", 62); header.addView(save, new LinearLayout.LayoutParams(NativeUi.dp(context, 68), NativeUi.dp(context, 40))); root.addView(header);
        ScrollView scroll = new ScrollView(context); LinearLayout body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16), NativeUi.dp(context, 24));
        // body is handed over before any card is added, so anything attach adds sits above the
        // cards built below.
        NativeIncomingRingtones.attach(context, api, body);

        // This local status is a card container. It is separate from the state TextView that
        // Screen receives as its status field.
        LinearLayout status = NativeUi.card(context); status.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 14));
        LinearLayout statusTop = new LinearLayout(context); statusTop.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take the remaining width while the badge keeps its
        // wrapped width.
        TextView statusTitle = NativeUi.text(context, "", 16, NativeUi.TEXT, true); statusTop.addView(statusTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView defaultBadge = NativeUi.text(context, "\u65e0\u9700\u914d\u7f6e", 11, NativeUi.ACCENT, true); defaultBadge.setGravity(Gravity.CENTER); defaultBadge.setPadding(NativeUi.dp(context, 10), 0, NativeUi.dp(context, 10), 0); defaultBadge.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER)); statusTop.addView(defaultBadge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 30))); status.addView(statusTop);
        TextView Copy = NativeUi.text(context, "\u7cfb\u7edf\u4f1a\u81ea\u52a8\u9009\u62e9\u53ef\u7528\u7684\u5e73\u53f0\u8bed\u97f3\u7ebf\u8def\u3002\u65e0\u9700\u586b\u5199 API \u5730\u5740\u3001\u5bc6\u94a5\u6216\u6a21\u578b\uff0c\u5f00\u7bb1\u5373\u53ef\u4f7f\u7528\u3002", 12, NativeUi.MUTED, false); Copy.setPadding(0, NativeUi.dp(context, 8), 0, 0); Copy.setLineSpacing(0, 1.18f); status.addView(Copy); body.addView(status, margin(context));

        LinearLayout modeCard = NativeUi.card(context); modeCard.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 14));
        // The enabled switch starts unchecked and gets no listener here. Its listener is attached
        // only after Screen exists.
        LinearLayout toggle = new LinearLayout(context); toggle.setGravity(Gravity.CENTER_VERTICAL); LinearLayout toggleText = new LinearLayout(context); toggleText.setOrientation(LinearLayout.VERTICAL); toggleText.addView(NativeUi.text(context, "\u4f7f\u7528\u81ea\u5b9a\u4e49\u8bed\u97f3 API", 15, NativeUi.TEXT, true)); toggleText.addView(NativeUi.text(context, "\u4e3b\u52a8\u5f00\u542f\u540e\u624d\u9700\u8981\u586b\u5199\u81ea\u5b9a\u4e49\u914d\u7f6e", 11, NativeUi.MUTED, false)); toggle.addView(toggleText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); Switch enabled = new Switch(context); enabled.setContentDescription("\u81ea\u5b9a\u4e49\u8bed\u97f3 API \u5f00\u5173"); toggle.addView(enabled); modeCard.addView(toggle); body.addView(modeCard, margin(context));

        LinearLayout defaultVoiceCard = NativeUi.card(context);
        defaultVoiceCard.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8),
                NativeUi.dp(context, 16), NativeUi.dp(context, 8));
        // The divider flag is true for the first two rows and false for the last, so no line
        // trails the card.
        Switch marketplaceVoice = switchRow(context, defaultVoiceCard,
                "\u5e7f\u573a\u8bed\u97f3\u56de\u590d",
                "\u4e0e\u9996\u9875\u5587\u53ed\u540c\u6b65\uff1b\u5173\u95ed\u540e\u53ea\u56de\u590d\u6587\u5b57",
                true);
        Switch defaultPersonaVoice = switchRow(context, defaultVoiceCard,
                "",
                "\u7edf\u4e00\u63a7\u5236\u901a\u8baf\u5f55\u4e2d\u7684\u5e73\u53f0\u9ed8\u8ba4\u89d2\u8272",
                true);
        Switch customPersonaVoice = switchRow(context, defaultVoiceCard,
                "\u6211\u7684\u81ea\u5efa\u89d2\u8272\u8bed\u97f3\u6d88\u606f",
                "\u7edf\u4e00\u63a7\u5236\u7528\u6237\u521b\u5efa\u7684\u89d2\u8272",
                false);
        body.addView(defaultVoiceCard, margin(context));
        LinearLayout customApiSection = new LinearLayout(context);
        customApiSection.setOrientation(LinearLayout.VERTICAL);
        TextView customApiTitle = NativeUi.text(context, "\u81ea\u5b9a\u4e49\u8bed\u97f3 API \u914d\u7f6e", 14, NativeUi.TEXT, true);
        customApiTitle.setPadding(NativeUi.dp(context, 2), 0, 0, NativeUi.dp(context, 8));
        customApiSection.addView(customApiTitle);

        LinearLayout config = NativeUi.card(context); config.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 14));
        EditText endpoint = field(context, config, "API \u5730\u5740", NativePayloadProtection.s(""), false); EditText apiKey = field(context, config, "API \u5bc6\u94a5", "\u8f93\u5165 API Key", true); EditText workspace = field(context, config, "Workspace\uff08\u53ef\u9009\uff09", "\u670d\u52a1\u7a7a\u95f4 ID\uff08\u53ef\u9009\uff09", false); EditText model = field(context, config, "\u8bed\u97f3\u6a21\u578b", "qwen-audio-3.0-tts-flash", false); EditText voiceId = field(context, config, "\u97f3\u8272 ID", "\u4f8b\u5982 longanlingxin", false);
        customApiSection.addView(config, margin(context));
        // The section starts hidden. Only updateModeUi makes it visible.
        customApiSection.setVisibility(View.GONE);
        body.addView(customApiSection);

        LinearLayout voiceActions = new LinearLayout(context); voiceActions.setGravity(Gravity.CENTER_VERTICAL);
        TextView voiceLibrary = NativeUi.button(context, "\u89d2\u8272\u97f3\u8272\u5e93", 120); NativeUi.styleSecondaryButton(context, voiceLibrary, 8);
        TextView voiceClone = NativeUi.button(context, "\u8bed\u97f3\u514b\u9686", 120);
        // Both buttons use width 0 and weight 1, so they split the row equally. The 9dp right
        // margin on the first button forms the gap between them.
        LinearLayout.LayoutParams libraryParams = new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1); libraryParams.rightMargin = NativeUi.dp(context, 9);
        voiceActions.addView(voiceLibrary, libraryParams);
        voiceActions.addView(voiceClone, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1));
        NativeUi.clickable(voiceLibrary, actions::openVoiceLibrary); NativeUi.clickable(voiceClone, actions::openVoiceClone);
        body.addView(voiceActions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // state is the TextView that Screen updates as its status. This initial text stays until
        // load or updateModeUi replaces it.
        TextView state = NativeUi.text(context, "\u6b63\u5728\u786e\u8ba4\u5f53\u524d\u8bed\u97f3\u670d\u52a1\u2026", 12, NativeUi.MUTED, false); state.setGravity(Gravity.CENTER); state.setPadding(0, NativeUi.dp(context, 12), 0, 0); body.addView(state);
        // Height 0 with weight 1 makes the scroll area fill the space below the header. body wraps
        // its content inside the ScrollView.
        scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Screen screen = new Screen(context, root, api, enabled, marketplaceVoice,
                defaultPersonaVoice, customPersonaVoice, endpoint, apiKey, workspace,
                model, voiceId, customApiSection, state);
        // The listener is registered after Screen is constructed because the lambda needs screen.
        // Toggling only refreshes the display and does not save anything.
        enabled.setOnCheckedChangeListener((ignored, checked) -> screen.updateModeUi());
        NativeUi.clickable(save, screen::save);
        return screen;
    }
    /**
     * Adds one labelled switch row to parent and returns the switch, optionally followed by a 1dp
     * separator line.
     */
    private static Switch switchRow(Context context, LinearLayout parent, String title,
            String body, boolean divider) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, NativeUi.dp(context, 9), 0, NativeUi.dp(context, 9));
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(NativeUi.text(context, title, 14, NativeUi.TEXT, true));
        labels.addView(NativeUi.text(context, body, 10, NativeUi.MUTED, false));
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Switch control = new Switch(context);
        // The row title doubles as the switch's content description, so a row with an empty title
        // yields an empty description.
        control.setContentDescription(title);
        row.addView(control);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (divider) {
            View separator = new View(context);
            // An alpha of 70 out of 255 gives a white line at roughly 27% opacity.
            separator.setBackgroundColor(Color.argb(70, 255, 255, 255));
            parent.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 1)));
        }
        return control;
    }
    private static EditText field(Context context, LinearLayout parent, String label, String hint, boolean password) {
        // The extra 11dp top padding applies only when parent already has children, so the first
        // label sits directly under the card's own padding.
        TextView title = NativeUi.text(context, label, 12, NativeUi.MUTED, false); if (parent.getChildCount() > 0) title.setPadding(0, NativeUi.dp(context, 11), 0, 0); parent.addView(title);
        // When password is true, the input type switches to masked text entry.
        EditText input = new EditText(context); input.setSingleLine(true); input.setHint(hint); input.setHintTextColor(NativeUi.MUTED); input.setTextColor(NativeUi.TEXT); input.setTextSize(14); input.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER)); input.setPadding(NativeUi.dp(context, 11), 0, NativeUi.dp(context, 11), 0); if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46))); return input;
    }
    /**
     * Returns a fresh params object on each call, so no two views share one and editing one cannot
     * affect another. Each object has full width, wrapped height and a 12dp bottom margin.
     */
    private static LinearLayout.LayoutParams margin(Context context) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.bottomMargin = NativeUi.dp(context, 12); return p; }
}
