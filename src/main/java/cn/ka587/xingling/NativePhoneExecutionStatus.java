/*
 * Maps server failures and local execution flags to short Chinese status labels and longer hints
 * for the phone control screen. unavailableLabel and unavailableHint check the same cases in the
 * same order, so any status code and error code pair gets a matching label and hint. label and
 * hint do the same for the ready, enabled and armed flags.
 */
package cn.ka587.xingling;

public final class NativePhoneExecutionStatus {
    private NativePhoneExecutionStatus() {}

    /**
     * A 403 with any other error code, including null, falls through to the generic unauthorised
     * label. Codes of zero or below get the connection-failed label, and every other code gets the
     * generic unavailable label.
     */
    public static String unavailableLabel(int statusCode, String errorCode) {
        if (statusCode == 401) return "登录已失效";
        if (statusCode == 403 && "phone_test_user_required".equals(errorCode)) return "账号暂未开放";
        if (statusCode == 403 && "phone_account_unavailable".equals(errorCode)) return "账号不可用";
        if (statusCode == 403) return "账号未获授权";
        if (statusCode == 409 && "runtime_identity_changed".equals(errorCode)) return "执行服务已变更";
        if (statusCode == 503) return "手机控制服务维护中";
        return statusCode <= 0 ? "连接失败" : "服务暂不可用";
    }

    public static String unavailableHint(int statusCode, String errorCode) {
        if (statusCode == 401) {
            return "登录状态已失效，请重新登录后刷新。已授予的本机权限无需重复设置。";
        }
        if (statusCode == 403 && "phone_test_user_required".equals(errorCode)) {
            return "当前账号尚未开放手机控制，请联系管理员；这不是本机权限或配对失败。";
        }
        if (statusCode == 403 && "phone_account_unavailable".equals(errorCode)) {
            return "当前账号暂不可用，请检查账号状态或联系管理员。";
        }
        if (statusCode == 403) {
            return "账号未获手机控制授权，请联系管理员；本机权限入口仍可使用。";
        }
        if (statusCode == 409 && "runtime_identity_changed".equals(errorCode)) {
            return "执行服务已变更，请在 MCP 重新开启连接并确认人设；不会自动转移执行权限。";
        }
        if (statusCode == 503) {
            return "服务器手机控制服务暂不可用，请稍后刷新或联系管理员。本机权限无需重复授权。";
        }
        if (statusCode <= 0) {
            return "未连接到服务器，请检查网络后刷新；本机权限入口仍可使用。";
        }
        return "服务暂不可用，请稍后刷新或联系管理员；本机权限入口仍可使用。";
    }

    /**
     * The flags are checked in priority order: not ready wins over not enabled, so armed matters
     * only when ready and enabled are both true.
     */
    public static String label(boolean ready, boolean enabled, boolean armed) {
        if (!ready) return "服务未就绪";
        if (!enabled) return "未开启";
        return armed ? "本机执行中" : "本机待开启";
    }

    /**
     * Follows label case by case, but an enabled yet unarmed state gets its own hint, which warns
     * that tasks may queue.
     */
    public static String hint(boolean ready, boolean enabled, boolean armed) {
        if (!ready) return "请先检查手机控制服务连接；本机权限入口仍可使用";
        if (!enabled) return "在 MCP 中授权开启，沿用角色当前主服务商与模型";
        if (!armed) return "本机执行未开启，任务可能排队；请进入 MCP 重新开启并确认";
        return "本机执行已开启，沿用角色主服务商与模型；常驻通知可停止";
    }
}
