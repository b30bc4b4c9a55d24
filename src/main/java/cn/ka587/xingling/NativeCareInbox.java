package cn.ka587.xingling;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The account's message inbox as the settings profile row and the creator home's message button
 * show it: a dot while events newer than the acknowledged one exist (NativeCareBadgeState). Opening
 * either entry acknowledges them.
 */
final class NativeCareInbox {
    private static final WeakHashMap<NativeApiClient, Inbox> INBOXES = new WeakHashMap<>();

    private static final class Inbox {
        final NativeApiClient api;
        /** Weak: a dot goes with its view (the view's layout listener is what holds it). */
        final Set<NativeContactBadges.Dot> dots = Collections.newSetFromMap(new WeakHashMap<>());
        NativeCareBadgeState state = new NativeCareBadgeState(0L, 0L, 0);
        boolean loading;

        Inbox(NativeApiClient api) {
            this.api = api;
        }

        void read() {
            if (loading) return;
            loading = true;
            long generation = state.acknowledged;
            api.get(NativePayloadProtection.s("") + generation, response -> {
                loading = false;
                if (response == null || !response.isSuccessful() || response.data == null) return;
                JSONObject data = response.data;
                // An answer built on an older acknowledged marker is ignored by accept().
                state = state.accept(generation, data.optLong("newest_event_id", -1L), data.optInt("changes", -1));
                paint();
            });
        }

        void acknowledge() {
            if (state.count == 0) return;
            state = state.acknowledge();
            paint();
            JSONObject body = new JSONObject();
            try { body.put("event_id", state.acknowledged); } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s(""), body, response -> { });
        }

        void paint() {
            for (NativeContactBadges.Dot dot : dots) dot.show(state.count > 0);
        }
    }

    private NativeCareInbox() {}

    private static Inbox inbox(NativeApiClient api) {
        Inbox inbox = INBOXES.get(api);
        if (inbox == null) {
            inbox = new Inbox(api);
            INBOXES.put(api, inbox);
        }
        return inbox;
    }

    /** The weather line under the account name: one line, ellipsized, announced when it changes. */
    static TextView weather(Context context, String value, int sp, int color, boolean bold) {
        TextView view = NativeUi.text(context, value, sp, color, bold);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    /** Makes the account row open the profile, with the inbox dot at its top end. */
    static View bindProfile(LinearLayout account, NativeApiClient api, Runnable open) {
        if (api == null) {
            NativeUi.clickable(account, open);
            return account;
        }
        Inbox inbox = inbox(api);
        inbox.dots.add(new NativeContactBadges.Dot(account));
        NativeUi.clickable(account, () -> {
            inbox.acknowledge();
            open.run();
        });
        inbox.paint();
        inbox.read();
        return account;
    }

    /** Puts the inbox dot on the message button; the returned action acknowledges, then opens. */
    static Runnable bindMessages(Button messages, NativeApiClient api, Runnable open) {
        if (api == null) return open;
        Inbox inbox = inbox(api);
        inbox.dots.add(new NativeContactBadges.Dot(messages));
        inbox.paint();
        inbox.read();
        return () -> {
            inbox.acknowledge();
            open.run();
        };
    }
}
