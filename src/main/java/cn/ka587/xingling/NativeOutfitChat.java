/*
 * Overlays a persona's outfit artwork and clips behind a chat screen by inserting a layer with a
 * poster image, a video stage and a tinted scrim into the screen's root FrameLayout. read fetches
 * the appearance config and apply turns it into a poster, or into an entrance clip, then a looping
 * idle clip, and keyword or emotion clips played after a confirmed chat turn. The plan counter is
 * the shared token: suspendVideo bumps it, and every download or playback callback checks it
 * through current before touching state. A static weak map lets refresh and preference reach the
 * attached instance. A per-account, per-persona device preference records whether the role
 * background is turned off.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOutfitChat {
  /**
   * Phases of the video state machine; turn only starts a keyword or emotion clip while the phase
   * is IDLE, and TRIGGER marks such a clip being fetched.
   */
  private static final int STATIC = 0, ENTERING = 1, GET_IDLE = 2, IDLE = 3, TRIGGER = 4;
  /**
   * Keys and values are both weak, so an entry keeps neither the client nor the instance alive;
   * enter adds the entry and detach removes it only while it still points at this instance.
   */
  private static final WeakHashMap<NativeApiClient, WeakReference<NativeOutfitChat>> CURRENT =
    new WeakHashMap<>();
  private final NativeChatView.Screen screen;
  private final NativeApiClient api;
  private final FrameLayout root, layer, stage;
  private final Context context;
  private final NativeBackgroundVideoView legacyVideo;
  private final NativeOutfitPlayer player;
  private final ImageView poster;
  private final View originalShade;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Insertion order lets turn evict the oldest request id once more than 96 are held.
   */
  private final LinkedHashSet<String> reported = new LinkedHashSet<>();
  /**
   * Re-applies the cached config when the animator duration setting changes; the fingerprint
   * includes the animators-enabled flag, so only a real change causes work.
   */
  private final ContentObserver motion = new ContentObserver(ui) {
    @Override
    public void onChange(boolean self) {
      if (alive()) {
        apply(config);
      }
    }
  };
  private final String persona, route, account;
  private JSONObject config, active;
  private File idleFile;
  private Bitmap fallbackPoster;
  /**
   * fingerprint is the key of the last config that was acted on while visible; null forces the
   * next apply to run in full.
   */
  private String fallbackPath = "", fingerprint;
  private boolean attached, closed, observing, reduced, entranceSettled, idleRequested;
  private boolean idleComplete, awaitingIdle;
  private boolean specificPosterReady;
  private boolean roleDisabled;
  private int phase = STATIC, savedShade;
  /**
   * readGeneration drops older appearance responses, turns numbers each reported turn so only the
   * newest can play, and pendingTrigger holds the turn whose clip is being fetched, 0 when none.
   */
  private long outfit, plan, readGeneration, turns, pendingTrigger;

  private NativeOutfitChat(NativeChatView.Screen screen, String account) {
    this.screen = screen;
    api = screen.api;
    root = (FrameLayout) screen.root;
    context = root.getContext();
    persona = screen.personaId;
    route = NativeAuthorOutfitUse.path(persona);
    this.account = account;
    legacyVideo = screen.chatBackgroundVideo;
    roleDisabled = disabledOnDevice(context, account, persona);
    // With at least four children, the child at index 2 is treated as the shade that show hides
    // and later restores; the layer is inserted at index 2, in front of it.
    originalShade = root.getChildCount() >= 4 ? root.getChildAt(2) : null;
    layer =
      new FrameLayout(context) {
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
          super.onWindowVisibilityChanged(visibility);
          reconcileVisibility(visibility);
        }

        @Override
        protected void onVisibilityChanged(View view, int visibility) {
          super.onVisibilityChanged(view, visibility);
          // Changes to the layer's own visibility come from show, so they are ignored; reacting to
          // them would suspend the video that was just started.
          if (view != this) {
            reconcileVisibility(visibility);
          }
        }

        private void reconcileVisibility(int visibility) {
          if (!attached || closed) {
            return;
          }
          if (visibility != VISIBLE) {
            suspendVideo();
          } else {
            // Posted so window and ancestor visibility have settled; visibility is checked again
            // inside, and apply with a null config does nothing.
            root.post(
              () -> {
                if (alive() && visible()) {
                  apply(config);
                }
              });
          }
        }
      };
    layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    layer.setVisibility(View.GONE);
    stage = new FrameLayout(context);
    layer.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    poster = new ImageView(context);
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    stage.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    player = new NativeOutfitPlayer(stage);
    View scrim = new View(context);
    NativeTheme.Palette palette = NativeTheme.current(context);
    // Alpha 0xC8 on light palettes and 0xAD on dark ones, combined with the palette's RGB; a light
    // background of 0xFFFFFF gives 0xC8FFFFFF.
    int scrimAlpha = palette.light ? 0xC8 : 0xAD;
    scrim.setBackgroundColor((scrimAlpha << 24) | (palette.background & 0xffffff));
    layer.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(layer, Math.min(2, root.getChildCount()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addOnAttachStateChangeListener(
      new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
          enter();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
          detach();
        }
      });
    // The attach listener only fires on later attachments, so an already attached root needs enter
    // to be posted; enter's attached check makes a second call harmless.
    if (root.isAttachedToWindow()) {
      root.post(this::enter);
    }
  }

  /**
   * Creates at most one instance per screen, and only when the root is a FrameLayout, the persona
   * id is valid and a live account exists.
   */
  static void bind(NativeChatView.Screen screen) {
    if (!(screen.root instanceof FrameLayout)
      || !validPersona(screen.personaId)
      || screen.outfitChat != null
      || screen.api == null) {
      return;
    }
    String account = NativeChatHistoryCache.liveSubject(screen.api.personaImportSession());
    if (account == null || account.isEmpty()) {
      return;
    }
    screen.outfitChat = new NativeOutfitChat(screen, account);
    // When the device preference already turns the role background off, re-applying the chat
    // background lets useTheme take over immediately.
    if (screen.outfitChat.roleDisabled) {
      screen.applyChatBackground();
    }
  }

  static boolean validPersona(String value) {
    // Persona ids are 1 to 180 letters, digits, underscores or hyphens; they become part of the
    // request route and the preference key.
    return value != null && value.matches("[A-Za-z0-9_-]{1,180}");
  }

  /**
   * Fails once the session's live subject differs from the account captured at bind time, which
   * stops every alive and current check.
   */
  private boolean same() {
    return account.equals(NativeChatHistoryCache.liveSubject(api.personaImportSession()));
  }

  private boolean alive() {
    return !closed && attached && !screen.destroyed && same();
  }

  private boolean current(long value) {
    return alive() && value == plan;
  }

  private boolean visible() {
    return root.getWindowVisibility() == View.VISIBLE && root.isShown();
  }

  /**
   * Video runs only when visible, animators are enabled and the active outfit has a positive id
   * and form "dynamic".
   */
  private boolean animated() {
    return visible() && !reduced && outfit > 0 && active != null
      && "dynamic".equals(active.optString("form"));
  }

  /**
   * Runs once per attachment; a cached config is re-applied right away, then read fetches a fresh
   * one.
   */
  private void enter() {
    if (closed || attached) {
      return;
    }
    attached = true;
    CURRENT.put(api, new WeakReference<>(this));
    try {
      context
        .getContentResolver()
        .registerContentObserver(
          Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, motion);
      observing = true;
    } catch (RuntimeException ignored) {
    }
    if (config != null) {
      root.post(
        () -> {
          if (alive() && visible()) {
            apply(config);
          }
        });
    }
    read();
  }

  /**
   * Does not set closed, so a later attach enters again.
   */
  private void detach() {
    attached = false;
    suspendVideo();
    if (observing) {
      context.getContentResolver().unregisterContentObserver(motion);
      observing = false;
    }
    WeakReference<NativeOutfitChat> current = CURRENT.get(api);
    if (current != null && current.get() == this) {
      CURRENT.remove(api);
    }
  }

  /**
   * The screen reference is cleared first and closed is set before detach, so enter cannot run
   * again, and show(false) restores the original shade.
   */
  static void close(NativeChatView.Screen screen) {
    if (screen.outfitChat == null) {
      return;
    }
    NativeOutfitChat value = screen.outfitChat;
    screen.outfitChat = null;
    value.closed = true;
    value.detach();
    value.show(false);
  }

  private static boolean disabledOnDevice(Context context, String account, String persona) {
    return context
      .getSharedPreferences("role-background-choices", Context.MODE_PRIVATE)
      .getBoolean(account + ":" + persona, false);
  }

  /**
   * The stored flag is the inverse of enabled; disabling also clears the current outfit at once,
   * while enabling only re-reads.
   */
  static void preference(Context context, NativeApiClient api, String persona, boolean enabled) {
    String account = NativeChatHistoryCache.liveSubject(api.personaImportSession());
    if (account != null && !account.isEmpty()) {
      context
        .getSharedPreferences("role-background-choices", Context.MODE_PRIVATE)
        .edit()
        .putBoolean(account + ":" + persona, !enabled)
        .apply();
    }
    refresh(api, persona, !enabled);
  }

  /**
   * Returns true only when it drew the background itself because the role background is off:
   * legacy video stops, the shade is hidden, and a DIY background is tried before the stored chat
   * bitmap and theme colour, where an override of 0 means the palette background.
   */
  static boolean useTheme(NativeChatView.Screen screen) {
    NativeOutfitChat value = screen.outfitChat;
    if (value == null || !value.roleDisabled || !value.same()) {
      return false;
    }
    ImageView image = screen.chatBackground;
    value.legacyVideo.stopPlayback();
    image.setVisibility(View.VISIBLE);
    if (value.originalShade != null) {
      value.originalShade.setVisibility(View.GONE);
    }
    if (!NativeDiyChatStyle.applyBackground(value.context, image)) {
      image.setImageBitmap(
        NativeChatBackground.isEnabled(value.context)
          ? NativeChatBackground.load(value.context)
          : null);
      int override = NativeTheme.backgroundOverride(value.context);
      image.setBackgroundColor(
        override == 0 ? NativeTheme.current(value.context).background : override);
    }
    return true;
  }

  /**
   * The legacy background is skipped while the outfit layer shows or the role background is off.
   */
  static boolean ignoreLegacy(NativeChatView.Screen screen) {
    NativeOutfitChat value = screen.outfitChat;
    return value != null && (value.layer.getVisibility() == View.VISIBLE || value.roleDisabled);
  }

  /**
   * Acts only on the attached instance for the same persona that is still alive.
   */
  static void refresh(NativeApiClient api, String persona, boolean clearExisting) {
    WeakReference<NativeOutfitChat> reference = CURRENT.get(api);
    NativeOutfitChat value = reference == null ? null : reference.get();
    if (value != null && value.persona.equals(persona) && value.alive()) {
      if (clearExisting) {
        value.clearOutfitForTheme();
      }
      value.read();
    }
  }

  private void read() {
    if (!alive()) {
      return;
    }
    // Only the response whose generation is still the latest is applied; clearOutfitForTheme also
    // bumps it, dropping any read in flight.
    long generation = ++readGeneration;
    api.get(route + "/appearance?mode=chat", response -> {
      if (alive() && readGeneration == generation && NativeAuthorStudio.ok(response)) {
        apply(response.data);
      }
    });
  }

  private void show(boolean show) {
    if (show) {
      // The shade's visibility is saved only on the hidden-to-shown transition, so repeated
      // show(true) calls do not overwrite it with GONE.
      if (layer.getVisibility() != View.VISIBLE && originalShade != null) {
        savedShade = originalShade.getVisibility();
      }
      if (originalShade != null) {
        originalShade.setVisibility(View.GONE);
      }
      legacyVideo.stopPlayback();
      layer.setVisibility(View.VISIBLE);
    } else if (layer.getVisibility() == View.VISIBLE) {
      layer.setVisibility(View.GONE);
      if (originalShade != null) {
        originalShade.setVisibility(savedShade);
      }
    }
  }

  // Bumping the plan invalidates every pending load and playback callback.
  private void suspendVideo() {
    // Clearing the fingerprint makes the next apply run in full even with an identical config.
    fingerprint = null;
    plan++;
    phase = STATIC;
    // Resetting the idle flags makes the next plan fetch its idle clip again.
    idleComplete = idleRequested = awaitingIdle = false;
    pendingTrigger = 0;
    idleFile = null;
    player.clear();
  }

  private void apply(JSONObject value) {
    // A config whose chat selection is 0 or less drops the outfit and falls back to the theme.
    if (value != null && NativeCareAppearance.chatSelection(value) <= 0) {
      clearOutfitForTheme();
      return;
    }
    if (value == null) {
      return;
    }
    JSONObject preference = value.optJSONObject("preference");
    if (preference == null) {
      return;
    }
    JSONObject activeValue = value.optJSONObject("active");
    boolean enabled = preference.optBoolean("enabled", true);
    boolean motionReduced = !ValueAnimator.areAnimatorsEnabled();
    // The key joins enabled, reduced motion, default poster and active outfit, such as
    // "true:false:<poster>:<outfit json>"; an identical key returns early.
    String next =
      enabled + ":" + motionReduced + ":" + value.optString("default_poster") + ":"
        + (activeValue == null ? "" : activeValue.toString());
    if (next.equals(fingerprint)) {
      return;
    }
    config = value;
    boolean previouslyDisabled = roleDisabled;
    // roleDisabled equal to enabled means the device preference disagrees with the server, so both
    // the field and the stored flag follow the server.
    if (roleDisabled == enabled) {
      roleDisabled = !enabled;
      context
        .getSharedPreferences("role-background-choices", Context.MODE_PRIVATE)
        .edit()
        .putBoolean(account + ":" + persona, !enabled)
        .apply();
    }
    active = enabled ? activeValue : null;
    long previousOutfit = outfit;
    outfit = active == null ? 0 : active.optLong("id");
    // The entrance replays only when a new positive outfit id appears.
    if (outfit > 0 && outfit != previousOutfit) {
      entranceSettled = false;
    }
    reduced = motionReduced;
    suspendVideo();
    // While hidden, state is updated and video stopped but the fingerprint stays null, so the
    // apply after becoming visible does the full work.
    if (!visible()) {
      return;
    }
    fingerprint = next;
    if (!enabled) {
      entranceSettled = true;
      show(false);
      poster.setImageDrawable(null);
      screen.applyChatBackground();
      return;
    }
    long token = plan;
    specificPosterReady = false;
    String fallback = value.optString("default_poster");
    // Only a default poster under this persona's default-poster path is accepted; anything else
    // becomes empty.
    fallback = fallback.startsWith(route + "/default-poster?v=") ? fallback : "";
    if (!fallback.equals(fallbackPath)) {
      fallbackPath = fallback;
      fallbackPoster = null;
    }
    // Whether the layer was showing before this apply, meaning the chat background must be redrawn
    // when it is hidden now.
    boolean cached = layer.getVisibility() == View.VISIBLE;
    if (fallbackPoster != null) {
      setPoster(fallbackPoster);
    } else {
      poster.setImageDrawable(null);
      show(false);
      if (cached || previouslyDisabled) {
        screen.applyChatBackground();
      }
    }
    if (!fallback.isEmpty() && fallbackPoster == null) {
      // The fallback poster is shown only if no outfit-specific poster has arrived for this plan.
      api.loadBitmap(fallback, decoded -> {
        if (current(token) && decoded != null) {
          fallbackPoster = decoded;
          if (!specificPosterReady) {
            setPoster(decoded);
          }
        }
      });
    }
    if (active == null) {
      entranceSettled = true;
      return;
    }
    JSONObject idle = findKind("idle");
    // With a background entry, its poster is used when animated or when it has no content,
    // otherwise its content; without one, the idle clip's poster is used only when not animated.
    JSONObject located = active == null ? null : active.optJSONObject("background");
    String backgroundPoster = "";
    if (located != null) {
      String locatedVideo = located.optString("content");
      backgroundPoster = animated() || locatedVideo.isEmpty()
        ? located.optString("poster")
        : locatedVideo;
    } else if (idle != null && !animated()) {
      backgroundPoster = idle.optString("poster");
    }
    if (!backgroundPoster.isEmpty()) {
      api.loadBitmap(backgroundPoster, decoded -> {
        if (current(token) && decoded != null) {
          specificPosterReady = true;
          setPoster(decoded);
        }
      });
    }
    // Static outfits end here; with no fallback poster the layer stays hidden until the specific
    // poster, if any, loads and shows it.
    if (!animated()) {
      entranceSettled = true;
      if (fallbackPoster == null) {
        poster.setImageDrawable(null);
        show(false);
      }
      return;
    }
    JSONObject entrance = findKind("entrance");
    // A settled or missing entrance goes straight to the idle clip.
    if (entranceSettled || entrance == null || entrance.optString("content").isEmpty()) {
      entranceSettled = true;
      standby(token);
      return;
    }
    phase = ENTERING;
    // After the entrance clip, both of the last two callbacks lead to standby, which moves to the
    // idle clip.
    fetch(entrance, token, file -> {
      if (!current(token) || phase != ENTERING || !animated()) {
        return;
      }
      entranceSettled = true;
      if (file == null) {
        standby(token);
        return;
      }
      show(true);
      player.play(file, false, () -> {}, () -> standby(token), () -> standby(token));
    });
    // The idle clip downloads while the entrance is still being fetched or played.
    prepareIdle(token);
  }

  private void setPoster(Bitmap value) {
    poster.setImageBitmap(value);
    show(true);
  }

  /**
   * Returns the first clip of the given kind in the active outfit, or null.
   */
  private JSONObject findKind(String kind) {
    JSONArray value = active == null ? null : active.optJSONArray("clips");
    for (int index = 0; value != null && index < value.length(); index++) {
      JSONObject clip = value.optJSONObject(index);
      if (clip != null && kind.equals(clip.optString("kind"))) {
        return clip;
      }
    }
    return null;
  }

  /**
   * Matches only keyword or emotion clips, so a media id from the server cannot start an entrance
   * or idle clip.
   */
  private JSONObject findMedia(long id) {
    JSONArray value = active == null ? null : active.optJSONArray("clips");
    for (int index = 0; value != null && index < value.length(); index++) {
      JSONObject clip = value.optJSONObject(index);
      if (clip != null && id == clip.optLong("id")
        && ("keyword".equals(clip.optString("kind")) || "emotion".equals(clip.optString("kind")))) {
        return clip;
      }
    }
    return null;
  }

  /**
   * Content outside this persona's media path yields null at once; a downloaded result arriving
   * for a stale plan is dropped without calling back.
   */
  private void fetch(JSONObject clip, long token, NativeApiClient.FileCallback callback) {
    String content = clip == null ? "" : clip.optString("content");
    if (!content.startsWith(route + "/media/")) {
      callback.onResult(null);
      return;
    }
    api.downloadCached(content, "role-animations-" + account, ".mp4", file -> {
      if (current(token)) {
        callback.onResult(file);
      }
    });
  }

  /**
   * Requested once per plan; idleComplete becomes true even when the file is null, which showIdle
   * turns into the static fallback.
   */
  private void prepareIdle(long token) {
    if (idleRequested) {
      return;
    }
    idleRequested = true;
    fetch(findKind("idle"), token, file -> {
      if (!current(token)) {
        return;
      }
      idleFile = file;
      idleComplete = true;
      if (awaitingIdle) {
        showIdle(token);
      }
    });
  }

  /**
   * Waits for the idle clip, showing it right away when its download has already finished.
   */
  private void standby(long token) {
    if (!current(token) || !animated()) {
      return;
    }
    phase = GET_IDLE;
    awaitingIdle = true;
    if (idleComplete) {
      showIdle(token);
    } else {
      prepareIdle(token);
    }
  }

  private void showIdle(long token) {
    awaitingIdle = false;
    if (!current(token) || !animated()) {
      return;
    }
    if (idleFile == null) {
      staticFallback(token);
      return;
    }
    // Keeps an idle loop already playing this file instead of restarting it.
    if (player.looping(idleFile)) {
      phase = IDLE;
      return;
    }
    show(true);
    player.play(idleFile, true, () -> {
      if (current(token)) {
        phase = IDLE;
      }
    }, () -> {}, () -> staticFallback(token));
  }

  static void confirmed(NativeChatView.Screen screen, String requestId) {
    if (screen.outfitChat != null) {
      screen.outfitChat.turn(requestId);
    }
  }

  /**
   * Only the first id in the set's iteration order is reported.
   */
  static void confirmedBurst(NativeChatView.Screen screen, Set<String> requestIds) {
    if (requestIds == null || requestIds.isEmpty()) {
      return;
    }
    confirmed(screen, requestIds.iterator().next());
  }

  /**
   * Stops video but keeps an outfit-specific poster already shown; otherwise the fallback poster
   * or a hidden layer.
   */
  private void staticFallback(long token) {
    if (!current(token)) {
      return;
    }
    phase = STATIC;
    player.clear();
    if (specificPosterReady) {
      return;
    }
    if (fallbackPoster != null) {
      setPoster(fallbackPoster);
    } else {
      poster.setImageDrawable(null);
      show(false);
    }
  }

  private void turn(String requestId) {
    // Request ids must be 36 hex digits or hyphens, and a repeated id is ignored.
    if (!alive() || requestId == null || !requestId.matches("[a-fA-F0-9-]{36}")
      || !reported.add(requestId)) {
      return;
    }
    if (reported.size() > 96) {
      reported.remove(reported.iterator().next());
    }
    long token = plan;
    long number = ++turns;
    JSONObject body = NativeAuthorStudio.fields("request_id", requestId);
    api.post(route + "/animation-turn", body, response -> {
      // The response is used only if this plan and turn are still the newest, the idle loop is
      // running and the outfit id matches.
      if (!NativeAuthorStudio.ok(response) || !current(token) || number != turns
        || !animated() || phase != IDLE
        || response.data.optLong("outfit_id") != outfit) {
        return;
      }
      JSONObject keyword = findMedia(response.data.optLong("media_id"));
      if (keyword == null) {
        return;
      }
      phase = TRIGGER;
      // After 7500 ms without the clip arriving, the phase returns to IDLE so later turns are not
      // blocked.
      ui.postDelayed(() -> {
        if (current(token) && phase == TRIGGER && pendingTrigger == number) {
          pendingTrigger = 0;
          phase = IDLE;
        }
      }, 7500);
      pendingTrigger = number;
      fetch(keyword, token, file -> {
        if (!current(token) || phase != TRIGGER || pendingTrigger != number) {
          return;
        }
        pendingTrigger = 0;
        // A newer turn or a failed download drops this clip and keeps the idle loop.
        if (file == null || number != turns) {
          phase = IDLE;
          return;
        }
        // On the error callback the downloaded file is deleted before returning to the idle clip.
        player.play(file, false, () -> {}, () -> standby(token), () -> {
          file.delete();
          standby(token);
        });
      });
    });
  }

  /**
   * Marks the role background off, discards the config and any read in flight, and hides the
   * layer.
   */
  private void clearOutfitForTheme() {
    config = null;
    active = null;
    fallbackPoster = null;
    fallbackPath = "";
    outfit = 0;
    specificPosterReady = false;
    roleDisabled = true;
    readGeneration++;
    suspendVideo();
    show(false);
    poster.setImageDrawable(null);
  }
}
