/*
 * Builds a dialog for publishing one of the user's own roles, collects display, avatar,
 * background, voice and sale options, and submits them in stages. show builds a Page from the
 * owner Activity and its nativeApi field. open builds the views and wires listeners that call
 * update to show or hide dependent panels, then load fills the role and voice spinners from two
 * requests. send works as a re-entrant sequence: it sets up a session, uploads a new avatar if one
 * is needed, posts the listing, then uploads a background file, and each asynchronous step sets a
 * flag and calls send again. The shared flags busy, closed, sessionReady, avatarUploaded and
 * listingId decide where a repeated send resumes, and once the dialog is dismissed every pending
 * callback returns early.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMarketplacePublisher {
    /**
     * Asks NativePersonaMedia.call to run the owner's openNativeNewPersonaEditor with no
     * arguments; any exception is swallowed and, only when the owner is an Activity, a toast is
     * shown instead.
     */
    public static void createNative(Object owner) {
        try {
            NativePersonaMedia.call(owner, "openNativeNewPersonaEditor", new Class[0]);
        } catch (Exception ignored) {
            if (owner instanceof Activity) NativePersonaMedia.toast((Activity) owner, "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u539f\u751f\u65b0\u5efa\u89d2\u8272\u9875\u9762");
        }
    }

    /**
     * Casts the owner to Activity and reads its nativeApi field; a failed cast, a missing field or
     * an exception thrown while building the page ends in a toast instead of propagating, and no
     * toast at all when the owner is not an Activity.
     */
    public static void show(Object owner, String selected) {
        try {
            new Page((Activity) owner, (NativeApiClient) NativePersonaMedia.field(owner, "nativeApi"), owner, selected).open();
        } catch (Exception ignored) {
            if (owner instanceof Activity) NativePersonaMedia.toast((Activity) owner, "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u539f\u751f\u53d1\u5e03\u9875\u9762\uff0c\u8bf7\u91cd\u8bd5");
        }
    }

    /**
     * Holds the views and progress flags of one open publish dialog; a new Page is built for each
     * show call, so no state carries over between dialogs.
     */
    static final class Page {
        final Activity a;
        final NativeApiClient api;
        final Object owner;
        final String selectedId;
        /**
         * Holds only the personas kept by load's filter, in spinner order, so the role spinner's
         * position indexes this list directly.
         */
        final ArrayList<JSONObject> roles = new ArrayList<>();
        /**
         * Gets an empty object at index 0 in load so that its positions line up with the voice
         * spinner, whose first entry is a prompt rather than a voice.
         */
        final ArrayList<JSONObject> voices = new ArrayList<>();
        Dialog dialog; LinearLayout body; Spinner role, gender, avatarStyle, bgStyle, voice; EditText tags, price, previewPercent, voiceVolume, voiceRate;
        RadioGroup avatarMode, bgMode, sale; CheckBox voiceEnabled; TextView avatarFile, bgFile, status;
        LinearLayout avatarUpload, avatarGenerate, bgUpload, bgGenerate, paidFields, voiceFields; Button pickAvatar, pickBg, submit;
        /**
         * listingId stays 0 until publishing succeeds; after that send skips straight to the
         * background upload, so a retry never posts a second listing.
         */
        Uri avatarUri, bgUri; boolean avatarUploaded, closed, busy, sessionReady; int listingId; String listingMessage;

        /**
         * A null selectedId becomes an empty string so the equals check in load needs no null test
         * and matches no real role.
         */
        Page(Activity a, NativeApiClient api, Object owner, String selectedId) { this.a = a; this.api = api; this.owner = owner; this.selectedId = selectedId == null ? "" : selectedId; }

        /**
         * Needs body to exist, so it is only usable once open has created the column; each card is
         * full width with a 12dp gap above it.
         */
        LinearLayout section(String t) { LinearLayout c = NativePersonaMedia.card(a, t); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = NativePersonaMedia.dp(a, 12); body.addView(c, lp); return c; }
        /**
         * Places a hint text directly above the given view, stretched to the parent's width.
         */
        void label(LinearLayout p, String text, View v) { p.addView(NativePersonaMedia.hint(a, text)); p.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }

        /**
         * The submit button starts disabled and is only enabled by load once at least one role is
         * found, so send cannot run against an empty role list from the first tap.
         */
        void open() {
            body = NativePersonaMedia.column(a);
            submit = NativePersonaMedia.button(a, "\u63d0\u4ea4\u53d1\u5e03");
            NativePersonaMedia.primary(submit);
            submit.setEnabled(false);
            dialog = NativePersonaMedia.page(a, "\u53d1\u5e03\u5df2\u6709\u89d2\u8272", body, submit);
            // Every asynchronous callback checks this flag first, so responses that arrive after
            // the dialog is gone do not touch its views.
            dialog.setOnDismissListener(d -> closed = true);
            body.addView(NativePersonaMedia.hint(a, "\u4ece\u8054\u7cfb\u4eba\u9009\u62e9\u81ea\u5efa\u89d2\u8272\uff0c\u8bbe\u7f6e\u5c55\u793a\u65b9\u5f0f\u540e\u63d0\u4ea4\u5ba1\u6838\u3002\u56fe\u7247\u3001\u89c6\u9891\u548c AI \u751f\u6210\u5747\u5728\u539f\u751f\u9875\u9762\u5904\u7406\u3002"));
            LinearLayout s1 = section("01 \u00b7 \u9009\u62e9\u89d2\u8272");
            role = NativePersonaMedia.spinner(a, new String[]{"\u6b63\u5728\u52a0\u8f7d\u81ea\u5efa\u89d2\u8272\u2026"});
            s1.addView(role);
            Button create = NativePersonaMedia.button(a, "");
            s1.addView(create);
            // Ignored while a submission is in progress; dismissing first sets closed, so late
            // load or send callbacks for this dialog stop before the editor opens.
            create.setOnClickListener(v -> { if (busy) return; try { dialog.dismiss(); NativePersonaMedia.call(owner, "openNativeNewPersonaEditor", new Class[0]); } catch (Exception ignored) { NativePersonaMedia.toast(a, "\u8bf7\u4ece\u8054\u7cfb\u4eba\u65b0\u5efa\u89d2\u8272"); } });

            LinearLayout s2 = section("02 \u00b7 \u5c55\u793a\u4fe1\u606f");
            gender = NativePersonaMedia.spinner(a, new String[]{"\u5973\u89d2\u8272", "\u7537\u89d2\u8272"});
            label(s2, "\u89d2\u8272\u6027\u522b", gender);
            tags = NativePersonaMedia.input(a, "\u4f8b\u5982\uff1a\u6e29\u67d4 \u966a\u4f34\uff08\u6700\u591a5\u4e2a\uff0c\u6bcf\u4e2a4\u5b57\uff09", "", 1);
            label(s2, "\u6807\u7b7e", tags);

            LinearLayout s3 = section("03 \u00b7 \u89d2\u8272\u5934\u50cf");
            avatarMode = NativePersonaMedia.choices(a, new String[]{"\u4f7f\u7528\u89d2\u8272\u73b0\u6709\u5934\u50cf", "\u4e0a\u4f20\u65b0\u5934\u50cf\uff08\u540c\u6b65\u6e90\u89d2\u8272\uff09", "AI \u6839\u636e\u4eba\u8bbe\u751f\u6210\u5934\u50cf"}, new String[]{"existing", "upload", "generate"}, "existing");
            s3.addView(avatarMode);
            avatarUpload = NativePersonaMedia.column(a);
            pickAvatar = NativePersonaMedia.button(a, "\u9009\u62e9\u5934\u50cf\u56fe\u7247");
            avatarUpload.addView(pickAvatar);
            avatarFile = NativePersonaMedia.hint(a, "\u5c1a\u672a\u9009\u62e9\u56fe\u7247");
            avatarUpload.addView(avatarFile);
            s3.addView(avatarUpload);
            avatarGenerate = NativePersonaMedia.column(a);
            avatarStyle = NativePersonaMedia.spinner(a, new String[]{"2D \u63d2\u753b", "3D \u79d1\u5e7b", "\u771f\u4eba\u5199\u5b9e"});
            avatarGenerate.addView(avatarStyle);
            avatarGenerate.addView(NativePersonaMedia.hint(a, "\u5934\u50cf\u751f\u6210\u6309\u540e\u53f0\u8d39\u7528\u8ba1\u8d39\uff0c\u5931\u8d25\u9000\u56de\u9884\u6263\u8d39\u7528\u3002"));
            s3.addView(avatarGenerate);

            LinearLayout s4 = section("04 \u00b7 \u89d2\u8272\u80cc\u666f");
            bgMode = NativePersonaMedia.choices(a, new String[]{"\u4e0d\u8bbe\u7f6e\u80cc\u666f", "\u4f7f\u7528\u89d2\u8272\u5df2\u4fdd\u5b58\u80cc\u666f", "\u4e0a\u4f20\u56fe\u7247\u80cc\u666f", "\u4e0a\u4f20\u89c6\u9891\u80cc\u666f", "AI \u751f\u6210\u56fe\u7247\u80cc\u666f"}, new String[]{"none", "existing", "image", "video", "generate"}, "none");
            s4.addView(bgMode);
            bgUpload = NativePersonaMedia.column(a);
            pickBg = NativePersonaMedia.button(a, "\u9009\u62e9\u80cc\u666f\u6587\u4ef6");
            bgUpload.addView(pickBg);
            bgFile = NativePersonaMedia.hint(a, "");
            bgUpload.addView(bgFile);
            s4.addView(bgUpload);
            bgGenerate = NativePersonaMedia.column(a);
            bgStyle = NativePersonaMedia.spinner(a, new String[]{"2D \u63d2\u753b", "3D \u79d1\u5e7b", "\u771f\u4eba\u5199\u5b9e"});
            bgGenerate.addView(bgStyle);
            bgGenerate.addView(NativePersonaMedia.hint(a, "\u6839\u636e\u4eba\u8bbe\u4e0e\u5934\u50cf\u751f\u6210\u624b\u673a/\u7535\u8111\u4e24\u5957\u56fe\u7247\uff0c\u6210\u529f\u81ea\u52a8\u4fdd\u5b58\uff1b\u5931\u8d25\u4e0d\u6263\u8d39\u6216\u9000\u56de\u9884\u6263\u8d39\u7528\u3002"));
            s4.addView(bgGenerate);

            LinearLayout s5 = section("05 \u00b7 \u5f00\u573a\u8bed\u97f3\uff08\u53ef\u9009\uff09");
            voiceEnabled = new CheckBox(a);
            voiceEnabled.setText("\u542f\u7528\u5f00\u573a\u8bed\u97f3");
            voiceEnabled.setTextColor(NativePersonaMedia.color("text"));
            voiceEnabled.setButtonTintList(ColorStateList.valueOf(NativePersonaMedia.color("accent")));
            s5.addView(voiceEnabled);
            voiceFields = NativePersonaMedia.column(a);
            voice = NativePersonaMedia.spinner(a, new String[]{"\u52a0\u8f7d\u53ef\u7528\u97f3\u8272\u2026"});
            label(voiceFields, "", voice);
            voiceVolume = NativePersonaMedia.input(a, "0\u2013100", "50", 1); voiceVolume.setInputType(InputType.TYPE_CLASS_NUMBER);
            label(voiceFields, "\u97f3\u91cf", voiceVolume);
            voiceRate = NativePersonaMedia.input(a, "0.5\u20132.0", "1.0", 1); voiceRate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            label(voiceFields, "\u8bed\u901f", voiceRate);
            s5.addView(voiceFields);
            s5.addView(NativePersonaMedia.hint(a, "\u97f3\u8272\u4e3a\u53ef\u9009\u9879\uff1b\u5f00\u542f\u65f6\u6309\u73b0\u6709\u5e73\u53f0\u89c4\u5219\u5904\u7406\u3002"));

            LinearLayout s6 = section("06 \u00b7 \u53d1\u5e03\u65b9\u5f0f");
            sale = NativePersonaMedia.choices(a, new String[]{"\u514d\u8d39\u5206\u4eab", "\u4ed8\u8d39\u89d2\u8272"}, new String[]{"free", "paid"}, "free");
            s6.addView(sale);
            paidFields = NativePersonaMedia.column(a);
            price = NativePersonaMedia.input(a, "2\u2013100 \u661f\u7075\u5e01", "2", 1); price.setInputType(InputType.TYPE_CLASS_NUMBER);
            label(paidFields, "\u552e\u4ef7", price);
            previewPercent = NativePersonaMedia.input(a, "1\u201350%", "30", 1); previewPercent.setInputType(InputType.TYPE_CLASS_NUMBER);
            label(paidFields, "\u514d\u8d39\u9884\u89c8\u6bd4\u4f8b", previewPercent);
            s6.addView(paidFields);

            status = NativePersonaMedia.hint(a, "");
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            body.addView(status);

            // Each option change reruns update; the single direct call below makes the initial
            // visibility match the defaults: existing avatar, no background, free sale and voice
            // off.
            avatarMode.setOnCheckedChangeListener((g, id) -> update());
            bgMode.setOnCheckedChangeListener((g, id) -> update());
            sale.setOnCheckedChangeListener((g, id) -> update());
            voiceEnabled.setOnCheckedChangeListener((b, on) -> update());
            update();
            // Choosing a new avatar clears avatarUploaded, so the new file is uploaded on the next
            // send even if an earlier file already succeeded.
            pickAvatar.setOnClickListener(v -> NativePersonaMedia.pick(a, false, uri -> { avatarUri = uri; avatarUploaded = false; avatarFile.setText(NativePersonaMedia.filename(a, uri)); }));
            // The picker is asked for video only when the background mode is video; the mode is
            // read again when the file comes back, and the type check uses that value.
            pickBg.setOnClickListener(v -> NativePersonaMedia.pick(a, "video".equals(NativePersonaMedia.selected(bgMode)), uri -> {
                boolean video = "video".equals(NativePersonaMedia.selected(bgMode));
                if (!NativePersonaMedia.matches(a, uri, video)) { NativePersonaMedia.toast(a, "\u8bf7\u9009\u62e9\u5bf9\u5e94\u7c7b\u578b\u7684\u80cc\u666f\u6587\u4ef6"); return; }
                // Background files are limited to 50 MB
                if (NativePersonaMedia.size(a, uri) > 52428800L) { NativePersonaMedia.toast(a, "\u80cc\u666f\u6587\u4ef6\u4e0d\u80fd\u8d85\u8fc7 50MB"); return; }
                // The URI and file name are kept only after both the type check and the size check
                // pass; a rejected file leaves any earlier choice in place.
                bgUri = uri; bgFile.setText(NativePersonaMedia.filename(a, uri)); }));
            submit.setOnClickListener(v -> send());
            // Called last because both load callbacks write into role, status, submit and voice,
            // which must already exist.
            load();
        }

        /**
         * A chosen file is dropped only when the current mode is image or video and the file does
         * not match it; for example, a video followed by a switch to image clears bgUri, while a
         * switch to none or generate keeps it.
         */
        void update() {
            String mode = NativePersonaMedia.selected(bgMode);
            if (bgUri != null && ("image".equals(mode) || "video".equals(mode)) && !NativePersonaMedia.matches(a, bgUri, "video".equals(mode))) {
                bgUri = null; bgFile.setText("\u5c1a\u672a\u9009\u62e9\u80cc\u666f\u6587\u4ef6");
            }
            avatarUpload.setVisibility("upload".equals(NativePersonaMedia.selected(avatarMode)) ? View.VISIBLE : View.GONE);
            avatarGenerate.setVisibility("generate".equals(NativePersonaMedia.selected(avatarMode)) ? View.VISIBLE : View.GONE);
            String current = NativePersonaMedia.selected(bgMode);
            bgUpload.setVisibility(("image".equals(current) || "video".equals(current)) ? View.VISIBLE : View.GONE);
            bgGenerate.setVisibility("generate".equals(current) ? View.VISIBLE : View.GONE);
            paidFields.setVisibility("paid".equals(NativePersonaMedia.selected(sale)) ? View.VISIBLE : View.GONE);
            voiceFields.setVisibility(voiceEnabled.isChecked() ? View.VISIBLE : View.GONE);
        }

        /**
         * Sends two independent requests whose replies may arrive in either order. The first keeps
         * personas with a non-empty id that does not start with commercial_default_ or __ and is
         * not flagged is_default.
         */
        void load() {
            api.get(NativePayloadProtection.s(""), r -> {
                if (closed) return;
                if (!r.isSuccessful()) { status.setText(r.message("")); return; }
                JSONArray source = r.data.optJSONArray("personas");
                if (source != null) for (int i = 0; i < source.length(); i++) { JSONObject p = source.optJSONObject(i); if (p == null) continue; String id = p.optString("id"); if (!id.isEmpty() && !id.startsWith("commercial_default_") && !id.startsWith("__") && !p.optBoolean("is_default")) roles.add(p); }
                // The spinner always gets at least one entry; with no roles the single slot holds
                // a placeholder and submit stays disabled.
                String[] items = new String[Math.max(1, roles.size())]; int initial = 0;
                // If the id passed to show is found, its position becomes the initial selection,
                // otherwise 0; for example selectedId p7 with roles p3 and p7 gives initial 1.
                for (int i = 0; i < roles.size(); i++) { items[i] = roles.get(i).optString("name", "\u672a\u547d\u540d\u89d2\u8272"); if (selectedId.equals(roles.get(i).optString("id"))) initial = i; }
                if (roles.isEmpty()) items[0] = "\u6682\u65e0\u81ea\u5efa\u89d2\u8272\uff0c\u8bf7\u5148\u65b0\u5efa";
                role.setAdapter(NativePersonaMedia.spinner(a, items).getAdapter()); role.setSelection(initial);
                // Positions beyond the list are the placeholder and are ignored. A real selection
                // copies the role's gender (male gives index 1, anything else 0) and clears
                // avatarUploaded, because an uploaded avatar belongs to the previous source role.
                role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position >= roles.size()) return; JSONObject p = roles.get(position); gender.setSelection("male".equals(p.optString("gender")) ? 1 : 0); avatarUploaded = false; } @Override public void onNothingSelected(AdapterView<?> parent) {} });
                submit.setEnabled(!roles.isEmpty());
                status.setText(roles.isEmpty() ? "\u70b9\u51fb\u4e0a\u65b9\u201c\u65b0\u5efa\u89d2\u8272\u201d\u7ee7\u7eed" : "");
            });
            // The second request fills the voice spinner from a profiles array; a failed call or a
            // missing array leaves the loading placeholder and voices empty, so enabling voice
            // makes send reject the attempt.
            api.get(NativePayloadProtection.s(""), r -> {
                if (closed || !r.isSuccessful()) return;
                JSONArray d = r.data.optJSONArray("profiles");
                if (d == null) return;
                // names has one slot more than the profiles for the prompt at index 0; a null
                // entry becomes an empty object so indexes stay aligned, and each label is name,
                // else display_name, then the gender.
                String[] names = new String[d.length() + 1]; names[0] = "\u8bf7\u9009\u62e9\u97f3\u8272";
                voices.add(new JSONObject());
                for (int i = 0; i < d.length(); i++) { JSONObject v = d.optJSONObject(i); if (v == null) v = new JSONObject(); voices.add(v); names[i + 1] = v.optString("name", v.optString("display_name", "\u97f3\u8272")) + " \u00b7 " + v.optString("gender", ""); }
                voice.setAdapter(NativePersonaMedia.spinner(a, names).getAdapter());
            });
        }

        /**
         * busy mirrors the lock. The button text has three states: submitting, retry background
         * only (listingId set) and normal. The role spinner stays disabled once a listing exists
         * so the retry targets the same role.
         */
        void lock(boolean value) {
            busy = value; submit.setEnabled(!value); submit.setText(value ? "\u6b63\u5728\u63d0\u4ea4\u2026" : listingId > 0 ? "\u91cd\u8bd5\u80cc\u666f\u4e0a\u4f20\uff08\u4e0d\u91cd\u590d\u53d1\u5e03\uff09" : "\u63d0\u4ea4\u53d1\u5e03"); role.setEnabled(!value && listingId == 0);
            // After a listing exists these fields are disabled for good, because lock(false)
            // re-enables only submit and role. bgMode is disabled but pickBg is not, so another
            // file of the same type can be chosen for the retry.
            if (listingId > 0) for (View view : new View[]{avatarMode, bgMode, gender, tags, avatarStyle, bgStyle, sale, price, previewPercent, voiceEnabled, voice, voiceVolume, voiceRate, pickAvatar}) disable(view);
        }
        /**
         * Recurses into child views so the buttons inside a RadioGroup are disabled too, not just
         * the group itself.
         */
        void disable(View v) { v.setEnabled(false); if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) disable(g.getChildAt(i)); } }
        /**
         * Unlocks first so the user can retry, then shows the message both in the status line and
         * as a toast.
         */
        void fail(String message) { lock(false); status.setText(message); NativePersonaMedia.toast(a, message); }

        /**
         * A repeated tap during a request, a closed dialog or an empty role list makes this return
         * silently; each step below that needs a network reply calls send again after it succeeds.
         */
        void send() {
            if (busy || closed || roles.isEmpty()) return;
            if (listingId > 0) { uploadBackground(); return; }
            String sourceId = roles.get(role.getSelectedItemPosition()).optString("id");
            String avatar = NativePersonaMedia.selected(avatarMode), background = NativePersonaMedia.selected(bgMode);
            if ("upload".equals(avatar) && avatarUri == null) { fail("\u8bf7\u9009\u62e9\u5934\u50cf\u56fe\u7247"); return; }
            if (("image".equals(background) || "video".equals(background)) && bgUri == null) { fail("\u8bf7\u9009\u62e9\u80cc\u666f\u6587\u4ef6"); return; }
            // Blank or non-numeric fields fall back to 2 and 30. The range check only applies to
            // paid sales, so with price 150, free passes and paid fails.
            int price = number(this.price, 2), preview = number(previewPercent, 30);
            if ("paid".equals(NativePersonaMedia.selected(sale)) && (price < 2 || price > 100 || preview < 1 || preview > 50)) { fail("\u552e\u4ef7\u5e94\u4e3a 2\u2013100\uff0c\u9884\u89c8\u6bd4\u4f8b\u5e94\u4e3a 1\u201350%"); return; }
            int index = voice.getSelectedItemPosition();
            // Index 0 is the prompt entry, so an enabled voice must have a real profile selected.
            if (voiceEnabled.isChecked() && (index <= 0 || index >= voices.size())) { fail("\u8bf7\u5148\u9009\u62e9\u97f3\u8272"); return; }
            // The session step runs once per successful publish attempt. It succeeds only when ok
            // is true and csrf_token is non-empty; it then sets sessionReady, unlocks so the busy
            // guard lets send through, and calls send again.
            if (!sessionReady) {
                lock(true);
                status.setText("\u6b63\u5728\u5efa\u7acb\u5b89\u5168\u53d1\u5e03\u4f1a\u8bdd\u2026");
                try {
                api.get(NativePayloadProtection.s(""), response -> {
                    if (closed) return;
                    if (response != null && response.isSuccessful() && response.data != null && response.data.optBoolean("ok") && !response.data.optString("csrf_token").isEmpty()) {
                        sessionReady = true; lock(false); send();
                    } else fail("\u5b89\u5168\u53d1\u5e03\u4f1a\u8bdd\u5efa\u7acb\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
                });
                } catch (RuntimeException ignored) {
                    // Covers a RuntimeException thrown while the request is being started, which
                    // the response callback would never report.
                    if (!closed) fail("\u5b89\u5168\u53d1\u5e03\u4f1a\u8bdd\u5efa\u7acb\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
                }
                return;
            }
            lock(true); status.setText("\u6b63\u5728\u63d0\u4ea4\u89d2\u8272\u2026");
            // The avatar is uploaded to the source role before the listing is posted; on success
            // avatarUploaded is set and lock(false) runs before send again, otherwise the busy
            // guard would stop the second call.
            if ("upload".equals(avatar) && !avatarUploaded) {
                api.uploadImage(NativePayloadProtection.s("") + Uri.encode(sourceId) + "/avatar", avatarUri, "avatar", r -> {
                    if (closed) return;
                    if (!r.isSuccessful()) { fail(r.message("\u5934\u50cf\u4e0a\u4f20\u5931\u8d25")); return; }
                    avatarUploaded = true; lock(false); send();
                }); return;
            }
            try {
                // An uploaded avatar is sent as existing because the file now belongs to the
                // source role. An image or video background is sent as none because the file is
                // uploaded only after the listing exists. If the speech rate is not a valid
                // number, parsing throws and ends in fail.
                JSONObject body = new JSONObject().put("source_persona_id", sourceId).put("gender", gender.getSelectedItemPosition() == 1 ? "male" : "female").put("tags", tags.getText().toString()).put("avatar_method", "upload".equals(avatar) ? "existing" : avatar)
                        .put("avatar_style", style(avatarStyle)).put("background_method", "image".equals(background) || "video".equals(background) ? "none" : background)
                        .put("background_style", style(bgStyle)).put("sale_type", NativePersonaMedia.selected(sale)).put("price_tokens", price).put("preview_percent", preview)
                        .put("voice_enabled", voiceEnabled.isChecked() ? "1" : "0").put("voice_profile_id", voiceEnabled.isChecked() ? voices.get(index).optInt("id") : 0)
                        .put("voice_volume", number(voiceVolume, 50)).put("voice_speech_rate", Double.parseDouble(voiceRate.getText().toString()));
                api.post("/persona-square/publish", body, response -> {
                    if (closed) return;
                    // A rejected publish clears sessionReady, so the next attempt sets up a new
                    // session before posting again.
                    if (!response.isSuccessful() || !response.data.optBoolean("ok")) {
                        sessionReady = false;
                        fail(response.message("\u53d1\u5e03\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5"));
                        return;
                    }
                    // From here listingId is non-zero, so any later send goes straight to
                    // uploadBackground; the message shown when no background follows defaults to a
                    // fixed text.
                    listingId = response.data.optInt("listing_id"); listingMessage = response.data.optString("message", "\u89d2\u8272\u5df2\u63d0\u4ea4\u5ba1\u6838");
                    if ("image".equals(background) || "video".equals(background)) uploadBackground(); else done(listingMessage);
                });
            } catch (Exception ignored) { fail(""); }
        }

        /**
         * Posts the file to the listing's background endpoint. A non-successful reply, ok false,
         * or a task whose status is failed keeps the listing and allows another upload-only
         * attempt.
         */
        void uploadBackground() {
            if (bgUri == null) { fail("\u89d2\u8272\u5df2\u53d1\u5e03\uff0c\u8bf7\u9009\u62e9\u80cc\u666f\u6587\u4ef6\u540e\u91cd\u8bd5"); return; }
            lock(true); status.setText("\u89d2\u8272\u5df2\u521b\u5efa\uff0c\u6b63\u5728\u4e0a\u4f20\u80cc\u666f\uff1b\u65e0\u9700\u91cd\u590d\u53d1\u5e03\u2026");
            NativePersonaMedia.upload(a, api, "/persona-square/listings/" + listingId + "/background", bgUri, "portrait", response -> {
                if (closed) return;
                JSONObject task = response.data.optJSONObject("task");
                if (!response.isSuccessful() || !response.data.optBoolean("ok") || (task != null && "failed".equals(task.optString("status")))) { fail("\u89d2\u8272\u5df2\u63d0\u4ea4\uff0c\u80cc\u666f\u4e0a\u4f20\u672a\u5b8c\u6210\uff1a" + response.message("\u8bf7\u91cd\u8bd5")); return; }
                done(listingMessage + "\uff1b" + response.data.optString("message", "\u80cc\u666f\u5df2\u4fdd\u5b58"));
            });
        }

        /**
         * Unlocks, reports and dismisses the dialog, then asks the owner's nativeMarketplace
         * field, if present, to run load; any failure in that refresh is ignored.
         */
        void done(String text) { lock(false); NativePersonaMedia.toast(a, text); dialog.dismiss(); try { Object marketplace = NativePersonaMedia.field(owner, "nativeMarketplace"); if (marketplace != null) NativePersonaMedia.call(marketplace, "load", new Class[0]); } catch (Exception ignored) { } }
        /**
         * Parses the trimmed text as an integer; any failure, such as an empty field or 3.5,
         * returns the fallback instead.
         */
        int number(EditText e, int fallback) { try { return Integer.parseInt(e.getText().toString().trim()); } catch (Exception exception) { return fallback; } }
        /**
         * Maps positions 0, 1 and 2 to 2d, 3d and realistic, matching the three entries that open
         * gives both style spinners.
         */
        String style(Spinner s) { return new String[]{ "2d", "3d", "realistic" }[s.getSelectedItemPosition()]; }
    }
}
