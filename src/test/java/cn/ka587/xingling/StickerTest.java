package cn.ka587.xingling;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stickers in the chat's emoji picker: the account's sticker groups, a tapped sticker sent through the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")
public class StickerTest {
    @After
    public void clear() {
        AppTestSupport.Wire.route = null;
    }

    @Test
    public void thePickerShowsTheStickerGroupsAndSendsATappedStickerThroughTheChat() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            loop.files.put("/stickers/cat.png", png.toByteArray());
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = PhoneLoop.chat(a, "p1");
            // the groups the sticker settings page manages, answered on their hidden path
            AppTestSupport.Wire.route = r -> "GET ".equals(r) ? AppTestSupport.Wire.json(200, "{\"groups\":[{\"name\":\"猫猫\","
                    + "\"emotions\":[{\"name\":\"开心\",\"images\":[\"" + loop.base() + "/stickers/cat.png\"]}]}]}") : null;
            PhoneLoop.tap((View) PhoneLoop.get(chat, "root"), "表情");
            View picker = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(picker).contains("猫猫")
                    && PhoneLoop.find(picker, "开心").hasOnClickListeners()));
            PhoneLoop.find(picker, "开心").performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/conversations/p1/messages")));
        }
    }
}
