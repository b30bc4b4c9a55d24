/*
 * Forwards each API response it receives to the screen it was built with, through that screen's
 * handleCustomApiRental.
 */
package cn.ka587.xingling;

public final class NativeSettingsRentalExpiryCallback implements NativeApiClient.JsonCallback {
  private final NativeSettingsDetailView.Screen screen;

  public NativeSettingsRentalExpiryCallback(NativeSettingsDetailView.Screen screen) {
    this.screen = screen;
  }

  @Override
  public void onResult(NativeApiClient.Response response) {
    screen.handleCustomApiRental(response);
  }
}
