/*
 * Reads received-like counts from a profile JSON and binds them to a tappable visitor tile. read
 * takes role and world counts from received_likes and uses counts.likes when the role count is
 * missing, and the constructor derives a total from the two. bindVisitor shows that total,
 * describes the tile to accessibility services as a button, and on tap passes the same parsed
 * object to the received-likes summary.
 */
package cn.ka587.xingling;

import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Received likes split into role and world buckets, falling back to the profile's like count for roles. */
final class CreatorReceivedLikes {
    final long roles;
    final long worlds;
    final long total;

    private CreatorReceivedLikes(long roles, long worlds) {
        this.roles = roles;
        this.worlds = worlds;
        // A negative count means unknown. If either bucket is unknown, the total is just roles,
        // which may itself be -1. Otherwise the sum saturates at Long.MAX_VALUE. For example,
        // roles 5 and worlds 3 give 8, while roles 5 and worlds -1 give 5.
        total = roles < 0 || worlds < 0 ? roles : roles + Math.min(Long.MAX_VALUE - roles, worlds);
    }

    static CreatorReceivedLikes read(JSONObject profile) {
        JSONObject counts = profile == null ? null : profile.optJSONObject("counts");
        JSONObject received = profile == null ? null : profile.optJSONObject("received_likes");
        // -1 marks a bucket as absent, whether the object or the key is missing.
        long roles = received == null ? -1 : received.optLong("roles", -1);
        long worlds = received == null ? -1 : received.optLong("worlds", -1);
        if (roles < 0) roles = counts == null ? -1 : counts.optLong("likes", -1);
        return new CreatorReceivedLikes(roles, worlds);
    }

    boolean complete() {
        return roles >= 0 && worlds >= 0;
    }

    static void bindVisitor(LinearLayout item, TextView value, JSONObject profile, String name) {
        CreatorReceivedLikes likes = read(profile);
        // A negative total shows a dash instead of a compact count.
        value.setText(likes.total < 0 ? "—" : NativeProfileView.compactCount(likes.total));
        item.setMinimumHeight(CreatorGlass.dp(item.getContext(), 48));
        item.setGravity(Gravity.CENTER);
        item.setContentDescription("获赞，" + (likes.total < 0 ? "统计暂不可用" : likes.total + " 个赞") + "，查看详情");
        item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName(Button.class.getName());
            }
        });
        // The number is hidden from accessibility so that only the item's own description is
        // announced.
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        CreatorGlass.touch(item, false, () -> {
            // A tap that fires after the tile has been detached or hidden does nothing.
            if (item.isAttachedToWindow() && item.isShown()) {
                ProfileLikesSummary.showReceived(item.getContext(), item,
                        profile != null && profile.optBoolean("self") ? "我" : name, likes);
            }
        });
    }
}
