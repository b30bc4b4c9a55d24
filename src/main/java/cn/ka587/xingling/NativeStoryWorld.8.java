package cn.ka587.xingling;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    static final class Screen {

        final Activity a;
        final ChatHost embedded;
        final NativeApiClient api;
        final FrameLayout window;
        final Palette p = new Palette();
        LinearLayout root;
        LinearLayout bar, body;
        JSONObject activePlay;
        String settingsPerson;
        Runnable returnFromPlay;
        boolean busy;
        boolean closed;
        int stamp;
        String activeSpeaker, backgroundPersona;
        String storySession;
        JSONObject playback, scenePortraits, personaPortraits;
        private String voiceFailure;
        String offeredHint;
        TurnRecovery activeTurn;
        HintRequest pendingHint;
        Button hintButton;
        TextView hintStatus;
        private TextView voiceStatus;
        private WorldbookReplyActions replyActions;
        LinearLayout receiptActions;
        LinearLayout timelineMessages;
        TextView typing;
        EditText legacyInput;
        Button legacySend;
        int draftVersion;
        // When set, the next embedded render opens the identity picker once.
        boolean offerEntryPrompt;

        /**
         * Expects the bar's first child to be a Button and its second a TextView. The menu button
         * is appended last at a width of 48 dp.
         */
        private void styleStoryChatHeader() {
            applyChatBar(bar);
            padding(bar, a, 7, 5, 7, 5);
            Button back = (Button) bar.getChildAt(0);
            back.setText("\u2039");
            back.setTextSize(26);
            back.setContentDescription("\u8fd4\u56de");
            padding(back, a, 0, 0, 0, 0);
            WorldbookGlassChrome.backButton(a, back, p);
            TextView title = (TextView) bar.getChildAt(1);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(17);
            padding(title, a, 6, 0, 6, 0);
            title.setEllipsize(TextUtils.TruncateAt.END);
            Button menu = button(a, p, "\u22ef", false, null);
            menu.setTextSize(21);
            padding(menu, a, 0, 0, 0, 0);
            menu.setContentDescription("\u4e16\u754c\u4e66\u66f4\u591a\u64cd\u4f5c");
            WorldbookGlassChrome.menuButton(a, menu, p);
            menu.setOnClickListener(target -> {
                PopupMenu popup = new PopupMenu(a, menu, Gravity.END);
                popup.getMenu().add("\u4eba\u7269\u4e0e\u5267\u60c5\u76ee\u6807").setOnMenuItemClickListener(item -> {
                    playInfo(menu);
                    return true;
                });
                popup.getMenu().add("\u4e16\u754c\u4e66\u8bbe\u7f6e").setOnMenuItemClickListener(item -> {
                    settings();
                    return true;
                });
                popup.show();
            });
            bar.addView(menu, new LinearLayout.LayoutParams(dp(a, 48), -2));
        }

        /**
         * Polls 0 to 4 wait 700 ms and later polls wait 1400 ms. A status of 0 or less, 408 or 500
         * and up polls again. Any other failing status ends the voice with its message. The stamp
         * is checked before the request and again in its callback, so a poll from an older render
         * stops quietly.
         */
        private void pollVoice(String path, int stamp, int polls) {
            mainHandler().postDelayed(() -> {
                if (!voiceLive(stamp)) return;
                api.get(path, voice -> {
                    if (!voiceLive(stamp)) return;
                    if (voice.isSuccessful()) readRoundVoice(voice.data, stamp, polls + 1);
                    else if (voice.status > 0 && voice.status != 408 && voice.status < 500)
                        finishVoice(stamp, voice.message("\u672a\u80fd\u8bfb\u53d6\u8bed\u97f3\uff0c\u5df2\u4fdd\u7559\u6587\u5b57\u3002"));
                    else pollVoice(path, stamp, polls + 1);
                });
            }, polls < 5 ? 700L : 1400L);
        }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll) { renderPlay(persona, back, play, scroll, false); }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll, boolean redeploy) { renderPlay(persona, back, play, scroll, redeploy, false); }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll, boolean redeploy, boolean transition) {
            boolean readOnly = play.optBoolean("read_only");
            // A read-only play can never redeploy; this also forces the node branch below.
            if (readOnly) redeploy = false;
            Runnable restart = () -> renderPlay(persona, back, play, false);
            JSONObject binding = play.optJSONObject("binding"), run = play.optJSONObject("run");
            JSONObject book = binding == null ? null : binding.optJSONObject("book");
            // While redeploying, back returns to the stored record instead of leaving the play.
            fresh(book != null && embedded == null ? book.optString("title", "\u4e16\u754c\u4e66\u6a21\u5f0f") : "\u4e16\u754c\u4e66\u6a21\u5f0f", redeploy ? restart : back, transition);
            if (embedded == null) {
                if (run == null || run.optJSONObject("node") == null || redeploy) {
                    if (!readOnly) addSettingsButton();
                } else {
                    if (!readOnly) styleStoryChatHeader();
                    root.setBackground(NativeUi.screenBackground(a));
                    padding(body, a, 0, 6, 0, 10);
                }
            } else bar.setVisibility(View.GONE);
            if (!readOnly && book == null) {
                LinearLayout prompt = section();
                heading(prompt, "\u7ed9\u4eba\u8bbe\u7ed1\u5b9a\u4e00\u672c\u4e16\u754c\u4e66", 22);
                copy(prompt, "\u4ee3\u5165\u6545\u4e8b\u4e3b\u89d2\uff0c\u5728\u5173\u952e\u65f6\u95f4\u70b9\u505a\u51b3\u5b9a\u3002\u5267\u60c5\u4e0e\u666e\u901a\u804a\u5929\u76f8\u4e92\u72ec\u7acb\u3002", 15);
                gap(body, prompt, 12);
                body.addView(button(a, p, "\u9009\u62e9\u4e16\u754c\u4e66", true, () -> selectFor(persona, back)));
                return;
            }
            if (storyExpired()) return;
            // The entry prompt is consumed on any render that gets this far, even one that is
            // redeploying or not embedded. An expired story returns above and keeps the flag.
            boolean offerStart = embedded != null && !redeploy && offerEntryPrompt;
            offerEntryPrompt = false;
            armStoryTimeout(false);
            JSONObject node = run == null ? null : run.optJSONObject("node");
            // Read-only plays never replace activePlay, settingsPerson or returnFromPlay, so
            // settings and hints keep targeting the last editable play.
            if (!readOnly) {
                activePlay = play; settingsPerson = persona; returnFromPlay = back;
                playback = run == null ? null : run.optJSONObject("playback");
                if (embedded != null) {
                    // The draft scope is "" when there is no run, otherwise persona and run id,
                    // e.g. "p1:42". The draft is wiped only when this scope changes, so
                    // re-rendering the same run keeps the typed text.
                    String scope = run == null ? "" : persona + ":" + run.optString("id");
                    if (!scope.equals(embedded.draftRun)) {
                        // A different run starts with an empty draft.
                        embedded.draftRun = scope;
                        embedded.storyDraft = "";
                        embedded.input.setText("");
                    }
                }
            }

            LinearLayout pageTop = section();
            if (readOnly) {
                addReadOnlyNotice(pageTop, run);
                if (node == null) return;
            }
            // Book is non-null here: a play that is not read-only and has no book returned above,
            // and a read-only play with no node returned at the notice.
            if (node == null && book.optBoolean("archived")
                    && book.optInt("latest_version") > book.optInt("version")) {
                copy(pageTop, "\u5df2\u6709\u4fee\u8ba2\u7248 v" + book.optInt("latest_version") + "\uff0c\u65e7\u7248\u8fdb\u5ea6\u4f1a\u4fdd\u7559\u3002", 13);
                pageTop.addView(button(a, p, "\u5207\u6362\u5230\u4fee\u8ba2\u7248", false, () -> {
                    if (!busy) switchToRevision(persona, back, binding, book);
                }));
            }
            // Read-only always takes this branch when it has a node, because redeploy was forced
            // off, so the book heading below only runs for plays that are not read-only.
            if (node != null && !redeploy) {
                boolean pending = run.optBoolean("pending");
                // A missing "ended" flag falls back to whether the node carries an ending text.
                boolean ended = run.optBoolean("ended", !node.optString("ending").isEmpty());
                timelineMessages = column(a);
                timelineMessages.setTag("story-messages");
                body.addView(timelineMessages, new LinearLayout.LayoutParams(-1, -2));
                JSONArray turns = array(run, "turns");
                int currentRevision = run.optInt("revision");
                String lastSpeaker = "";
                boolean marked = false;
                for (int i = 0; i < turns.length(); i += 1) {
                    JSONObject turn = turns.optJSONObject(i);
                    if (turn == null) continue;
                    // Mark where the current revision's turns begin.
                    if (!marked && currentRevision > 0 && turn.optInt("revision", -1) == currentRevision && (!ended || turn.optBoolean("opening"))) {
                        appendSceneMarker(run);
                        marked = true;
                    }
                    String speaker = appendStoredTurn(run, turn);
                    if (!speaker.isEmpty()) lastSpeaker = speaker;
                }
                // A live run whose current revision has no turns yet still gets its marker, at the
                // tail.
                if (!marked && currentRevision > 0 && !ended) appendSceneMarker(run);
                if (readOnly) {
                    finishReadOnlyHistory(run, ended, scroll);
                    return;
                }
                showSpeaker(persona, run, lastSpeaker);
                typing = text(a, "\u5bf9\u65b9\u6b63\u5728\u8f93\u5165", 13, readable(p.muted, p.bg), false);
                typing.setGravity(Gravity.CENTER);
                typing.setBackgroundColor(p.bg);
                padding(typing, a, 8, 6, 8, 6);
                typing.setVisibility(View.GONE);
                typing.setTag("story-typing");
                typing.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                body.addView(typing, new LinearLayout.LayoutParams(-1, -2));
                receiptActions = column(a);
                body.addView(receiptActions, new LinearLayout.LayoutParams(-1, -2));

                if (ended) appendEnding(persona, back, play, run);
                else if (!replyMode(run).isEmpty()) mountStoryComposer(run);
                // This runs after the composer is mounted, because it sets busy and enables or
                // disables the composer and hint button built above.
                lockReply(pending);
                // A pending turn with a command id resumes through TurnRecovery. Without one, only
                // a refresh can settle it.
                if (pending) {
                    String command = run.optString("pending_command_id");
                    if (!command.isEmpty()) {
                        activeTurn = new TurnRecovery(persona, back, play, run, command, "", true);
                        activeTurn.begin();
                    } else failureWithRefresh(null, "\u6b63\u5728\u786e\u8ba4\u56de\u590d\uff0c\u8bf7\u5237\u65b0\u5b58\u6863", () -> play(persona, back));
                }
                if (scroll) scrollToStoryTail();
                return;
            }

            heading(pageTop, book.optString("title"), 24);
            if (book.optBoolean("archived") || revised(book)) copy(pageTop, editionLabel(book), 13);
            copy(pageTop, book.optString("description"), 15);
            gap(body, pageTop, 12);

            if (embedded != null && !redeploy) {
                // The captured stamp makes taps and the auto-click ignore this button once a newer
                // render has replaced the screen.
                int currentStamp = stamp;
                Button start = button(a, p, "\u9009\u62e9\u4e3b\u89d2\u8eab\u4efd", true, () -> {
                    if (!current(currentStamp) || busy || storyExpired()) return;
                    showStoryPicker("\u9009\u62e9\u4e3b\u89d2\u8eab\u4efd", identityForm(persona, back, binding, null),
                            body.findViewWithTag("story-open-identity"));
                });
                start.setTag("story-open-identity");
                gap(body, start, 10);
                // Posted so the auto-click waits until the button is laid out and can anchor the
                // picker. It is skipped if the window is hidden by then.
                if (offerStart) window.post(() -> {
                    if (current(currentStamp) && window.isShown()) start.performClick();
                });
            } else {
                gap(body, identityForm(persona, back, binding, redeploy ? run : null), 10);
                if (redeploy) {
                    Runnable returnToRecord = restart;
                    body.addView(button(a, p, "\u53d6\u6d88\u91cd\u5f00", false, () -> {
                        if (!busy) returnToRecord.run();
                    }));
                }
            }
        }

        private void lockReply(boolean locked) {
            busy = locked;
            JSONObject run = activePlay == null ? null : activePlay.optJSONObject("run");
            // Replies are allowed only for a run that has not ended and is not pending, has a
            // reply mode, and is not locked.
            boolean active = run != null && !run.optBoolean("ended") && !replyMode(run).isEmpty() && !locked && !run.optBoolean("pending");
            if (embedded != null) embedded.composerState(active, active);
            else if (legacyInput != null) {
                WorldbookComposerInput.setEditable(legacyInput, root, active);
                legacySend.setEnabled(active);
            }
            updateHintButton();
        }

        private void mountStoryComposer(JSONObject run) {
            if (embedded != null) {
                mountHintActions();
                embedded.input.setHint(embedded.normalHint);
                return;
            }
            LinearLayout bar = row(a);
            bar.setTag("story-composer");
            bar.setGravity(Gravity.CENTER_VERTICAL);
            applyChatBar(bar);
            padding(bar, a, 7, 5, 7, 5);
            legacyInput = edit(a, p, "\u8f93\u5165\u6d88\u606f\u2026", 1800, true);
            legacyInput.setMaxLines(4);
            legacyInput.setMinHeight(dp(a, 48));
            legacyInput.setTag("story-input");
            legacyInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            NativeChatDecor.styleWechatInput(a, legacyInput);
            bar.addView(legacyInput, new LinearLayout.LayoutParams(0, -2, 1));
            legacyInput.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEND) return false;
                sendChatText(legacyInput);
                return true;
            });
            legacyInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s,int a,int c,int d) { }
                @Override public void afterTextChanged(Editable s) { }
                // Every text change, including setText, advances draftVersion.
                @Override public void onTextChanged(CharSequence s,int a,int b,int c) { draftChanged(); }
            });
            legacySend = button(a, p, "\u53d1\u9001", true, () -> sendChatText(legacyInput));
            legacySend.setTextSize(15);
            legacySend.setTag("story-send");
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
            sendParams.leftMargin = dp(a, 7);
            bar.addView(legacySend, sendParams);
            // Tools are added to root before the bar, so the hint row sits above the legacy input.
            mountHintActions();
            root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        }

        private void mountHintActions() {
            WorldbookReplyActions tools = new WorldbookReplyActions(a, editor());
            tools.setTag("story-composer-tools");
            applyChatBar(tools);
            padding(tools, a, 7, 0, 7, 0);
            hintStatus = text(a, "", 13, contrastColor(p.text, p.bg), false);
            hintStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            hintStatus.setVisibility(View.GONE);
            padding(hintStatus, a, 6, 5, 6, 2);
            tools.addView(hintStatus);
            voiceStatus = text(a, "", 13, contrastColor(p.text, p.bg), false);
            voiceStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            padding(voiceStatus, a, 6, 5, 6, 2);
            tools.addView(voiceStatus);
            // Rebuilding the tools shows any stored voice failure again.
            showVoiceStatus(voiceFailure);
            LinearLayout actions = row(a);
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tools.addView(actions);
            hintButton = button(a, p, "AI \u63d0\u793a", false, this::requestHint);
            hintButton.setTag("story-ai-hint");
            actions.addView(hintButton, new LinearLayout.LayoutParams(-2, -2));
            // A view can have only one parent, so the host send button is attached only while it
            // is detached.
            if (embedded != null && embedded.storySend.getParent() == null) {
                LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
                sendParams.leftMargin = dp(a, 8);
                actions.addView(embedded.storySend, sendParams);
            }
            // The reply actions are bound here, so replyActions is non-null whenever hintButton or
            // hintStatus is set. updateHintButton and hintMessage rely on that.
            tools.bind(actions, hintButton, hintStatus, voiceStatus);
            replyActions = tools;
            root.addView(tools, new LinearLayout.LayoutParams(-1, -2));
        }

        private void appendEnding(String persona, Runnable back, JSONObject play, JSONObject run) {
            JSONObject binding = play.optJSONObject("binding");
            JSONObject book = binding == null ? null : binding.optJSONObject("book");
            JSONObject node = run.optJSONObject("node");
            String ending = node == null ? "" : node.optString("ending");
            if (!ending.isEmpty()) displayPart(run, json("text", ending), "narrator", false);
            if (book != null) showCompletion(run, book);
            if (embedded != null) embedded.input.setHint("\u6545\u4e8b\u5df2\u7ed3\u675f");
            else if (legacyInput != null) ((View) legacyInput.getParent()).setVisibility(View.GONE);
            Button restart = button(a, p, "\u91cd\u5f00\u6545\u4e8b", false, null);
            restart.setOnClickListener(target -> {
                if (busy) return;
                // Confirming re-renders in redeploy mode, which shows the identity form again for
                // this run.
                confirmAt(
                    "\u91cd\u5f00\u6545\u4e8b",
                    "\u91cd\u65b0\u9009\u62e9\u8eab\u4efd\u540e\u624d\u4f1a\u66ff\u6362\u8fd9\u672c\u4e66\u7684\u5f53\u524d\u7248\u672c\u5b58\u6863\uff1b\u666e\u901a\u804a\u5929\u548c\u5176\u4ed6\u7248\u672c\u4e0d\u53d7\u5f71\u54cd\u3002",
                    "\u786e\u8ba4\u91cd\u5f00",
                    rect(target),
                    () -> renderPlay(persona, back, play, false, true)
                );
            });
            gap(body, restart, 10);
        }

        private void draftChanged() {
            draftVersion += 1;
            updateHintButton();
        }

        private void updateHintButton() {
            if (hintButton == null) return;
            // Label priority is request in flight, then offered suggestion, then default.
            // offeredHint and storySession must be non-null.
            hintButton.setText(pendingHint != null ? "\u6b63\u5728\u751f\u6210\u2026" : offeredHint.isEmpty() ? "AI \u63d0\u793a" : "\u67e5\u770b\u5efa\u8bae");
            boolean available = !closed && !busy && canCompose() && !storySession.isEmpty();
            // The button stays disabled while a request is in flight, even when hints are
            // otherwise available.
            hintButton.setEnabled(pendingHint != null ? false : available);
            replyActions.setAvailable(available);
        }

        private void discardHint() {
            pendingHint = null;
            offeredHint = "";
            hintMessage("");
            updateHintButton();
        }

        private void showSpeaker(String persona, JSONObject run, String speaker) {
            activeSpeaker = speaker;
            // Only a character speaker of an ordinary persona lends its background.
            backgroundPersona = "character".equals(speaker)
                && !persona.startsWith("wb-stage-") && !persona.startsWith("worldbook-")
                    ? persona : "";
            personaPortraits = run.optJSONObject("persona_portraits");
            scenePortraits = speakerArtwork(run, speaker); applyStoryBackground();
        }

        private void hintMessage(String value) {
            if (hintStatus == null) return;
            hintStatus.setText(value);
            replyActions.refreshVisibility();
        }

        private static JSONArray spokenParts(JSONObject turn) {
            JSONArray parts = array(turn, "segments");
            // An old turn with no segments becomes one segment from its reply, with the speaker
            // defaulting to narrator.
            if (parts.length() == 0 && !turn.optString("reply").isEmpty())
                parts = new JSONArray().put(json("speaker", turn.optString("speaker", "narrator"), "text", turn.optString("reply")));
            return parts;
        }

        private void requestHint() {
            EditText currentInput = editor();
            if (currentInput == null || !currentInput.isEnabled() || busy || !canCompose() || pendingHint != null || storyExpired() || storySession.isEmpty()) return;
            // An existing suggestion is shown again rather than fetching a new one.
            if (!offeredHint.isEmpty()) {
                int currentStamp = stamp;
                String suggestion = offeredHint;
                showAlert(alert()
                    .setTitle("AI \u63d0\u793a")
                    .setMessage(suggestion)
                    .setNegativeButton("\u4fdd\u7559\u6211\u7684\u8349\u7a3f", null)
                    .setPositiveButton("\u66ff\u6362\u8f93\u5165\u6846", (dialog, option) -> {
                        // The input is replaced only if the same render, the same editor and an
                        // enabled input are all still current.
                        if (current(currentStamp) && editor() == currentInput && currentInput.isEnabled())
                            fillHint(currentInput, suggestion);
                    })
                    .create());
                return;
            }
            JSONObject run = activePlay.optJSONObject("run");
            // pendingHint is set before start so the button already reads as generating and
            // disabled, and repeated taps return early.
            pendingHint = new HintRequest(run, currentInput);
            hintMessage("\u6b63\u5728\u6839\u636e\u5f53\u524d\u5267\u60c5\u751f\u6210\u4e0b\u4e00\u53e5\u2026");
            updateHintButton();
            pendingHint.start(run);
        }

    }
}
