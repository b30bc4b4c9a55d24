package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The red dot on the contacts tab: it shows while a mutual friend has unread private messages.
 * The count is read from the first page of the friend list, the same page the friends tab shows,
 * when the app resumes or regains focus, when the contacts tab opens and when a harness page
 * closes. A signed-out or changed account clears it.
 */
final class NativeContactBadges {
    private static final String FRIENDS = "/api/mobile/community/relationships?kind=friends&limit=10&before=0";
    /** Focus changes come often (dialogs, the IME); they re-read at most this often. */
    private static final long FOCUS_INTERVAL_MS = 15_000L;
    private static final WeakHashMap<Activity, State> STATES = new WeakHashMap<>();

    private static final class State {
        NativeApiClient api;
        Dot nav;
        final Set<Button> harnessEntries = Collections.newSetFromMap(new WeakHashMap<>());
        boolean resumed;
        boolean loginRequired;
        boolean loading;
        int generation;
        int unread;
        long readAt = -FOCUS_INTERVAL_MS;
    }

    private NativeContactBadges() {}

    private static State state(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) {
            state = new State();
            STATES.put(activity, state);
        }
        return state;
    }

    static void connect(Activity activity, NativeApiClient api) {
        state(activity).api = api;
    }

    static void bindNav(Activity activity, View navContacts, ImageView icon) {
        if (icon == null) return;
        State state = state(activity);
        state.nav = new Dot(icon);
        paint(state);
    }

    /** The harness entry in the contacts list; its page closing may have read messages, so it re-reads. */
    static void bindHarness(Button entry) {
        Activity activity = AccountCareChrome.activity(entry.getContext());
        if (activity != null) state(activity).harnessEntries.add(entry);
    }

    static void harnessClosed(Button entry) {
        Activity activity = AccountCareChrome.activity(entry.getContext());
        State state = activity == null ? null : STATES.get(activity);
        if (state != null && state.harnessEntries.contains(entry)) read(state);
    }

    static void directoryOpened(Activity activity, View navContacts) {
        State state = STATES.get(activity);
        if (state != null) read(state);
    }

    static void focus(Activity activity) {
        State state = STATES.get(activity);
        if (state != null && SystemClock.elapsedRealtime() - state.readAt >= FOCUS_INTERVAL_MS) read(state);
    }

    static void resume(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) return;
        state.resumed = true;
        read(state);
    }

    static void pause(Activity activity) {
        State state = STATES.get(activity);
        if (state != null) state.resumed = false;
    }

    static void accountChanged(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) return;
        clear(state);
        if (state.resumed) read(state);
    }

    static void loginRequired(Activity activity, boolean required) {
        State state = STATES.get(activity);
        if (state == null) return;
        state.loginRequired = required;
        if (required) clear(state);
        else if (state.resumed) read(state);
    }

    static void destroy(Activity activity) {
        State state = STATES.remove(activity);
        if (state == null) return;
        state.generation++;
        if (state.nav != null) state.nav.show(false);
    }

    private static void clear(State state) {
        // Drops any read in flight, so an answer for the old account cannot set the dot again.
        state.generation++;
        state.loading = false;
        state.unread = 0;
        state.readAt = -FOCUS_INTERVAL_MS;
        paint(state);
    }

    private static void read(State state) {
        if (state.api == null || state.loginRequired || state.loading) return;
        state.loading = true;
        int request = ++state.generation;
        state.api.get(FRIENDS, response -> {
            if (request != state.generation) return;
            state.loading = false;
            state.readAt = SystemClock.elapsedRealtime();
            // A failed read keeps the dot as it was.
            if (response == null || !CreatorCatalog.good(response)) return;
            RelationshipSlice page = RelationshipSlice.read(response.data, 0);
            if (page == null) return;
            int unread = 0;
            for (JSONObject friend : page.rows) {
                if (RelationshipSlice.mutual(friend)) unread += Math.max(0, friend.optInt("unread"));
            }
            state.unread = unread;
            paint(state);
        });
    }

    private static void paint(State state) {
        if (state.nav != null) state.nav.show(state.unread > 0);
    }

    /** A small red dot drawn in a view's overlay, at its top end unless a subclass places it. */
    static class Dot {
        final View host;
        private final GradientDrawable shape = new GradientDrawable();
        private boolean shown;

        Dot(View host) {
            this.host = host;
            Context context = host.getContext();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.rgb(255, 59, 48));
            shape.setStroke(Math.max(1, NativeUi.dp(context, 1)), Color.WHITE);
            host.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place());
        }

        final void show(boolean visible) {
            if (visible == shown) return;
            shown = visible;
            if (visible) {
                place();
                host.getOverlay().add(shape);
            } else {
                host.getOverlay().remove(shape);
            }
            host.invalidate();
        }

        int size() {
            return NativeUi.dp(host.getContext(), 9);
        }

        int left(int size) {
            return host.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 0 : host.getWidth() - size;
        }

        int top(int size) {
            return 0;
        }

        private void place() {
            int size = size();
            int left = left(size), top = top(size);
            shape.setBounds(left, top, left + size, top + size);
        }
    }
}
