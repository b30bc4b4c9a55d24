/*
 * Keeps the in-memory progress cards of one persona and can mirror them to a Store. Callers feed
 * server task lists through observe, then refine cards with position, details, preview and
 * fullText. Each change that differs from the held value goes to persist, which drops the card if
 * the store refuses to save it. Dismissed ids are held locally and also checked against the store,
 * so those cards are removed on the next observe or entries call. close is final: afterwards every
 * mutator does nothing and visible reports false.
 */
package cn.ka587.xingling;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class NativePhoneProcessSession {
    /**
     * Persistence contract for the session: load supplies cards once at construction. When save
     * returns false, the session drops that card. dismissed lets a hidden task stay hidden across
     * sessions that share the store.
     */
    public interface Store {
        List<Entry> load();

        boolean dismissed(String taskId);

        boolean save(Entry entry);

        void dismiss(String taskId);
    }

    public static final class Task {
        public final String id;
        public final String persona;
        public final String status;
        public final double createdAt;

        public Task(String id, String persona, String status, double createdAt) {
            this.id = id;
            this.persona = persona;
            this.status = status;
            this.createdAt = createdAt;
        }
    }

    public static final class MessageAnchor {
        final String key;
        final String role;
        final double timestamp;

        public MessageAnchor(String key, String role, double timestamp) {
            this.key = key;
            this.role = role;
            this.timestamp = timestamp;
        }
    }

    /**
     * Mutable card state. status and anchor follow the server task and its place in the chat,
     * previewStatus records the status the preview was captured under, and recovered marks a card
     * that still waits for a real anchor.
     */
    public static final class Entry {
        public final String id;
        public String status;
        public String anchor;
        public final double createdAt;
        public String goal = "";
        public String preview = "";
        public String previewStatus = "";
        public String fullText = "";
        public boolean expanded = true;
        public boolean recovered;

        public Entry(Task task, String anchor) {
            id = task.id;
            status = task.status;
            createdAt = task.createdAt;
            this.anchor = anchor;
        }

        /**
         * Copies every field. An entry does not keep a persona, so the rebuilt Task gets an empty
         * one.
         */
        public Entry copy() {
            Entry result = new Entry(new Task(id, "", status, createdAt), anchor);
            result.goal = goal;
            result.preview = preview;
            result.previewStatus = previewStatus;
            result.fullText = fullText;
            result.expanded = expanded;
            result.recovered = recovered;
            return result;
        }
    }

    /**
     * Insertion-ordered by task id, so entries returns cards in the order they were first loaded
     * or observed.
     */
    private final LinkedHashMap<String, Entry> cards = new LinkedHashMap<>();
    private final Set<String> dismissed = new HashSet<>();
    private final String persona;
    private final Store store;
    private boolean visible;
    private boolean closed;

    /**
     * A null or empty persona is rejected because observe matches tasks by it. Loaded cards are
     * copied and start collapsed, so later updates never change the objects the store returned.
     */
    public NativePhoneProcessSession(String persona, Store store) {
        if (persona == null || persona.isEmpty())
            throw new IllegalArgumentException("Missing role");
        this.persona = persona;
        this.store = store;
        if (store != null)
            for (Entry entry : store.load()) {
                Entry copy = entry.copy();
                copy.expanded = false;
                cards.put(copy.id, copy);
            }
    }

    public NativePhoneProcessSession(String persona) {
        this(persona, null);
    }

    // Prefer the server identity; otherwise use a SHA-256 digest of the
    // length-prefixed visible message content.
    public static String messageIdentity(String key, String fingerprint, String acknowledgement, String role, String text, String detail) {
        if (!key.isEmpty()) return "id:" + key;
        if (!fingerprint.isEmpty()) return "fingerprint:" + fingerprint;
        if (!acknowledgement.isEmpty()) return "__conversationIndex:" + acknowledgement;
        // Each argument must be non-null, since isEmpty is called on each of them. With role, text
        // and detail all empty there is nothing to hash, and the identity is the empty string.
        if (role.isEmpty() && text.isEmpty() && detail.isEmpty()) return "";
        // Length prefixes keep the field boundaries apart. For example, role "user", text "hi" and
        // detail "" give "4:user2:hi0:", which no other split of the same characters can produce.
        String material = role.length() + ":" + role + text.length() + ":" + text + detail.length() + ":" + detail;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder("view:");
            // Each digest byte becomes two lowercase hex digits, high nibble first, so the result
            // is "view:" followed by 64 characters.
            for (byte value : digest) {
                encoded.append(Character.forDigit((value >>> 4) & 15, 16));
                encoded.append(Character.forDigit(value & 15, 16));
            }
            return encoded.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    // Picks the latest user message with a key that lies at most 90 seconds
    // before the given time, or "__unplaced__" if there is none.
    public static String recoveryAnchor(List<MessageAnchor> messages, double minimumTime) {
        String candidate = "__unplaced__";
        // Starting at zero means only positive timestamps can win, and the strict greater-than
        // keeps the first of equal timestamps. Example: with minimumTime 1000 and user messages at
        // 905, 950 and 1001, the result is the key at 950, because 905 is 95 seconds early and
        // 1001 is later.
        double candidateQuality = 0;
        for (MessageAnchor message : messages) {
            if (message.role.equals("user") && message.timestamp > candidateQuality
                && message.timestamp <= minimumTime && minimumTime - message.timestamp <= 90
                && !message.key.isEmpty()) {
                candidate = message.key;
                candidateQuality = message.timestamp;
            }
        }
        return candidate;
    }

    /**
     * Null and unknown statuses count as not terminal.
     */
    public static boolean terminal(String status) {
        return "done".equals(status) || "failed".equals(status)
            || "cancelled".equals(status) || "expired".equals(status);
    }

    private boolean hidden(String taskId) {
        // The local set is checked first, so the store is asked only about ids this session has
        // not dismissed itself.
        return dismissed.contains(taskId) || store != null && store.dismissed(taskId);
    }

    private void persist(Entry entry) {
        // A refused save removes the card from this session as well.
        if (store != null && !store.save(entry)) cards.remove(entry.id);
    }

    public void observe(List<Task> tasks, String defaultAnchor) {
        if (closed) return;
        for (Task task : tasks) {
            // Tasks of other personas, and tasks with a null or empty id, are skipped.
            if (!persona.equals(task.persona) || task.id == null || task.id.isEmpty())
                continue;
            if (hidden(task.id)) {
                cards.remove(task.id);
                continue;
            }
            Entry entry = cards.get(task.id);
            // A task first seen already finished becomes recovered history: it starts collapsed
            // and waits for position to place it. A running task starts expanded at the default
            // anchor.
            if (entry == null) {
                entry = new Entry(task, defaultAnchor == null ? "" : defaultAnchor);
                entry.expanded = !terminal(task.status);
                entry.recovered = terminal(task.status);
                cards.put(task.id, entry);
                persist(entry);
            } else if (!task.status.equals(entry.status)) {
                entry.status = task.status;
                persist(entry);
            }
        }
    }

    public void position(String taskId, String anchor) {
        if (closed) return;
        Entry entry = cards.get(taskId);
        // Only recovered cards move; a real anchor ends the recovery state.
        if (entry != null && entry.recovered) {
            boolean placed = !"__unplaced__".equals(anchor);
            // The "__unplaced__" anchor is written only if it differs from the current one, and
            // the card stays recovered. Any other anchor is always written and ends recovery, so
            // later calls leave the card where it is.
            if (placed || !entry.anchor.equals(anchor)) {
                entry.anchor = anchor;
                entry.recovered = !placed;
                persist(entry);
            }
        }
    }

    public void details(String taskId, String goal) {
        if (closed) return;
        Entry entry = cards.get(taskId);
        if (entry != null && !entry.goal.equals(goal)) {
            entry.goal = goal;
            persist(entry);
        }
    }

    public void preview(String taskId, String text) {
        if (closed || text == null || text.isEmpty()) return;
        Entry entry = cards.get(taskId);
        // The card is saved again when the status changes, even with the same text, so
        // previewStatus always names the status the preview belongs to. Null or empty text is
        // ignored, so a preview is never cleared here.
        if (entry != null && (!entry.preview.equals(text) || !entry.previewStatus.equals(entry.status))) {
            entry.preview = text;
            entry.previewStatus = entry.status;
            persist(entry);
        }
    }

    public void fullText(String taskId, String text) {
        if (closed || text == null || text.isEmpty()) return;
        Entry entry = cards.get(taskId);
        if (entry != null && !text.equals(entry.fullText)) {
            entry.fullText = text;
            persist(entry);
        }
    }

    public List<Entry> entries() {
        // Hidden cards are purged on every call, so a dismissal recorded only in the store takes
        // effect here. The list is new, but it holds the session's own Entry objects.
        for (String taskId : new ArrayList<>(cards.keySet())) if (hidden(taskId)) cards.remove(taskId);
        return new ArrayList<>(cards.values());
    }

    public void setVisible(boolean value) {
        if (!closed)
            visible = value;
    }

    public boolean visible() {
        return !closed && visible;
    }

    public void toggle(String taskId) {
        Entry entry = cards.get(taskId);
        // Expansion is not persisted, and cards loaded from a store always start collapsed.
        if (!closed && entry != null) entry.expanded = !entry.expanded;
    }

    public void dismiss(String taskId) {
        if (closed) return;
        // The id is recorded both in the store and locally. This keeps the task hidden in this
        // session and in any later session built on the same store.
        if (store != null) store.dismiss(taskId);
        dismissed.add(taskId);
        cards.remove(taskId);
    }

    public void close() {
        // Dismissed ids are cleared as well. Because every mutator returns early once closed is
        // set, the session cannot be refilled.
        closed = true;
        visible = false;
        cards.clear();
        dismissed.clear();
    }
}
