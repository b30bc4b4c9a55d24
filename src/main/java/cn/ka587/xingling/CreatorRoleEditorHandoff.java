/*
 * Coordinates opening a persona editor from the author studio while the profile dialog sits behind
 * it. open and openPrivate first check that the studio page is alive and topmost and that its
 * activity is still running. They then create a handoff that captures the current dialog and the
 * persona import session. The dialog is hidden only if MainActivity accepts the editor; otherwise
 * a toast is shown. finish takes effect at most once: it either restores the dialog and resumes
 * the page, or dismisses the dialog.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.widget.Toast;

import org.json.JSONObject;

/** Hides the studio dialog while a persona editor is open and restores it afterwards. */
final class CreatorRoleEditorHandoff {
    private final NativeAuthorStudio owner;
    private final Dialog dialog;
    private final String session;
    private boolean finished;

    private CreatorRoleEditorHandoff(NativeAuthorStudio owner) {
        this.owner = owner;
        dialog = owner.host.userProfileDialog();
        // The session captured here is compared in finish, so a session that changed while the
        // editor was open prevents restoring.
        session = owner.api.personaImportSession();
    }

    static void open(NativeAuthorStudio owner) {
        if (!(owner.activity instanceof MainActivity) || !owner.page.alive()
                || !owner.host.isCreatorTop(owner.page)
                || owner.activity.isFinishing() || owner.activity.isDestroyed()) return;
        CreatorRoleEditorHandoff handoff = new CreatorRoleEditorHandoff(owner);
        boolean opened = ((MainActivity) owner.activity).openCreatorNewPersonaEditor(handoff);
        if (opened) handoff.dialog.hide();
        else Toast.makeText(owner.context, "暂时无法打开新建角色，请重试。", Toast.LENGTH_SHORT).show();
    }

    void finish(boolean cancelled) {
        if (finished) return;
        finished = true;
        // Restoring happens only for a cancel where the activity is still running, the import
        // session is unchanged and the studio page is still on top. A completed edit, or any
        // failed check, dismisses the dialog instead.
        if (!cancelled || owner.activity.isFinishing() || owner.activity.isDestroyed()
                || !session.equals(owner.api.personaImportSession()) || !owner.host.isCreatorTop(owner.page)) {
            dialog.dismiss();
            return;
        }
        dialog.show();
        // Focus goes back to the page layout before the page's optional resume hook runs.
        owner.page.layout.requestFocus();
        if (owner.page.resume != null) owner.page.resume.run();
    }

    /** Opens the private persona editor for an existing scene. */
    static void openPrivate(NativeAuthorStudio owner, String sceneId,
                            JSONObject scene, long updatedAt) {
        if (!(owner.activity instanceof MainActivity) || !owner.page.alive()
                || !owner.host.isCreatorTop(owner.page)
                || owner.activity.isFinishing() || owner.activity.isDestroyed()) return;
        CreatorRoleEditorHandoff handoff = new CreatorRoleEditorHandoff(owner);
        if (((MainActivity) owner.activity).openCreatorPrivatePersonaEditor(
                handoff, sceneId, scene, updatedAt)) handoff.dialog.hide();
        else Toast.makeText(owner.context, "暂时无法打开角色编辑，请重试。",
                Toast.LENGTH_SHORT).show();
    }
}
