package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discover tab's unread dot and the moments row's badge. ChatNotificationWorker keeps the key
 * of the newest moment a character posted ("moments:last_ai"); a moment counts as unread until the
 * user has seen a feed holding it. Opening the discover tab clears the tab's dot; loading the
 * moments feed clears both.
 */
final class MomentsUnread {
    /** ChatNotificationWorker's preferences, cleared by the app on logout. */
    private static final String WORKER_PREFS = "chat_notification_state";
    private static final String LATEST = "moments:last_ai";
    private static final String PREFS = "native_moments_unread";
    private static final String SEEN = "seen";
    private static final String NAV_SEEN = "nav_seen";

    private static final WeakHashMap<Context, State> STATES = new WeakHashMap<>();
    /** The most recently connected host, which a discover screen (built with the same client) reports to. */
    private static State current;

    private static final class State {
        final Context context;
        NativeApiClient api;
        NativeContactBadges.Dot nav;
        NativeContactBadges.Dot moments;
        final SharedPreferences.OnSharedPreferenceChangeListener workerChanged = (prefs, key) -> {
            if (key == null || LATEST.equals(key)) paint(this);
        };
        boolean listening;

        State(Context context) {
            this.context = context.getApplicationContext();
        }
    }

    private MomentsUnread() {}

    static void connect(Activity activity, NativeApiClient api) {
        State state = stateOf(activity);
        state.api = api;
        paint(state);
    }

    static void bindNav(View navDiscover, ImageView icon) {
        if (icon == null) return;
        State state = stateOf(icon.getContext());
        state.nav = new NativeContactBadges.Dot(icon);
        paint(state);
    }

    static void bindMoments(View row) {
        State state = current;
        if (state == null) return;
        state.moments = new NativeContactBadges.Dot(row) {
            @Override int left(int size) {
                return DiscoverMenuButton.momentBadgeLeft(host, size);
            }

            @Override int top(int size) {
                return (host.getHeight() - size) / 2;
            }
        };
        paint(state);
    }

    /**
     * Reads the moments feed at path. When it answers, the newest character moment in it counts
     * as seen, then the screen gets the answer.
     */
    static void load(NativeApiClient api, String path, NativeApiClient.JsonCallback callback,
            NativeDiscoverView.Screen screen) {
        api.get(path, response -> {
            State state = current;
            if (state != null && state.api == api) {
                JSONArray items = MobileMomentsFeed.payload(response);
                String newest = newestCharacterMoment(items);
                if (!newest.isEmpty()) {
                    prefs(state).edit().putString(SEEN, newest).putString(NAV_SEEN, newest).apply();
                }
                paint(state);
            }
            callback.onResult(response);
        });
    }

    /** The discover menu is showing again: the badges are brought up to date. */
    static void invalidate(NativeDiscoverView.Screen screen) {
        if (current != null) paint(current);
    }

    static void acknowledgeDiscover(Activity activity, String tab) {
        if (!"discover".equals(tab)) return;
        State state = STATES.get(activity);
        if (state == null) return;
        prefs(state).edit().putString(NAV_SEEN, latest(state)).apply();
        paint(state);
    }

    static void resume(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) return;
        if (!state.listening) {
            state.context.getSharedPreferences(WORKER_PREFS, Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(state.workerChanged);
            state.listening = true;
        }
        paint(state);
    }

    static void pause(Activity activity) {
        State state = STATES.get(activity);
        if (state == null || !state.listening) return;
        state.context.getSharedPreferences(WORKER_PREFS, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(state.workerChanged);
        state.listening = false;
    }

    /** Another account's seen marks do not carry over. */
    static void accountChanged(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) return;
        prefs(state).edit().clear().apply();
        paint(state);
    }

    static void destroy(Activity activity) {
        pause(activity);
        State state = STATES.remove(activity);
        if (state != null && state == current) current = null;
    }

    private static State stateOf(Context context) {
        Activity activity = AccountCareChrome.activity(context);
        Context host = activity != null ? activity : context;
        State state = STATES.get(host);
        if (state == null) {
            state = new State(host);
            STATES.put(host, state);
        }
        current = state;
        return state;
    }

    private static SharedPreferences prefs(State state) {
        return state.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String latest(State state) {
        return state.context.getSharedPreferences(WORKER_PREFS, Context.MODE_PRIVATE).getString(LATEST, "");
    }

    private static void paint(State state) {
        String latest = latest(state);
        SharedPreferences prefs = prefs(state);
        if (state.nav != null) state.nav.show(!latest.isEmpty() && !latest.equals(prefs.getString(NAV_SEEN, "")));
        if (state.moments != null) state.moments.show(!latest.isEmpty() && !latest.equals(prefs.getString(SEEN, "")));
    }

    /** The key ChatNotificationWorker gives the first moment not posted by the user; "" when there is none. */
    private static String newestCharacterMoment(JSONArray items) {
        if (items == null) return "";
        for (int index = 0; index < items.length(); index++) {
            JSONObject moment = items.optJSONObject(index);
            if (moment == null) continue;
            String author = moment.optString("author", "").trim();
            if (!author.isEmpty() && !"user".equals(author)) return key(moment);
        }
        return "";
    }

    private static String key(JSONObject moment) {
        String id = moment.optString("id", "").trim();
        String source = id.isEmpty()
                ? moment.optString("author", "") + "\u001f" + moment.optString("timestamp", "") + "\u001f" + moment.optString("text", "")
                : "id:" + id;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            return source;
        }
    }
}
