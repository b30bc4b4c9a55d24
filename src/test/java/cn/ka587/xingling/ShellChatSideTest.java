package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The shell's helpers that chat and persona screens call. Where MainActivity opens those screens only after the
 * server has answered (a chat row, a loaded persona), the test hands over what the server would have sent, through
 * MainActivity's own opener.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellChatSideTest {

    private static Object open(MainActivity a, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(a, args);
        AppTestSupport.idle();
        return null;
    }

    @Test
    public void personaEditorCarriesThePhoneVoiceEntryWhoseReadShowsItsError() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        open(a, "showNativePersonaEditor", new Class<?>[]{String.class, JSONObject.class},
                "p1", new JSONObject().put("id", "p1").put("name", "Ann"));
        String shown = AppTestSupport.texts(AppTestSupport.topScreen(a));
        assertTrue(shown, shown.contains("\u8bed\u97f3\u6d88\u606f\u58f0\u97f3")); // label renamed by the entry
        AppTestSupport.click(AppTestSupport.topScreen(a), "\u5b9e\u65f6\u901a\u8bdd\u97f3\u8272  \u203a");
        assertEquals("\u65e0\u6cd5\u8bfb\u53d6\u7535\u8bdd\u97f3\u8272", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customMcpCardOpensItsPanelWhichShowsTheListError() {
        MainActivity a = AppTestSupport.startInNativeApp();
        a.showNativeSettingsDetail("settingsPlugins");
        AppTestSupport.idle();
        LinearLayout section = new LinearLayout(a);
        ((android.view.ViewGroup) AppTestSupport.topScreen(a)).addView(section);
        NativeCustomMcp.attach(a, a.documentApi(), section);
        AppTestSupport.click(section, "\u81ea\u5b9a\u4e49 MCP");
        assertTrue(AppTestSupport.shownTexts(a).contains("\u65e0\u6cd5\u8bfb\u53d6\u63d2\u4ef6"));
    }

    @Test
    public void aiChatFileCardRendersAndOpeningItShowsTheSessionError() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        open(a, "showNativeChat", new Class<?>[]{String.class, String.class}, "p1", "Ann");
        Field f = MainActivity.class.getDeclaredField("nativeChatScreen");
        f.setAccessible(true);
        Object chat = f.get(a);
        String stored = "xl-ai-0123456789abcdef0123456789abcdef.html";
        JSONObject file = new JSONObject().put("type", "file").put("path", stored).put("name", "report.html")
                .put("download_url", "/api/files/p1/" + stored).put("size", 2048);
        assertTrue(NativeAiChatFiles.render(chat, new JSONObject().put("content", new JSONArray().put(file)), "assistant"));
        AppTestSupport.click(AppTestSupport.topScreen(a), "report.html");
        // no session cookie can stand for the hidden (empty) host, so the card refuses before downloading
        assertEquals("\u8bf7\u91cd\u65b0\u8fdb\u5165\u4f1a\u8bdd\uff0c\u518d\u6253\u5f00\u9644\u4ef6\u3002", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
    public void keywordCallReportRetriesWhileTheServerIsSyncingThenStops() {
        List<String> posts = new CopyOnWriteArrayList<>();
        AppTestSupport.Wire.answer = (method, body) -> {
            if (!"POST".equals(method) || !body.has("trigger_id")) return AppTestSupport.Wire.offline();
            posts.add(body.optString("text"));
            return AppTestSupport.Wire.json(409, "{\"error\":\"\u89d2\u8272\u6b63\u5728\u540c\u6b65\"}");
        };
        MainActivity a = AppTestSupport.startInNativeApp();
        NativeKeywordCall.afterReply(a, a.documentApi(), "p1", "call me", "r1");
        AppTestSupport.idle(4000);
        assertEquals(List.of("call me", "call me", "call me", "call me"), posts);
    }
}
