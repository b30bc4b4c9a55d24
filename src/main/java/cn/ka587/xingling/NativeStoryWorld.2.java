package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * There is at most one pending result per activity. Entries drop out once the activity is
     * collected.
     */
    private static final WeakHashMap<Activity, Result> DOCUMENTS = new WeakHashMap<>();

    /**
     * This keeps the screen's stamp from creation time so a late result can be checked against
     * current(). The weak reference stops a pending result from keeping a dismissed screen alive.
     */
    private static final class Result {
        final WeakReference<Screen> screen;
        final int stamp;
        final BiConsumer<Screen, Uri> receiver;

        Result(Screen screen, BiConsumer<Screen, Uri> receiver) {
            this.screen = new WeakReference<>(screen);
            stamp = screen.stamp;
            this.receiver = receiver;
        }

        void accept(Screen screen, Uri uri) {
            receiver.accept(screen, uri);
        }
    }

    static final class PanelDialog extends Dialog {
        final Screen s;

        PanelDialog(Screen s) {
            super(s.a,
                    s.p.light ? android.R.style.Theme_Material_Light_NoActionBar
                    : android.R.style.Theme_Material_NoActionBar);
            this.s = s;
        }

        @Override
        public void onBackPressed() {
            // A screen-level back handler replaces the default dismiss. When it is null, back
            // closes the dialog.
            if (s.back != null) {
                s.back.run();
            } else {
                super.onBackPressed();
            }
        }
    }

    private static final class Cover {
        boolean requested;
        final ImageView view;
        final String path;

        Cover(ImageView view, String path) {
            this.view = view;
            this.path = path;
        }
    }

    static void buttonSkin(Button button, Palette palette, boolean onGlass) {
        Context context = button.getContext();
        int fill = actionFill(onGlass ? palette.glass : palette.panel);
        int rippleInk = actionRippleInk(fill);
        int ink = actionInk(onGlass ? palette.onGlass : palette.text, fill, rippleInk);
        // The disabled face is the fill pulled 40% toward the background, then 6% toward the
        // ripple ink. It goes back through actionFill so the disabled face keeps the same contrast
        // rule.
        int disabledFill = actionFill(mix(mix(fill, palette.bg, 0.4F), rippleInk, 0.06F));
        int[] textColors = {readable(palette.muted, disabledFill), ink};
        // A ColorStateList takes the first matching row, so the disabled row must come before the
        // empty catch-all.
        int[][] textStates = {{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new ColorStateList(textStates, textColors));
        button.setStateListAnimator(null);
        // This clears any theme tint so it does not recolor the custom faces.
        button.setBackgroundTintList(null);
        StateListDrawable faces = new StateListDrawable();
        faces.addState(new int[]{-android.R.attr.state_enabled}, shape(disabledFill, palette.edge, dp(context, 15)));
        GradientDrawable selectedFace = focusFace(context, fill, ink, 15);
        // This is a separate instance from selectedFace because the 3dp stroke below would
        // otherwise also thicken the selected-only face.
        GradientDrawable focusedSelectedFace = focusFace(context, fill, ink, 15);
        focusedSelectedFace.setStroke(dp(context, 3), ink);
        // StateListDrawable also takes the first match. Focused plus selected must come before
        // focused alone and selected alone, and the empty state must stay last.
        faces.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected}, focusedSelectedFace);
        faces.addState(new int[]{android.R.attr.state_focused}, focusFace(context, fill, ink, 15));
        faces.addState(new int[]{android.R.attr.state_selected}, selectedFace);
        faces.addState(new int[0], shape(fill, palette.edge, dp(context, 15)));
        int[][] rippleStates = {{-android.R.attr.state_enabled}, new int[0]};
        // A disabled button gets a transparent ripple and therefore no press feedback. Enabled
        // buttons get the ripple ink at alpha 24.
        int[] rippleColors = {0, withAlpha(rippleInk, 24)};
        ColorStateList rippleList = new ColorStateList(rippleStates, rippleColors);
        // Only the mask's shape matters. It clips the ripple to the same 15dp corners as the
        // faces.
        GradientDrawable mask = shape(-1, 0, dp(context, 15));
        button.setBackground(new RippleDrawable(rippleList, faces, mask));
    }

    private static GradientDrawable focusFace(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = shape(fill, 0, dp(context, radius));
        drawable.setStroke(dp(context, 2), stroke);
        return drawable;
    }

    // Black ink on light fills, white ink on dark ones.
    private static int actionRippleInk(int color) {
        // Under actionContrast's +0.05 ratio, contrast against black and against white are about
        // equal at this luma: 0.2292/0.05 and 1.05/0.2292 both come to about 4.58. Above it, black
        // always wins.
        return luma(color) >= 0.1792 ? -16777216 : -1;
    }

    private static double actionContrast(int first, int second) {
        double firstLuma = luma(first) + 0.05;
        double secondLuma = luma(second) + 0.05;
        // The ratio is symmetric and never below 1. For example, white against black is 1.05/0.05
        // = 21.
        return Math.max(firstLuma, secondLuma) / Math.min(firstLuma, secondLuma);
    }

    // Blends the fill away from its ink until the ink keeps a 4.5:1 contrast against the pressed face.
    private static int actionFill(int color) {
        int ink = actionRippleInk(color);
        int target = -16777216;
        if (ink == -16777216) {
            target = -1;
        }
        // There are 21 tries in 5% steps. Step 0 returns the color unchanged when it already
        // passes, and step 20 is the pure target.
        for (int step = 0; step <= 20; step++) {
            int blended = mix(color, target, step / 20.0F);
            // The pressed face is the fill blended 0.1882353 toward the ink. actionInk uses the
            // same blend, so change both together or the two contrast checks will disagree.
            if (actionContrast(ink, mix(blended, ink, 0.1882353F)) >= 4.5) {
                return blended;
            }
        }
        return target;
    }

    // Blends the text color toward the ink until it reads on both the plain and the pressed fill.
    private static int actionInk(int color, int fill, int ink) {
        int pressed = mix(fill, ink, 0.1882353F);
        for (int step = 0; step <= 20; step++) {
            int blended = mix(color, ink, step / 20.0F);
            if (actionContrast(blended, fill) >= 4.5 && actionContrast(blended, pressed) >= 4.5) {
                return blended;
            }
        }
        return ink;
    }

    static final class Screen {

        private static final class VoiceLine {
            final String persona;
            final String run;
            final int revision;
            final String command;
            final String speaker;

            VoiceLine(String persona, JSONObject runData, JSONObject event, String speaker) {
                this.persona = persona;
                run = runData.optString("id");
                // The event's revision wins, and the run's revision is used only when the event
                // has none.
                revision = event.optInt("revision", runData.optInt("revision"));
                command = event.optString("command_id");
                this.speaker = speaker;
            }
        }
        LinearLayout actions;
        JSONObject activePlay;
        TurnRecovery activeTurn;
        Runnable afterSelection;
        Runnable back;
        boolean backgroundLoading;
        int backgroundRequest;
        LinearLayout bar;
        LinearLayout body;
        private boolean bookVoiceLoading;
        boolean busy;
        private AlertDialog castDialog;
        Runnable catalogSaveReturn;
        String catalogSession;
        boolean closed;
        int draftVersion;
        Button hintButton;
        TextView hintStatus;
        HomeWorldbookShelf.Creation homeShelfCreation;
        EditText legacyInput;
        Button legacySend;
        JSONObject libraryData;
        int libraryOffset;
        ChatHost managementHost;
        TextView notice;
        boolean offerEntryPrompt;
        String onlyPersona;
        private Runnable openingVoice;
        HintRequest pendingHint;
        JSONObject personaPortraits;
        JSONObject playback;
        long portraitVisibleAt;
        LinearLayout receiptActions;
        private WorldbookReplyActions replyActions;
        Runnable returnFromPlay;
        boolean returning;
        boolean roleResumeOnly;
        LinearLayout root;
        private MediaPlayer roundAudio;
        JSONObject scenePortraits;
        ScrollView scroll;
        AlertDialog settingsDialog;
        private boolean settingsLoading;
        int stamp;
        ImageView storyBackground;
        long storyDeadline;
        private AlertDialog storyPicker;
        Runnable storyTimeout;
        LinearLayout timelineMessages;
        TextView typing;
        private boolean voiceInFlight;
        private AlertDialog voicePicker;
        private TextView voiceStatus;
        private Runnable voiceTimeout;
        private int voiceToken;
        final Palette p = new Palette();
        final LinkedHashSet<String> tags = new LinkedHashSet<>();
        final ArrayList<Cover> covers = new ArrayList<>();
        final ArrayList<GlowCard> featuredCards = new ArrayList<>(1);
        String query = "";
        String source = "all";
        String genre = "";
        String genreName = "";
        String talkKey = "";
        String talkId = "";
        int page = 1;
        String settingsPerson = "";
        String activeSpeaker = "";
        String offeredHint = "";
        final LinkedHashMap<String, DialogueAvatar> storyAvatars = new LinkedHashMap<>();
        final WeakHashMap castChips = new WeakHashMap<>();
        final WeakHashMap bubbleSpeakers = new WeakHashMap<>();
        String libraryDataKey = "";
        String backgroundPersona = "";
        String visibleArt = "";
        String requestedArt = "";
        String storySession = "";
        String storyPersona = "";
        String standalonePersona = "";
        String historyRun = "";
        int storyBindingRevision = -1;
        private final ArrayDeque<VoiceLine> voiceQueue = new ArrayDeque<>();
        private final LinkedHashSet<String> voiced = new LinkedHashSet<>();
        private String voiceAccount = "";
        private String voiceFailure = "";
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        final SharedPreferences prefs;
        boolean grid;
        final FrameLayout window;
        final PanelDialog dialog;

        private boolean showCatalogWithoutRoleSave(JSONObject result) {
            // When only a role save can be resumed and the result has no run, the screen drops the
            // role state and shows the library. True tells the caller to stop.
            if (roleResumeOnly && result.optJSONObject("run") == null) {
                roleResumeOnly = false;
                standalonePersona = "";
                historyRun = "";
                releaseStoryPresence();
                library();
                return true;
            }
            return false;
        }

        private void addReadOnlyNotice(LinearLayout layout, JSONObject run) {
            // Read-only history hides the embedded input and send button. The notice text depends
            // on whether a run exists.
            if (embedded != null) {
                embedded.input.setVisibility(8);
                embedded.send.setVisibility(8);
            }
            copy(layout,
                    run == null
                    ? "\u6b64\u65e7\u7248\u4f1a\u8bdd\u4e0d\u53ef\u5f00\u5c40\u3002\u8bf7\u4ece\u4e2a\u4eba\u4e16\u754c\u4e66\u8fdb\u5165\u3002"
                    : "\u8fd9\u662f\u65e7\u7248\u5b58\u6863\uff0c\u4ec5\u53ef\u67e5\u770b\u3002\u8bf7\u4ece\u4e2a\u4eba\u4e16\u754c\u4e66\u7ee7\u7eed\u5267\u60c5\u3002",
                    15);
            gap(body, layout, 8);
        }

        private void finishReadOnlyHistory(JSONObject run, boolean showEnding, boolean scrollToTail) {
            // Callers passing showEnding must supply a non-null run. The ending is shown as
            // narrator text only when the node has a non-empty one.
            if (showEnding) {
                JSONObject node = run.optJSONObject("node");
                String ending;
                if (node == null) {
                    ending = "";
                } else {
                    ending = node.optString("ending");
                }
                if (!ending.isEmpty()) {
                    displayPart(run, NativeStoryWorld.json("text", ending), "narrator", false);
                }
            }
            if (scrollToTail) {
                scrollToStoryTail();
            }
        }

        Screen(Activity a, NativeApiClient api, ChatHost embedded) {
            this.a = a;
            this.api = api;
            this.embedded = embedded;
            prefs = this.a.getSharedPreferences("native_story_world_ui", 0);
            grid = prefs.getBoolean("grid", false);
            // Voice playback follows the visibility of the screen's window.
            this.window = new FrameLayout(this.a) {
                @Override
                protected void onWindowVisibilityChanged(int visibility) {
                    super.onWindowVisibilityChanged(visibility);
                    if (visibility != 0) {
                        stopRoundVoice();
                    } else {
                        // This is posted rather than called directly so playback resumes after the
                        // visibility change has finished.
                        post(() -> playNextVoice());
                    }
                }
            };
            // An embedded screen stays transparent and builds no dialog. The host provides the
            // surface.
            this.window.setBackgroundColor(embedded == null ? p.bg : 0);
            if (embedded != null) {
                dialog = null;
                return;
            }
            dialog = new PanelDialog(this);
            dialog.requestWindowFeature(1);
            dialog.setContentView(this.window);
            // In dialog mode all teardown happens here. close() only dismisses, so dismissal by
            // back or by the system takes the same path.
            dialog.setOnDismissListener(dialogInterface -> {
                closed = true;
                dismissStoryPicker();
                closeSettings();
                clearRound();
                releaseStoryPresence();
                covers.clear();
                featuredCards.clear();
                storyAvatars.clear();
                Result result = NativeStoryWorld.DOCUMENTS.get(this.a);
                // This removes the entry only if it still belongs to this screen. A newer screen
                // on the same activity may have replaced it.
                if (result != null && result.screen.get() == this) {
                    NativeStoryWorld.DOCUMENTS.remove(this.a);
                }
            });
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(p.bg));
                dialogWindow.setLayout(-1, -1);
                dialogWindow.setSoftInputMode(19);
                dialogWindow.addFlags(Integer.MIN_VALUE);
                dialogWindow.setStatusBarColor(p.bg);
                dialogWindow.setNavigationBarColor(p.bg);
                boolean lightBars = NativeStoryWorld.luma(p.bg) > 0.42;
                dialogWindow.setDecorFitsSystemWindows(false);
                WindowInsetsController insetsController = dialogWindow.getInsetsController();
                if (insetsController != null) {
                    insetsController.setSystemBarsAppearance(lightBars ? 24 : 0, 24);
                }
                // Keeps content clear of the system bars, the cutout and the keyboard.
                this.window.setOnApplyWindowInsetsListener((view, insets) -> {
                    // Bar insets are taken ignoring visibility, so padding stays the same while
                    // the bars are hidden.
                    Insets bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    // The keyboard inset replaces the bar inset when it is taller, so input stays
                    // above the keyboard.
                    int bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
                    view.setPadding(bars.left, bars.top, bars.right, bottom);
                    return insets;
                });
                // This asks for insets once after attachment so the listener runs even if no inset
                // change ever arrives.
                this.window.post(this.window::requestApplyInsets);
            }
        }

        private void stopStoryTimers() {
            if (storyTimeout != null) {
                NativeStoryWorld.UI.removeCallbacks(storyTimeout);
            }
            storyTimeout = null;
        }

        private boolean storyExpired() {
            if (storyDeadline != 0L && SystemClock.elapsedRealtime() >= storyDeadline) {
                close();
                return true;
            }
            return false;
        }

        /**
         * A deadline of 0 means no deadline, so nothing is armed.
         */
        private void armStoryTimeout(boolean first) {
            if (storyDeadline == 0L) {
                return;
            }
            if (storyTimeout != null) {
                NativeStoryWorld.UI.removeCallbacks(storyTimeout);
            }
            // When the callback fires with the deadline still ahead, it re-arms for the remainder
            // instead of closing.
            storyTimeout = () -> {
                if (!closed && !storyExpired()) {
                    armStoryTimeout(false);
                }
            };
            // The delay is at least 1ms, so a deadline already passed still fires on the next
            // loop.
            NativeStoryWorld.UI.postDelayed(storyTimeout, Math.max(1L, storyDeadline - SystemClock.elapsedRealtime()));
        }

        private void releaseStoryPresence() {
            // The fields are copied and cleared before the request, so a second call while the
            // exit is in flight sends nothing. Exit is posted only when there was a session, and
            // its response is ignored.
            String storySession = this.storySession;
            String storyPersona = this.storyPersona;
            this.storySession = "";
            this.storyPersona = "";
            storyDeadline = 0L;
            // -1 is the unbound value that this reset restores.
            storyBindingRevision = -1;
            stopStoryTimers();
            if (!storySession.isEmpty()) {
                api.post(personPath(storyPersona) + "/presence",
                        NativeStoryWorld.json("action", "exit", "session_id", storySession), response -> {});
            }
        }

        private boolean updatePresence(JSONObject result) {
            JSONObject presence = result.optJSONObject("presence");
            // Without a presence block, the existing deadline is kept and only checked.
            if (presence == null) {
                return !storyExpired();
            }
            int remainingSeconds = presence.optInt("remaining_seconds");
            // Zero or negative remaining time closes the screen at once, and false is returned.
            if (remainingSeconds <= 0) {
                close();
                return false;
            }
            // remaining_seconds is capped at one hour. For example, 7200 gives a deadline
            // 3600000ms from now.
            storyDeadline = SystemClock.elapsedRealtime() + Math.min(remainingSeconds, 3600) * 1000L;
            armStoryTimeout(true);
            return true;
        }

        Screen(Activity activity, NativeApiClient client) {
            this(activity, client, null);
        }

        void close() {
            // A repeated close does nothing.
            if (closed) {
                return;
            }
            // In dialog mode the dismiss listener sets closed and does the teardown. The embedded
            // path below must repeat those steps itself and then hand the host back.
            if (embedded == null) {
                dialog.dismiss();
                return;
            }
            closed = true;
            dismissStoryPicker();
            closeSettings();
            clearRound();
            hideKeys(window);
            releaseStoryPresence();
            covers.clear();
            featuredCards.clear();
            storyAvatars.clear();
            embedded.restore(this);
        }

        /**
         * A response is applied only if its stamp still matches and neither the screen nor the
         * activity is closing.
         */
        boolean current(int requestStamp) {
            return !closed && !a.isFinishing() && !a.isDestroyed() && requestStamp == stamp;
        }

        void fresh(String title, Runnable runnable) {
            fresh(title, runnable, false);
        }

        void error(String message) {
            notice.setText(message);
            // An empty message hides the notice instead of showing a blank row.
            notice.setVisibility(message.isEmpty() ? 8 : 0);
        }

        void loading(LinearLayout layout, String message) {
            loading(layout, message, WorldbookWorkspaceUi.LoadShape.ROWS);
        }

        void loading(LinearLayout layout, String message, WorldbookWorkspaceUi.LoadShape shape) {
            TextView view = NativeStoryWorld.text(a, message, 14, NativeStoryWorld.readable(p.muted, p.bg), false);
            NativeStoryWorld.padding(view, a, 3, 4, 3, 10);
            // As a live region, the loading message is announced by screen readers when it
            // appears.
            view.setAccessibilityLiveRegion(1);
            layout.addView(view);
            WorldbookWorkspaceUi.pageSkeleton(this, layout, shape);
        }
    }
}
