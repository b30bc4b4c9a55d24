/*
 * Holds fixed user-facing guidance, in Chinese, on choosing a chat service and model for phone
 * control and on testing that choice.
 */
package cn.ka587.xingling;

public final class NativePhoneProviderGuide {

    private NativePhoneProviderGuide() {
    }

    /**
     * Returns one constant string of paragraphs separated by blank lines; nothing is computed or
     * read.
     */
    public static String overview() {
        return "手机控制 · 如何选择服务商\n"
                + "优先选择能稳定输出工具调用或结构化操作指令的对话模型；看图操作还需要当前主模型支持图片输入。仅生图、语音模型不适合。\n\n"
                + "MiMo、DeepSeek、GPT 系列可作为候选，请按具体模型及接入渠道确认能力，名称不代表已通过手机任务实测。纯文本模型只能使用其支持的页面信息，不能当作识图模型。\n\n"
                + "手机控制沿用当前角色选择的主服务商和模型，不会因为切换模型就偷偷换到另一家。平台服务按实际 Tokens 和计费规则扣星灵币；自定义 API 由您选择的服务商计费。\n\n"
                + "选择后建议先测试“打开一个应用”，再测试“下滑一次”。若提示不支持工具、图片或用量缺失，请更换有对应能力的具体模型；未提供的用量会标为未知，不会伪造缓存数字。";
    }
}
