package cn.ka587.xingling;

import android.graphics.drawable.Drawable;

import java.util.function.Consumer;

/**
 * The signed-in user's avatar for the Kotlin floating chat. PhonePersonaChatApi.userAvatar calls
 * load by reflection; it reads the account avatar through the client the phone pages remembered
 * for the overlay, and calls back with null when there is no client or no signed-in account.
 */
public final class NativeOverlayUserAvatar {
    private NativeOverlayUserAvatar() {}

    public static void load(Consumer<Drawable> callback) {
        NativeApiClient api = NativePhonePages.overlayApi;
        if (api == null) {
            callback.accept(null);
            return;
        }
        NativeAccountAvatar.overlay(api, callback::accept);
    }
}
