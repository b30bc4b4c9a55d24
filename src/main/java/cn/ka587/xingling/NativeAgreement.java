/*
 * Supplies the user-agreement text and a fingerprint of it. text returns the trimmed
 * server-configured agreement or, failing that, a built-in default; fingerprint turns any content
 * into a digest so equal trimmed text always yields the same string.
 */
package cn.ka587.xingling;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class NativeAgreement {
    /**
     * Ten numbered sections joined by blank lines.
     */
    private static final String DEFAULT_TEXT = String.join(
        "\n\n",
        "一、服务说明与适用年龄\n星灵AI提供人工智能角色聊天、语音、图片生成及相关互动服务。AI生成内容可能存在错误或不适当信息，不构成医疗、法律、金融或其他专业建议。本服务仅面向已满18周岁的用户。",
        "二、账号与使用安全\n您应妥善保管账号和登录凭证，并对账号下的操作负责。请勿提交密码、身份证号、银行卡号等敏感信息。发现账号异常时，请立即修改密码并联系平台。",
        "三、AI内容与角色互动\n角色、人设、情绪、记忆和回复均属于虚拟内容。AI可能产生不准确、不完整或与现实不符的回复，请独立判断。平台会持续改进内容安全措施，但无法保证完全拦截所有不当内容。",
        "四、数据与权限使用\n聊天文字、您主动上传的图片或语音会通过加密网络发送至平台及所选AI服务商以完成对应功能。消息通知仅用于角色消息提醒；麦克风仅在您使用语音消息或语音通话时调用；相机和相册通过系统选择器按次使用。电池无限制和自启动仅用于提高后台消息到达率，您可随时在系统设置中关闭。",
        "五、付费、余额与虚拟转账\n长期tokens、聊天余额、角色转账和其他虚拟权益仅用于平台内功能，不等同现金、存款或金融产品。具体扣费、退款和失败返还以页面规则及实际账单记录为准。请在确认金额与用途后操作。",
        "六、用户行为规范\n不得利用本服务实施违法活动、侵害他人权益、传播违法或恶意内容、绕过安全限制、攻击服务、批量滥用接口，或诱导AI执行虚假支付和越权操作。平台可依法限制或终止违规账号。",
        "七、知识产权与用户内容\n软件代码、界面、图标和平台内容受法律保护。您应确保上传的人设、图片、音频和其他内容拥有合法权利；为提供、展示和处理相应功能，您授权平台在服务范围内存储、转换和传输这些内容。",
        "八、服务可用性与责任限制\n网络、设备系统、第三方AI或语音服务可能导致延迟、中断或结果失败。平台会采取合理措施恢复服务，但不对超出合理控制范围的中断作绝对保证。",
        "九、协议更新与终止\n管理员可在后台更新本协议；内容发生变化时，软件会再次提示确认。您可以停止使用并退出账号。继续使用更新后的服务表示您接受更新内容。",
        "十、隐私与联系\n平台仅在实现功能、保障安全、计费和履行法律义务所必需的范围内处理数据。关于账号、隐私、费用或内容问题，请通过软件内“使用帮助”或用户后台联系平台。"
    );

    private NativeAgreement() {}

    static String text(JSONObject config) {
        // A null config, a missing key or whitespace-only text all fall back to the default.
        String configured = config == null ? "" : config.optString("user_agreement", "").trim();
        return configured.isEmpty() ? DEFAULT_TEXT : configured;
    }

    static String defaultText() {
        return DEFAULT_TEXT;
    }

    static String fingerprint(String content) {
        // Trimming first means surrounding whitespace does not change the fingerprint; null hashes
        // the same as "".
        String normalized = content == null ? "" : content.trim();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            for (byte value : hash) hex.append(String.format("%02x", value & 0xff));
            return hex.toString();
        } catch (Exception exception) {
            // Fallback if SHA-256 is unavailable: a decimal String hashCode, which never matches
            // the hex form.
            return String.valueOf(normalized.hashCode());
        }
    }
}
