/*
 * Adds a cyan glass row titled 操作技能 (operation skills) to a settings list, with this entry as the
 * row's Runnable.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.widget.LinearLayout;

final class NativeSharedSkillsEntry implements Runnable {
    private final Context context;
    private final NativeApiClient api;
    private NativeSharedSkillsEntry(Context context, NativeApiClient api) {
        this.context = context; this.api = api;
    }
    static void add(LinearLayout parent, Context context, NativeApiClient api) {
        new NativePhonePages.Glass.Row(parent, "操作技能", "本机技能与共享技能库", "",
                NativePhonePages.Glass.CYAN, new NativeSharedSkillsEntry(context, api));
    }
    /**
     * Opens OperationSkillsPage with the context and API client stored when the row was added.
     */
    @Override public void run() {
        new NativePhonePages.OperationSkillsPage(context, api);
    }
}
