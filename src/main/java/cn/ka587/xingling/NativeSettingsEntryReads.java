/*
 * For each client, keeps at most one account read and one weather read in flight, tied to a
 * session, and pushes results to the newest settings screen as JSON under "me" or "weather".
 * Weather data is cached and fetched again no sooner than two minutes after a success or thirty
 * seconds after a failure. Callbacks pass through current, which drops responses for state that
 * was replaced, ended or whose session no longer matches, removing and cancelling that state in
 * the last case.
 */
package cn.ka587.xingling;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Owns settings-open account/environment reads for each signed-in session. */
final class NativeSettingsEntryReads {
    /**
     * 2 × 60 × 1000 = 120000 ms before a successful weather result is fetched again.
     */
    private static final long WEATHER_TTL = 2L * 60L * 1000L;
    /**
     * 30000 ms wait before retrying after a failed weather read.
     */
    private static final long WEATHER_FAILURE_PAUSE = 30L * 1000L;
    /**
     * Weak keys let a client's state be collected once nothing else holds that client.
     */
    private static final WeakHashMap<NativeApiClient, State> READS = new WeakHashMap<>();

    static void end(NativeApiClient client) {
        State state = READS.remove(client);
        if (state != null) state.cancel();
    }

    /**
     * Cancels and drops the account read so the next load fetches the account again; cached
     * weather is kept.
     */
    static void invalidateAccount(NativeApiClient client) {
        State state = READS.get(client);
        if (state == null) return;
        if (state.account != null) state.account.cancel();
        state.account = null;
    }

    static void load(MainActivity activity, NativeSettingsView.Screen screen, NativeApiClient client,
                     String accountPath, String weatherPath) {
        if (client == null || screen == null) return;
        State state = READS.get(client);
        // A new State replaces the old one when the stored session no longer matches the client,
        // and the old state's calls are cancelled first.
        if (state == null || !state.session.matches(client)) {
            if (state != null) state.cancel();
            state = new State(new PersonaCatalogReads.Session(client));
            READS.put(client, state);
        }
        // Replaced on every load so results reach the latest screen; held weakly so a closed
        // screen is not kept alive.
        state.screen = new WeakReference<>(screen);
        if (state.account == null) {
            WeakReference<MainActivity> live = new WeakReference<>(activity);
            State reference = state;
            // A non-null call means a read is already in flight and no second one starts. The
            // callback clears it first so a later load can retry, even when the response is
            // dropped or failed.
            state.account = NativeReadBudget.foreground(client, accountPath, response -> {
                reference.account = null;
                if (!current(client, reference) || !response.isSuccessful()) return;
                reference.update("me", response.data);
                MainActivity host = live.get();
                if (host != null) host.settingsReadUser(response.data.optInt("id", 0));
            });
        }
        long now = SystemClock.elapsedRealtime();
        // Cached weather is shown at once on every load, whether or not a refetch is due.
        if (state.weatherData != null) state.update("weather", state.weatherData);
        // For example, a success at t = 1000 sets weatherNext to 121000, so a load at t = 60000
        // only replays the cache.
        if (state.weather == null && now >= state.weatherNext) {
            State reference = state;
            state.weather = NativeReadBudget.optional(client, weatherPath, response -> {
                reference.weather = null;
                if (!current(client, reference)) return;
                boolean success = response.isSuccessful();
                reference.weatherNext = SystemClock.elapsedRealtime()
                        + (success ? WEATHER_TTL : WEATHER_FAILURE_PAUSE);
                if (success) {
                    reference.weatherData = response.data;
                    reference.update("weather", reference.weatherData);
                }
            });
        }
    }

    private static boolean current(NativeApiClient client, State state) {
        // Identity comparison: a response for a State that end or load has replaced is ignored.
        if (READS.get(client) != state) return false;
        if (!state.session.matches(client)) {
            READS.remove(client);
            state.cancel();
            return false;
        }
        return true;
    }

    private static final class State {
        final PersonaCatalogReads.Session session;
        WeakReference<NativeSettingsView.Screen> screen;
        NativeReadBudget.Call account;
        NativeReadBudget.Call weather;
        JSONObject weatherData;
        long weatherNext;

        State(PersonaCatalogReads.Session session) { this.session = session; }

        void cancel() {
            if (account != null) account.cancel();
            if (weather != null) weather.cancel();
        }

        /**
         * Wraps the data as {key: data} before handing it to the screen, and does nothing once the
         * screen has been collected.
         */
        void update(String key, JSONObject data) {
            NativeSettingsView.Screen target = screen.get();
            if (target == null) return;
            try { target.update(new JSONObject().put(key, data).toString()); }
            catch (JSONException ignored) {}
        }
    }
}
