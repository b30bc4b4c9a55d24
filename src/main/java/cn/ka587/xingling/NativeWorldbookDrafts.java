/*
 * Ties draft tracking for one worldbook screen to a session and a positive account id, and
 * forwards change, leave and acknowledge events to WorldbookDraftCheckpoint. Each forward passes
 * valid() so the checkpoint can re-test the session later; bind returns null when the account is
 * not positive or the session already differs.
 */
package cn.ka587.xingling;

import java.util.ArrayList;

import org.json.JSONObject;

final class NativeWorldbookDrafts {
    private final NativeStoryWorld.Screen screen;
    private final String session;
    private final long account;

    private NativeWorldbookDrafts(NativeStoryWorld.Screen screen, String session, long account) {
        this.screen = screen;
        this.session = session;
        this.account = account;
    }

    static NativeWorldbookDrafts bind(NativeStoryWorld.Screen screen, String session, long account) {
        return account > 0 && WorldbookNativeUi.sameSession(screen.api, session)
                ? new NativeWorldbookDrafts(screen, session, account) : null;
    }

    private boolean valid() { return WorldbookNativeUi.sameSession(screen.api, session); }

    /**
     * When the session no longer matches, the screen is closed as a side effect.
     */
    boolean canWrite() {
        if (valid()) return true;
        screen.close();
        return false;
    }

    void changed(String bookId, int targetRevision, JSONObject book, ArrayList<JSONObject> drafts) {
        WorldbookDraftCheckpoint.track(screen, this, this::valid, account, bookId, targetRevision, book, drafts);
    }

    /** Retains the draft set before leaving; closes the screen when the session is no longer valid. */
    boolean leave(String bookId, int targetRevision, JSONObject book,
                  ArrayList<JSONObject> drafts, Runnable continueNavigation, boolean saveAfterIt) {
        // An invalid session returns true after closing the screen, without retaining drafts.
        return !canWrite() || WorldbookDraftCheckpoint.retain(screen, this, this::valid,
                account, bookId, targetRevision, book, drafts, continueNavigation, saveAfterIt);
    }

    /**
     * Acknowledges the retained draft when the persisted copy matches its id and is exactly one
     * revision ahead, for the same account.
     */
    boolean acknowledgeDraft(String draftId, int sourceRevision, JSONObject book, JSONObject persisted) {
        // Example: source revision 4 needs a persisted revision of 5; Integer.MAX_VALUE is refused
        // because its successor does not fit an int.
        if (!valid() || book == null || book.optLong("account_id") != account || persisted == null
                || !draftId.equals(persisted.optString("id"))
                || sourceRevision < 0 || persisted.optLong("revision") != sourceRevision + 1L
                || sourceRevision == Integer.MAX_VALUE) return false;
        WorldbookDraftCheckpoint.acknowledge(screen, this::valid, account, draftId, sourceRevision);
        return true;
    }

    void acknowledgeBook(String bookId, int bookRevision, JSONObject remote) {
        // Ignores a remote book belonging to a different account.
        if (!valid() || remote == null || remote.optLong("account_id") != account) return;
        WorldbookDraftCheckpoint.acknowledge(screen, this::valid, account, bookId, bookRevision);
    }
}
