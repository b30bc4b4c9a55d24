package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Writes a new persona from the discover menu: by hand, or (aiMode) from a request that AI
 * generation turns into the character text after the priced-generation consent.
 */
final class NativePersonaWriterView {
    private static final String PERSONAS = "/api/personas";
    private static final int MAX_CHARACTERS = 5000;

    interface Actions {
        void close();
        void created(String id, String name);
    }

    private NativePersonaWriterView() {}

    static Screen create(Context context, NativeApiClient api, boolean aiMode, Actions actions) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(context));
        Screen[] holder = new Screen[1];
        LinearLayout header = NativeUi.detailHeader(context, aiMode ? "AI 写人设" : "写人设",
                () -> holder[0].handleBack());
        TextView save = NativeUi.button(context, "保存", 64);
        header.addView(save, new LinearLayout.LayoutParams(NativeUi.dp(context, 70), NativeUi.dp(context, 42)));
        root.addView(header);
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16), NativeUi.dp(context, 28));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        EditText request = null, target = null;
        TextView notice = null, generate = null;
        if (aiMode) {
            LinearLayout ai = card(context, content, "生成需求");
            request = field(context, "描述角色：身份、性格、说话方式、和你的关系…", 4, 2000);
            ai.addView(request, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ai.addView(label(context, "目标字数（1000–" + MAX_CHARACTERS + "）"));
            target = field(context, "1000", 1, 5);
            target.setInputType(InputType.TYPE_CLASS_NUMBER);
            target.setText("1000");
            ai.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            notice = NativeUi.text(context, "生成前会先显示本次收费规则，确认后才会提交。", 12, NativeUi.MUTED, false);
            notice.setPadding(0, NativeUi.dp(context, 8), 0, 0);
            ai.addView(notice);
            generate = NativeUi.button(context, "AI 一键生成人设", 120);
            LinearLayout.LayoutParams generateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 44));
            generateParams.topMargin = NativeUi.dp(context, 10);
            ai.addView(generate, generateParams);
        }
        LinearLayout form = card(context, content, "角色");
        form.addView(label(context, "角色名"));
        EditText name = field(context, "给角色起个名字", 1, 48);
        form.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.addView(label(context, "人设"));
        EditText character = field(context, "角色的设定、背景与性格", 8, MAX_CHARACTERS);
        form.addView(character, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.addView(label(context, "对话示例（可选）"));
        EditText examples = field(context, "几句角色会说的话", 4, 2000);
        form.addView(examples, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Screen screen = new Screen(context, root, api, actions, save, name, character, examples,
                request, target, notice, generate);
        holder[0] = screen;
        NativeUi.clickable(save, screen::save);
        if (generate != null) NativeUi.clickable(generate, screen::generate);
        return screen;
    }

    private static LinearLayout card(Context context, LinearLayout content, String title) {
        LinearLayout card = NativeUi.card(context);
        card.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 14));
        card.addView(NativeUi.text(context, title, 17, NativeUi.TEXT, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(context, 14);
        content.addView(card, params);
        return card;
    }

    private static TextView label(Context context, String text) {
        TextView label = NativeUi.text(context, text, 13, NativeUi.MUTED, false);
        label.setPadding(0, NativeUi.dp(context, 12), 0, NativeUi.dp(context, 6));
        return label;
    }

    private static EditText field(Context context, String hint, int lines, int max) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setTextColor(NativeUi.TEXT);
        field.setHintTextColor(NativeUi.MUTED);
        field.setTextSize(14);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setPadding(NativeUi.dp(context, 12), NativeUi.dp(context, 10), NativeUi.dp(context, 12), NativeUi.dp(context, 10));
        field.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER));
        if (lines > 1) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            field.setMinLines(lines);
            field.setGravity(Gravity.TOP | Gravity.START);
        } else {
            field.setSingleLine(true);
        }
        return field;
    }

    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final Actions actions;
        private final TextView save, notice, generate;
        private final EditText name, character, examples, request, target;
        private boolean saving, generating, destroyed;

        Screen(Context context, View root, NativeApiClient api, Actions actions, TextView save,
               EditText name, EditText character, EditText examples, EditText request, EditText target,
               TextView notice, TextView generate) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.actions = actions;
            this.save = save;
            this.name = name;
            this.character = character;
            this.examples = examples;
            this.request = request;
            this.target = target;
            this.notice = notice;
            this.generate = generate;
        }

        private static String value(EditText field) {
            return field == null ? "" : field.getText().toString().trim();
        }

        private boolean dirty() {
            return !value(name).isEmpty() || !value(character).isEmpty() || !value(examples).isEmpty()
                    || !value(request).isEmpty();
        }

        /** Back asks before throwing away what was written, and never while a request runs. */
        void handleBack() {
            if (destroyed) return;
            if (saving || generating) {
                toast(saving ? "正在保存，请稍候" : "正在生成，请稍候");
                return;
            }
            if (!dirty()) {
                actions.close();
                return;
            }
            new AlertDialog.Builder(context).setTitle("放弃这次编写？")
                    .setMessage("尚未保存的内容会丢失。")
                    .setNegativeButton("继续编写", null)
                    .setPositiveButton("放弃", (dialog, which) -> {
                        if (!destroyed) actions.close();
                    }).show();
        }

        private int targetCharacters() {
            try {
                return Math.max(1000, Math.min(MAX_CHARACTERS, Integer.parseInt(value(target))));
            } catch (NumberFormatException error) {
                return 1000;
            }
        }

        void generate() {
            if (destroyed || generating || saving) return;
            String text = value(request);
            if (text.length() < 2) {
                toast("请先输入至少 2 个字的生成需求");
                request.requestFocus();
                return;
            }
            int characters = targetCharacters();
            target.setText(String.valueOf(characters));
            JSONObject form = NativeAuthorStudio.fields("request", text, "target_characters", characters,
                    "confirm_charge", true, "draft_key", "persona:new");
            generating = true;
            generate.setEnabled(false);
            generate.setText("正在核对收费…");
            NativePersonaGenerationTerms.begin(root, api, form, MAX_CHARACTERS, notice, generate, response -> {
                if (destroyed) return;
                generating = false;
                generate.setEnabled(true);
                generate.setText("AI 一键生成人设");
                if (response == null) return;
                if (!response.isSuccessful()) {
                    toast(response.message("暂未确认本次生成结果，请使用原内容重试。"));
                    return;
                }
                character.setText(response.data.optString("character_prompt", ""));
                examples.setText(response.data.optString("output_examples", ""));
                if (value(name).isEmpty()) name.setText(response.data.optString("name", ""));
                toast("人设已生成，实际扣除 " + NativePersonaGenerationTerms.chargeLabel(response.data)
                        + " 长期星灵币。检查后点击保存。");
            });
        }

        void save() {
            if (destroyed || saving || generating) return;
            String title = value(name);
            String prompt = value(character);
            if (title.isEmpty()) {
                toast("请填写角色名");
                name.requestFocus();
                return;
            }
            if (prompt.length() < 2) {
                toast("请填写人设");
                character.requestFocus();
                return;
            }
            saving = true;
            save.setEnabled(false);
            save.setText("保存中…");
            api.post(PERSONAS, NativeAuthorStudio.fields("name", title, "character_prompt", prompt,
                    "output_examples", value(examples)), response -> {
                if (destroyed) return;
                saving = false;
                save.setEnabled(true);
                save.setText("保存");
                if (!response.isSuccessful()) {
                    toast(response.message("保存失败，请重试"));
                    return;
                }
                JSONObject persona = response.data.optJSONObject("persona");
                String id = (persona == null ? response.data : persona).optString("id", "").trim();
                toast("角色已创建");
                actions.created(id, title);
            });
        }

        private void toast(String text) {
            if (!destroyed) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        void destroy() {
            destroyed = true;
        }
    }
}
