/*
 * Merges money-transfer entries into a chat timeline by time while keeping the conversation
 * messages in their original relative order. Transfers are pulled out, given a time, sorted and
 * then reinserted, each one ahead of the first message that is strictly later. epochMillis
 * normalises seconds, milliseconds, microseconds or nanoseconds to epoch milliseconds inside a
 * plausibility window, and 0 marks an unknown time. Transfers with an unknown time go to the very
 * top of the list.
 */
package cn.ka587.xingling;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class LocalChatTimeline {
    /**
     * Plausibility window bounds in epoch milliseconds, for the years the constant names give.
     */
    private static final long EPOCH_2000 = 946684800000L;
    private static final long EPOCH_2200 = 7258118400000L;
    /**
     * Text timestamps without an offset are read at UTC+8.
     */
    private static final ZoneOffset SERVER_OFFSET = ZoneOffset.ofHours(8);

    private LocalChatTimeline() {
    }

    private static boolean plausible(long epochMi) {
        return epochMi >= EPOCH_2000 && epochMi < EPOCH_2200;
    }

    /**
     * 1700000000 is read as seconds and becomes 1700000000000; values a thousand or a million
     * times too large are divided back down. Anything else returns 0.
     */
    private static long epochMillis(long value) {
        if (plausible(value)) return value;
        if (value >= EPOCH_2000 / 1000 && value < EPOCH_2200 / 1000) {
            return value * 1000;
        }
        long displayMilliseconds = value / 1_000;
        if (plausible(displayMilliseconds)) return displayMilliseconds;
        long displayMicroseconds = value / 1_000_000;
        if (plausible(displayMicroseconds)) return displayMicroseconds;
        return 0;
    }

    private static long textTime(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        // Replacing the space with T lets date-and-time text parse as ISO.
        String normalized = value.trim().replace(' ', 'T');
        try {
            return epochMillis(Long.parseLong(normalized));
        } catch (NumberFormatException ignored) {
            // Not an epoch value; try an offset-aware ISO timestamp next.
        }
        try {
            return epochMillis(OffsetDateTime.parse(normalized)
                .toInstant().toEpochMilli());
        } catch (RuntimeException ignored) {
            // Continue through another supported timestamp form.
        }
        try {
            return epochMillis(LocalDateTime.parse(normalized)
                .toInstant(SERVER_OFFSET).toEpochMilli());
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * A claimed transfer result uses its claim time; otherwise the creation time comes from the ms
     * field, then entry.time, then created_at text, or 0 if none parses.
     */
    private static long transferTime(NativeChatView.Screen.TimelineEntry entry) {
        JSONObject payload = entry.data;
        if (payload.optBoolean("_transfer_result")) {
            long resultTime = epochMillis(payload.optLong("claimed_at_ms", 0));
            if (resultTime == 0) resultTime = textTime(payload.optString("claimed_at", ""));
            if (resultTime != 0) return resultTime;
        }
        long createdTime = epochMillis(payload.optLong("created_at_ms", 0));
        if (createdTime == 0) createdTime = textTime(entry.time);
        if (createdTime == 0) createdTime = textTime(payload.optString("created_at", ""));
        return createdTime;
    }

    static void insertTransfers(
        List<NativeChatView.Screen.TimelineEntry> timeline) {
        List<NativeChatView.Screen.TimelineEntry> conversation = new ArrayList<>();
        List<Transfer> records = new ArrayList<>();
        for (NativeChatView.Screen.TimelineEntry entry : timeline) {
            if (entry.transfer) records.add(new Transfer(entry));
            else conversation.add(entry);
        }
        // With no transfers, the list is left untouched.
        if (records.isEmpty()) return;
        // Ties on time keep the entries' own order values.
        records.sort(Comparator
            .comparingLong((Transfer transfer) -> transfer.time)
            .thenComparingInt(transfer -> transfer.entry.order));
        timeline.clear();
        int next = 0;
        while (next < records.size() && records.get(next).time == 0) {
            timeline.add(records.get(next++).entry);
        }
        // Index of the last message with a usable time. Messages after it have all remaining
        // transfers placed before them, so with no dated messages every transfer goes before the
        // first message.
        int newestKnown = conversation.size() - 1;
        while (newestKnown >= 0
            && epochMillis(conversation.get(newestKnown).sortMillis) == 0) {
            newestKnown--;
        }
        for (int index = 0; index < conversation.size(); index++) {
            NativeChatView.Screen.TimelineEntry message = conversation.get(index);
            long messageTime = epochMillis(message.sortMillis);
            // Only strictly earlier transfers go before a message, so an equal time places the
            // transfer after it; undated messages before newestKnown receive none.
            while (next < records.size()
                && (index > newestKnown || records.get(next).time < messageTime)) {
                timeline.add(records.get(next++).entry);
            }
            timeline.add(message);
        }
        while (next < records.size()) timeline.add(records.get(next++).entry);
    }

    /**
     * Computes each transfer's time once, so the comparator does not recompute it.
     */
    private static final class Transfer {
        final NativeChatView.Screen.TimelineEntry entry;
        final long time;

        Transfer(NativeChatView.Screen.TimelineEntry entry) {
            this.entry = entry;
            this.time = transferTime(entry);
        }
    }
}
