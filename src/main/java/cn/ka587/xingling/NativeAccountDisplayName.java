/*
 * Keeps one cached display name per account scope and paints it into every registered header
 * TextView. bind registers a view, shows the cached name or the fallback, and starts a refresh at
 * most every 30 seconds; a refresh fetches the public profile and the account profile and merges
 * them once both have answered. patchAccount and postCreatorProfile wrap writes, store the saved
 * name and make its source the preferred one. The static active State and the weak header map are
 * shared by all calls, and names persist in SharedPreferences under keys prefixed by the scope.
 * Edit numbers and a revision counter stop stale responses from overwriting newer saves.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class NativeAccountDisplayName {
    private static final String ACCOUNT = "/api/profile";
    private static final String PUBLIC = "/api/mobile/community/profile";
    /**
     * Fallback text shown when there is no state or no usable name; useful() rejects it, so it is
     * never stored as a real name.
     */
    private static final String DEFAULT = "我";
    private static final String PREF = "account-display-name-v1";
    /**
     * Minimum gap between refresh cycles; a successful save also pushes the next refresh out by
     * this amount.
     */
    private static final long RECHECK_MS = 30_000L;
    /**
     * Source codes persisted under ".source"; PUBLIC_NAME is the preference when nothing is
     * stored.
     */
    private static final int ACCOUNT_NAME = 1;
    private static final int PUBLIC_NAME = 2;
    /**
     * Weak keys let header views be collected without unregistering; only the key set is used.
     */
    private static final WeakHashMap<TextView, Boolean> headers = new WeakHashMap<>();
    private static State active;

    private NativeAccountDisplayName() {}

    /**
     * If acquire returns null because there is no scope, the fallback is painted and no refresh
     * starts.
     */
    static void bind(NativeApiClient client, TextView name) {
        State state = acquire(client);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        headers.put(name, Boolean.TRUE);
        paint(name, state == null ? DEFAULT : state.displayName());
        if (state != null && !state.refreshing && SystemClock.elapsedRealtime() >= state.refreshAfter) refresh(client, state);
    }

    /**
     * Forgets every header after painting the fallback, so those views get no later updates until
     * bound again; nothing is written to preferences.
     */
    static void reset() {
        active = null;
        for (TextView name : headers.keySet()) if (name != null) paint(name, DEFAULT);
        headers.clear();
    }

    static void patchAccount(
        NativeApiClient client,
        String endpoint,
        JSONObject body,
        NativeApiClient.JsonCallback callback
    ) {
        // State is acquired and an edit number drawn only when a name is being changed; the
        // session is captured before the request so the response can be discarded if it changed
        // meanwhile.
        State state = body.has("name") ? acquire(client) : null;
        int edit = state == null ? 0 : ++state.editStarted;
        String session = client.personaImportSession();
        String submitted = text(body, "name");
        client.patch(endpoint, body, response -> {
            // A usable name echoed by the server wins, otherwise the submitted one; for example, a
            // response name of "我" becomes "" and the submitted name is saved.
            if (ACCOUNT.equals(endpoint) && body.has("name") && good(response)
                && live(client, state, session)) {
                String saved = useful(text(response.data, "name"));
                saved(state, edit, ACCOUNT_NAME, saved.isEmpty() ? submitted : saved);
            }
            // The caller's callback runs whether or not the name was recorded.
            callback.onResult(response);
        });
    }

    static void postCreatorProfile(
        NativeApiClient client,
        long accountId,
        JSONObject body,
        String storeId,
        NativeApiClient.JsonCallback callback
    ) {
        State state = body.has("public_name") ? acquire(client) : null;
        int edit = state == null ? 0 : ++state.editStarted;
        String session = client.personaImportSession();
        client.post(PUBLIC + "?account_id=" + accountId, body, storeId, response -> {
            if (body.has("public_name") && good(response)
                && live(client, state, session)) {
                JSONObject profile = response.data.optJSONObject("profile");
                // The submitted public_name is stored only when the returned profile belongs to
                // the same account id.
                if (profile != null && profile.optLong("id") == accountId)
                    saved(state, edit, PUBLIC_NAME, text(body, "public_name"));
            }
            callback.onResult(response);
        });
    }

    /**
     * Any scope change, including a change to a null scope, resets the state and headers first; a
     * null scope leaves active null.
     */
    private static State acquire(NativeApiClient client) {
        String key = NativeAccountAvatar.displayNameScope(client);
        if (active != null && active.key.equals(key)) return active;
        reset();
        if (key != null) {
            active = new State(key,
                client.accountAvatarContext().getSharedPreferences(PREF, Context.MODE_PRIVATE));
        }
        return active;
    }

    /**
     * A response counts only if its state is still the active one and both the scope and the
     * session are unchanged since the request started.
     */
    private static boolean live(NativeApiClient client, State state, String session) {
        return state != null && state == active && state.key.equals(NativeAccountAvatar.displayNameScope(client))
            && Objects.equals(session, client.personaImportSession());
    }

    private static void refresh(NativeApiClient client, State state) {
        // The flag and deadline are set before the requests go out, so binds arriving meanwhile do
        // not start a second cycle.
        state.refreshing = true;
        state.refreshAfter = SystemClock.elapsedRealtime() + RECHECK_MS;
        Refresh cycle = new Refresh(state, client.personaImportSession());
        client.get(PUBLIC, response -> accept(client, cycle, PUBLIC_NAME, response));
        client.get(ACCOUNT, response -> accept(client, cycle, ACCOUNT_NAME, response));
    }

    private static void accept(
        NativeApiClient client,
        Refresh cycle,
        int source,
        NativeApiClient.Response response
    ) {
        State state = cycle.state;
        if (!live(client, state, cycle.session)) {
            // A stale answer still clears the flag when this cycle is the current one, so a later
            // bind can refresh again.
            if (state == active && state.revision == cycle.revision) state.refreshing = false;
            return;
        }
        // A save after this cycle began bumped the revision; dropping the fetched values keeps
        // older server data from replacing the saved name.
        if (state.revision != cycle.revision) return;
        // A failed response leaves the cycle value empty, and empty values never overwrite cached
        // names.
        if (good(response)) {
            String value = useful(text(response.data, source == PUBLIC_NAME ? "public_name" : "name"));
            if (source == PUBLIC_NAME) cycle.creator = value;
            else cycle.account = value;
        }
        // pending starts at 2, so only the second response merges, whichever arrives first.
        if (--cycle.pending != 0) return;
        state.refreshing = false;
        boolean changed = false;
        // Example: cached creator "A", fetched "B" gives "B" and a commit; fetched "" keeps "A".
        if (!cycle.creator.isEmpty() && !cycle.creator.equals(state.creator)) {
            state.creator = cycle.creator;
            changed = true;
        }
        if (!cycle.account.isEmpty() && !cycle.account.equals(state.account)) {
            state.account = cycle.account;
            changed = true;
        }
        if (changed) commit(state);
    }

    private static void saved(State state, int edit, int source, String value) {
        // Example: edits 3 and 4 are in flight and 4 saves first; when 3 answers, 3 < 4 and it is
        // ignored.
        if (edit < state.lastSavedEdit) return;
        state.lastSavedEdit = edit;
        // Bumping the revision invalidates any refresh cycle still in flight.
        state.revision++;
        state.refreshing = false;
        state.refreshAfter = SystemClock.elapsedRealtime() + RECHECK_MS;
        state.preferred = source;
        if (source == PUBLIC_NAME) state.creator = useful(value);
        else state.account = useful(value);
        commit(state);
    }

    private static void commit(State state) {
        // apply() writes in the background; the scope prefix lets several accounts share one
        // preferences file.
        state.preferences.edit()
            .putString(state.key + ".account", state.account)
            .putString(state.key + ".creator", state.creator)
            .putInt(state.key + ".source", state.preferred)
            .apply();
        String value = state.displayName();
        for (TextView name : headers.keySet()) if (name != null) paint(name, value);
    }

    private static void paint(TextView name, String value) {
        // Skips setText when the text already matches.
        if (!value.contentEquals(name.getText())) name.setText(value);
    }

    private static boolean good(NativeApiClient.Response response) {
        // A missing "ok" counts as true; any non-empty "error" rejects the response.
        return response != null && response.isSuccessful() && response.data != null
            && response.data.optBoolean("ok", true)
            && text(response.data, "error").isEmpty();
    }

    private static String text(JSONObject source, String key) {
        // Absent keys and JSON null both become "".
        return source == null || source.isNull(key) ? "" : source.optString(key, "");
    }

    private static String useful(String raw) {
        String value = raw.trim();
        // "" means no usable name: the fallback, a fixed no-nickname placeholder, the word "null",
        // more than 160 characters or any line break.
        if (value.equals(DEFAULT) || value.equals("该用户未填写昵称") || value.equals("null")
            || value.length() > 160 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) return "";
        return value;
    }

    private static final class State {
        final String key;
        final SharedPreferences preferences;
        String account;
        String creator;
        /**
         * Which source displayName tries first; a save sets it, a refresh never changes it.
         */
        int preferred;
        int editStarted;
        int lastSavedEdit;
        /**
         * Incremented on each save; refresh cycles compare it with their snapshot.
         */
        int revision;
        long refreshAfter;
        boolean refreshing;

        State(String key, SharedPreferences preferences) {
            this.key = key;
            this.preferences = preferences;
            account = preferences.getString(key + ".account", "");
            creator = preferences.getString(key + ".creator", "");
            preferred = preferences.getInt(key + ".source", PUBLIC_NAME);
        }

        String displayName() {
            if (preferred == ACCOUNT_NAME && !account.isEmpty()) return account;
            // Example: preferred PUBLIC_NAME, creator "" and account "Bob" give "Bob"; both empty
            // give the fallback.
            return !creator.isEmpty() ? creator : (account.isEmpty() ? DEFAULT : account);
        }
    }

    private static final class Refresh {
        final State state;
        final String session;
        final int revision;
        /**
         * Matches the two GET requests issued by refresh.
         */
        int pending = 2;
        String account = "";
        String creator = "";

        Refresh(State state, String session) {
            this.state = state;
            this.session = session;
            revision = state.revision;
        }
    }
}
