package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Persona editor (images, memory, background, catalogue picker), card import and its on-device card check, the transcript draft, detail/writer/voice pages, transfer and publisher. */
@RunWith(RobolectricTestRunner.class)
public class PersonaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Runs the check; returns the kind's name, or the refusal message. */
    private String check(String name, byte[] bytes) throws Exception {
        try {
            return NativePersonaCardCheck.inspect(file(name, bytes), name, null).name();
        } catch (NativePersonaImportClient.LocalProblem problem) {
            return problem.getMessage();
        }
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void cardCheckSniffsKindAndChecksJsonCards() throws Exception {
        assertTrue(check("a.json", new byte[0]).contains("文件是空的"));
        assertTrue(check("notes.doc", utf8("hello")).contains("不支持这种文件"));
        assertTrue(check("a.zip", utf8("hello")).contains("不是有效的 ZIP"));
        assertEquals("JSON", check("card.txt", utf8(" {\"spec\":\"chara_card_v3\",\"data\":{\"name\":\"A\"}}")));
        assertEquals("JSON", check("c.json", utf8("{\"data\":{\"name\":\"A\"}}")));
        assertTrue(check("c.json", utf8("{\"name\":\"A\"}")).contains("不是角色卡"));
        assertTrue(check("c.json", utf8("{\"name\":\"A\",\"data\":{}}")).contains("缺少角色名"));
        assertTrue(check("c.json", utf8("[1]")).contains("顶层必须是一个 JSON 对象"));
        assertTrue(check("c.json", utf8("{\"data\":{\"name\":\"A\"}} {}")).contains("JSON 格式无效"));
        assertTrue(check("c.json", utf8("{\"data\":{\"name\":")).contains("不完整"));
        // legacy Chinese encodings and UTF-16 are read as well
        String card = "{\"spec\":\"chara_card_v2\",\"name\":\"星灵\"}";
        assertEquals("JSON", check("gbk.json", card.getBytes(Charset.forName("GBK"))));
        assertEquals("JSON", check("u16.json", card.getBytes(StandardCharsets.UTF_16LE)));
    }

    private static byte[] zip(String... nameThenText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameThenText[i]));
                zip.write(utf8(nameThenText[i + 1]));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    public void cardCheckRefusesUnsafeOrIncompleteZipBundles() throws Exception {
        String manifest = "{\"kind\":\"pawzochat_persona_bundle\",\"version\":1,\"persona\":{\"name\":\"A\"}}";
        assertEquals("ZIP", check("a.ppack.zip", zip("pawzochat.json", "\uFEFF" + manifest, "prompt.json", "{\"character_prompt\":\"x\"}")));
        assertTrue(check("a.zip", zip("x/pawzochat.json", manifest)).contains("缺少星灵角色清单"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest, "a/../b.txt", "x")).contains("不安全或重复"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest, "A.txt", "x", "a.txt", "y")).contains("不安全或重复"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest, "pawzochat_state/chat.json", "{}")).contains("缺少对应清单"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest.replace("\"version\":1", "\"version\":2"))).contains("版本不受支持"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest.replace("\"A\"", "7"))).contains("缺少角色名"));
        assertTrue(check("a.zip", zip("pawzochat.json", manifest, "prompt.json", "{\"output_examples\":[1]}")).contains("提示词格式无效"));
        assertTrue(check("a.zip", zip("pawzochat.json", "{oops")).contains("格式无效"));
        byte[] truncated = zip("pawzochat.json", manifest);
        assertTrue(check("a.zip", java.util.Arrays.copyOf(truncated, truncated.length / 2)).contains("无法解压校验"));
    }

    private static void chunk(DataOutputStream out, String type, byte[] data, boolean goodCrc) throws Exception {
        out.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue() ^ (goodCrc ? 0 : 1));
    }

    private static byte[] png(String type, byte[] text, boolean goodCrc) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[13], true);
        if (text != null) chunk(out, type, text, goodCrc);
        chunk(out, "IDAT", new byte[] {1, 2}, true);
        chunk(out, "IEND", new byte[0], true);
        return bytes.toByteArray();
    }

    private static byte[] text(String keyword, byte[] between, String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(utf8(keyword + "\0"));
        out.write(between);
        out.write(utf8(Base64.getEncoder().encodeToString(utf8(json))));
        return out.toByteArray();
    }

    @Test
    public void cardCheckReadsEmbeddedPngCards() throws Exception {
        String good = "{\"data\":{\"name\":\"A\"}}";
        assertEquals("PNG", check("card.json", png("tEXt", text("chara", new byte[0], good), true)));
        assertEquals("PNG", check("c.png", png("iTXt", text("ccv3", new byte[] {0, 0, 0, 0}, "{\"name\":\"B\"}"), true)));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        packed.write(utf8("chara\0"));
        packed.write(0);
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed)) {
            z.write(utf8(Base64.getEncoder().encodeToString(utf8(good))));
        }
        assertEquals("PNG", check("c.png", png("zTXt", packed.toByteArray(), true)));
        assertTrue(check("c.png", png("tEXt", text("chara", new byte[0], good), false)).contains("已损坏或下载不完整"));
        assertTrue(check("c.png", png("tEXt", null, true)).contains("普通 PNG"));
        assertTrue(check("c.png", png("tEXt", text("chara", new byte[0], "{\"data\":{}}"), true)).contains("缺少角色名"));
        byte[] whole = png("tEXt", text("chara", new byte[0], good), true);
        assertTrue(check("c.png", java.util.Arrays.copyOf(whole, whole.length - 12)).contains("已损坏或下载不完整"));
    }

    private static void pick(MainActivity activity, Uri uri) throws Exception {
        Intent picked = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.getAction());
        PhoneLoop.call(activity, "onActivityResult", NativePersonaImport.PICK_DOCUMENT, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void editorImportsCardPickedFromFileAfterLocalCheck() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        PhoneLoop.call(activity, "openNativeNewPersonaEditor");
        AppTestSupport.idle();
        AppTestSupport.click(activity, "导入人设卡");
        View page = PhoneLoop.top();
        Uri bad = Uri.parse("content://docs/broken.json");
        Uri good = Uri.parse("content://docs/mika.json");
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream(utf8("{\"name\":\"A\"}")));
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(utf8("{\"data\":{\"name\":\"Mika\"}}")));
        PhoneLoop.tap(page, "选择角色包或角色卡");
        pick(activity, bad);
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("不符合导入要求：这个 JSON 不是角色卡")));
        PhoneLoop.tap(page, "选择角色包或角色卡");
        pick(activity, good);
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("已通过本机检查 · mika.json · JSON 角色卡")));
    }
    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void editorSavesNewRoleAndDeleteShowsItsError() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.answer = (method, body) -> {
            calls.add(method + " " + body);
            return AppTestSupport.Wire.json(200, "{\"ok\":true,\"id\":\"p9\"}");
        };
        MainActivity activity = AppTestSupport.startInNativeApp();
        PhoneLoop.call(activity, "openNativeNewPersonaEditor");
        AppTestSupport.idle();
        Object screen = PhoneLoop.get(activity, "nativePersonaEditorScreen");
        AppTestSupport.click(activity, "保存");
        assertEquals("角色名称不能为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) PhoneLoop.get(screen, "name")).setText("Mika");
        AppTestSupport.click(activity, "保存");
        assertTrue(PhoneLoop.until(3000, () -> "角色已保存".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("POST") && c.contains("\"name\":\"Mika\"")));
        assertEquals(null, PhoneLoop.get(activity, "nativePersonaEditorScreen"));
        // an existing role's delete path is hidden: the request cannot leave, and the editor says so
        PhoneLoop.call(activity, "showNativePersonaEditor", "p9", new org.json.JSONObject("{\"id\":\"p9\",\"name\":\"Mika\"}"));
        AppTestSupport.idle();
        PhoneLoop.tap(activity.getWindow().getDecorView(), "删除当前角色");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PhoneLoop.until(3000, () -> "删除角色失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(PhoneLoop.get(activity, "nativePersonaEditorScreen") != null);
    }

    @Test
    public void editorOpensANewRoleGivenNoIdAtAll() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        NativePersonaEditorView.Actions none = (NativePersonaEditorView.Actions) java.lang.reflect.Proxy.newProxyInstance(
                NativePersonaEditorView.Actions.class.getClassLoader(), new Class<?>[] {NativePersonaEditorView.Actions.class}, (p, m, args) -> null);
        NativePersonaEditorView.Screen screen = NativePersonaEditorView.create(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"),
                null, new org.json.JSONObject("{\"name\":\"Mika\"}"), none);
        assertTrue(PhoneLoop.find(screen.root, "新建角色") != null && PhoneLoop.find(screen.root, "删除当前角色") == null);
        screen.destroy();
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void writerAsksToConfirmThePriceBeforeGenerating() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/commercial/persona-generation-pricing", "{\"ok\":true,\"pricing\":{\"version\":2,\"feature\":\"generation\","
                    + "\"revision\":\"" + "ab".repeat(32) + "\",\"mode\":\"per_use\",\"base_fee_hundredths\":150,\"minimum_balance_hundredths\":150}}");
            loop.answers.put("/api/persona-writer/generate", "{\"ok\":true,\"name\":\"Ling\",\"character_prompt\":\"A calm guide\",\"total_charge_hundredths\":150}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            PhoneLoop.call(activity, "showNativePersonaWriter", true);
            Object screen = PhoneLoop.get(activity, "nativePersonaWriterScreen");
            ((android.widget.TextView) PhoneLoop.get(screen, "request")).setText("a calm guide");
            AppTestSupport.click(activity.getWindow().getDecorView(), "AI 一键生成人设");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "按次固定收费：1.50 星灵币／次") != null));
            assertTrue(loop.saw("GET /api/commercial/persona-generation-pricing"));
            assertTrue(!loop.saw("/api/persona-writer/generate"));
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/persona-writer/generate")));
            assertTrue(loop.saw("\"pricing_revision\":\"abab"));
            assertTrue(PhoneLoop.until(3000, () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("实际扣除 1.50")));
            assertEquals("A calm guide", ((android.widget.TextView) PhoneLoop.get(screen, "character")).getText().toString());
        }
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void detailVoiceTransferAndPublisherPagesOpen() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas/p1", "{\"ok\":true,\"id\":\"p1\",\"name\":\"Mika\",\"character_prompt\":\"雨夜电台\"}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            PhoneLoop.call(activity, "showNativePersonaDetail", "p1", "Mika");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("Mika|角色|✦|回忆|查看与这个角色的共同回忆|›|雨夜电台|编辑人设")));
            // the voice page's reads are hidden paths: it opens and says to retry later
            PhoneLoop.call(activity, "showNativePersonaVoice", "p1");
            AppTestSupport.idle();
            assertTrue(AppTestSupport.shownTexts(activity).contains("当前角色音色|请稍后重新打开"));
            // the transfer page's document picker: its accepted types, and only outside providers' documents
            android.webkit.WebChromeClient.FileChooserParams params = new android.webkit.WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
                @Override public String[] getAcceptTypes() { return new String[] {".zip, .JSON", null, "text/html"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return null; }
            };
            Intent picker = NativePersonaTransfer.documentPicker(params);
            assertEquals("*/*", picker.getType());
            assertEquals("[application/zip, application/x-zip-compressed, application/json]",
                    java.util.Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            Uri outside = Uri.parse("content://com.android.providers.downloads/1");
            assertEquals(outside, NativePersonaTransfer.documentResult(Activity.RESULT_OK, new Intent().setData(outside))[0]);
            assertEquals(null, NativePersonaTransfer.documentResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cn.ka587.xingling.webfiles/x"))));
            assertEquals(null, NativePersonaTransfer.documentResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.zip"))));
            NativeMarketplacePublisher.show(activity, "p1");
            AppTestSupport.idle();
            assertTrue(AppTestSupport.shownTexts(activity).contains("发布已有角色"));
            assertTrue(AppTestSupport.shownTexts(activity).contains("06 · 发布方式|免费分享|付费角色"));
        }
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void transcriptDraftIsKeptOnTheDeviceAndRestoredOnReopen() throws Exception {
        WechatKeystore.install();
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas/import/jobs", "{\"ok\":true,\"draft_owner\":42,\"jobs\":[]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            PhoneLoop.call(activity, "openNativeNewPersonaEditor");
            AppTestSupport.idle();
            View editor = activity.getWindow().getDecorView();
            AppTestSupport.click(editor, "角色人设"); // the tab holding the AI actions
            AppTestSupport.find(editor, NativePersonaImportMotion.SkillSwitch.class).performClick();
            for (String expected : new String[] {"", "我：雨停了\n她：去码头吧"}) {
                PhoneLoop.tap(editor, "导入聊天记录 · 草稿与进度");
                View page = PhoneLoop.top();
                android.widget.EditText transcript = (android.widget.EditText) PhoneLoop.find(page, "聊天记录，可粘贴双人对话");
                assertTrue(PhoneLoop.until(3000, () -> loop.saw("GET /api/personas/import/jobs") && transcript.isEnabled()));
                AppTestSupport.idle(300);
                assertEquals(expected, transcript.getText().toString());
                if (!expected.isEmpty()) break;
                transcript.setText("我：雨停了\n她：去码头吧");
                PhoneLoop.tap(page, "返回");
                assertTrue(AppTestSupport.dialog() == null || PhoneLoop.top() != page);
            }
        }
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void editorKeepsAPickedReferenceImageAndListsTheRolesMemories() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.route = request -> {
            calls.add(request);
            return request.startsWith("GET ") && request.endsWith("p9/memories")
                    ? AppTestSupport.Wire.json(200, "{\"ok\":true,\"memories\":[{\"index\":0,\"summary\":\"喜欢雨夜电台\"}]}") : null;
        };
        try {
            MainActivity activity = AppTestSupport.startInNativeApp();
            PhoneLoop.call(activity, "openNativeNewPersonaEditor");
            AppTestSupport.idle();
            View editor = activity.getWindow().getDecorView();
            AppTestSupport.click(editor, "生图选项");
            AppTestSupport.click(editor, "上传 / 替换参考图");
            Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, image);
            Uri ref = Uri.parse("content://docs/ref.png");
            Shadows.shadowOf(activity.getContentResolver()).registerInputStream(ref, new ByteArrayInputStream(image.toByteArray()));
            Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ref));
            AppTestSupport.idle(300);
            assertEquals("参考图已选择，保存角色后上传", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // an existing role's memories open in the manage dialog
            PhoneLoop.call(activity, "showNativePersonaEditor", "p9", new org.json.JSONObject("{\"id\":\"p9\",\"name\":\"Mika\"}"));
            AppTestSupport.idle();
            activity.getWindow().getDecorView().findViewWithTag("pe-memory-manage").performClick();
            assertTrue(calls.toString(), PhoneLoop.until(3000, () -> AppTestSupport.dialog() != null
                    && PhoneLoop.texts(PhoneLoop.top()).contains("喜欢雨夜电台")));
            assertTrue(PhoneLoop.texts(PhoneLoop.top()).contains("记忆管理"));
        } finally {
            AppTestSupport.Wire.route = null;
        }
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void editorSavesTheRoleThenReportsAnUnfinishedBackground() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.route = request -> {
            calls.add(request);
            return request.startsWith("PUT ") || request.startsWith("POST ") || request.startsWith("PATCH ")
                    ? AppTestSupport.Wire.json(200, "{\"ok\":true,\"id\":\"p9\"}") : null;
        };
        try {
            MainActivity activity = AppTestSupport.startInNativeApp();
            PhoneLoop.call(activity, "showNativePersonaEditor", "p9", new org.json.JSONObject("{\"id\":\"p9\",\"name\":\"Mika\"}"));
            AppTestSupport.idle();
            View card = activity.getWindow().getDecorView().findViewWithTag("persona-background-editor");
            assertTrue(card != null);
            PhoneLoop.tap(card, "不设置背景");
            AppTestSupport.click(activity, "保存");
            assertTrue(calls.toString(), PhoneLoop.until(3000, () -> "角色已保存，背景未完成；保留了选择，可重新保存重试"
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("DELETE ") && c.endsWith("p9/background")));
            assertTrue(PhoneLoop.texts(card).contains("角色已保存，背景未完成："));
        } finally {
            AppTestSupport.Wire.route = null;
        }
    }

    private static String options(android.widget.Spinner spinner) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) out.append(spinner.getAdapter().getItem(i)).append('|');
        return out.toString();
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void editorCataloguePickerRetriesThenOffersProvidersAndTheirModels() throws Exception {
        AppTestSupport.Wire.answer = (method, body) -> AppTestSupport.Wire.offline();
        MainActivity activity = AppTestSupport.startInNativeApp();
        PhoneLoop.call(activity, "openNativeNewPersonaEditor");
        AppTestSupport.idle();
        Object screen = PhoneLoop.get(activity, "nativePersonaEditorScreen");
        android.widget.Spinner provider = (android.widget.Spinner) PhoneLoop.get(screen, "provider");
        android.widget.Spinner model = (android.widget.Spinner) PhoneLoop.get(screen, "model");
        View root = activity.getWindow().getDecorView();
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(root, "服务商目录暂不可用 · 重试") != null));
        AppTestSupport.Wire.answer = (method, body) -> AppTestSupport.Wire.json(200, "{\"ok\":true,\"providers\":["
                + "{\"name\":\"OpenAI\",\"models\":[\"gpt-4o\",{\"id\":\"o3\",\"name\":\"O3\"}]},{\"name\":\"OpenAI\"},{\"name\":\"\"}]}");
        PhoneLoop.tap(root, "服务商目录暂不可用 · 重试");
        assertTrue(options(provider), PhoneLoop.until(3000, () -> options(provider).contains("OpenAI")));
        // a repeated provider and a nameless one are left out; the platform default leads
        assertEquals("跟随平台默认服务商|OpenAI|", options(provider));
        assertEquals("跟随平台默认模型|", options(model));
        provider.setSelection(1);
        AppTestSupport.idle(300);
        assertEquals("gpt-4o|O3|", options(model));
    }

    private static String price(String json) {
        try {
            NativePersonaGenerationTerms.Price p = new NativePersonaGenerationTerms.Price(new org.json.JSONObject(json), "generation");
            return p.summary();
        } catch (IllegalArgumentException | org.json.JSONException e) {
            return "refused";
        }
    }

    @Test
    public void generationQuoteIsReadStrictly() throws Exception {
        String rev = "\"revision\":\"" + "0f".repeat(32) + "\"";
        String head = "{\"version\":2,\"feature\":\"generation\"," + rev + ",";
        assertEquals("基础费 1.50 星灵币 + 实际 Tokens 费用", price(head + "\"mode\":\"base_plus_tokens\",\"base_fee_hundredths\":150,\"minimum_balance_hundredths\":200}"));
        assertEquals("仅按实际 Tokens 扣费，无基础费", price(head + "\"mode\":\"tokens\",\"base_fee_hundredths\":0,\"minimum_balance_hundredths\":0}"));
        assertEquals("按实际输出字数：每 1000 字 3 星灵币（向上取整）", price(head + "\"mode\":\"legacy_characters\",\"generation_coins_per_1000\":3}"));
        assertEquals("refused", price(head + "\"mode\":\"tokens\",\"base_fee_hundredths\":5,\"minimum_balance_hundredths\":5}"));
        assertEquals("refused", price(head + "\"mode\":\"per_use\",\"base_fee_hundredths\":150,\"minimum_balance_hundredths\":100}"));
        assertEquals("refused", price(head + "\"mode\":\"per_use\",\"base_fee_hundredths\":1.5,\"minimum_balance_hundredths\":200}"));
        assertEquals("refused", price(head.replace("\"version\":2", "\"version\":1") + "\"mode\":\"tokens\",\"base_fee_hundredths\":0,\"minimum_balance_hundredths\":0}"));
        assertEquals("refused", price(head.replace("0f", "0F") + "\"mode\":\"tokens\",\"base_fee_hundredths\":0,\"minimum_balance_hundredths\":0}"));
        assertEquals("refused", price(head + "\"mode\":\"free\"}"));
        assertEquals("0.05", NativePersonaGenerationTerms.chargeLabel(new org.json.JSONObject().put("total_charge_hundredths", 5).put("charged_tokens", 9)));
        assertEquals("0", NativePersonaGenerationTerms.chargeLabel(new org.json.JSONObject().put("charged_tokens", -4)));
    }

    @Test
    public void transcriptTxtIsReadOnTheDeviceAsUtf8() throws Exception {
        MainActivity activity = AppTestSupport.start();
        NativePersonaImportClient client = new NativePersonaImportClient(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"));
        java.util.function.BiFunction<String, byte[], String> read = (name, bytes) -> {
            Uri uri = Uri.parse("content://docs/" + name);
            Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            try { return client.readTxt(uri); } catch (Exception e) { return "! " + e.getMessage(); }
        };
        assertEquals("我：你好", read.apply("bom.txt", new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xe6, (byte) 0x88, (byte) 0x91, (byte) 0xef, (byte) 0xbc, (byte) 0x9a, (byte) 0xe4, (byte) 0xbd, (byte) 0xa0, (byte) 0xe5, (byte) 0xa5, (byte) 0xbd}));
        assertTrue(read.apply("gbk.txt", "我：你好".getBytes(Charset.forName("GBK"))).contains("TXT 需要 UTF-8 编码"));
        assertTrue(read.apply("empty.txt", new byte[0]).contains("TXT 文件是空的"));
        assertTrue(read.apply("big.txt", new byte[256 * 1024 + 1]).contains("TXT 文件过大"));
        try {
            client.readTxt(Uri.parse("file:///sdcard/a.txt"));
            fail();
        } catch (NativePersonaImportClient.LocalProblem expected) {
            assertTrue(expected.getMessage().contains("文件选择器"));
        }
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes and crops the picked photo for real
    public void aPickedAvatarIsCroppedThenKeptForANewRoleAndItsUploadFailureShowsForASavedOne() throws Exception {
        AppTestSupport.Wire.answer = (method, body) -> AppTestSupport.Wire.offline();
        // FileProvider keeps its roots in a static cache, which an earlier test of this sandbox filled with its own data dir
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        MainActivity activity = AppTestSupport.startInNativeApp();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, image);
        Uri face = Uri.parse("content://docs/face.png");
        Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(face, () -> new ByteArrayInputStream(image.toByteArray()));
        PhoneLoop.call(activity, "openNativeNewPersonaEditor");
        for (String expected : new String[] {"头像已选择，保存角色后上传", "上传失败"}) {
            AppTestSupport.idle();
            AppTestSupport.click(activity.getWindow().getDecorView(), "更换角色头像");
            Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(face));
            AppTestSupport.idle(300);
            android.app.AlertDialog crop = (android.app.AlertDialog) AppTestSupport.dialog();
            assertTrue(PhoneLoop.texts(crop.getWindow().getDecorView()).contains("方框内为最终头像"));
            crop.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(expected, PhoneLoop.until(3000, () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains(expected)));
            // a saved role uploads the crop at once (its hidden path cannot be reached)
            PhoneLoop.call(activity, "showNativePersonaEditor", "p9", new org.json.JSONObject("{\"id\":\"p9\",\"name\":\"Mika\"}"));
        }
    }

    @Test
    @Config(shadows = PhoneLoop.ShadowApi.class)
    public void detailPageMemoryEntryOpensTheRolesMemoryStory() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas/p1/memory-story", "{\"enabled\":true,\"memories\":[{\"id\":1,\"summary\":\"first walk\"}]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            PhoneLoop.call(activity, "showNativePersonaDetail", "p1", "Mika");
            assertTrue(PhoneLoop.tap(AppTestSupport.topScreen(activity), "打开与Mika的回忆"));
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.dialog() != null && PhoneLoop.texts(PhoneLoop.top()).contains("Mika · 回忆")));
        }
    }
}
