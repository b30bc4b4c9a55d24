/*
 * Profile-screen callbacks forwarded to MainActivity: close, avatar picking, opening the
 * account-centre settings detail, and logout.
 */
package cn.ka587.xingling;

class NativeProfileActions implements NativeProfileView.Actions {
        final MainActivity activity;

        NativeProfileActions(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void close() {
            activity.closeNativeProfile();
        }

        @Override
        public void chooseAvatar() {
            // If the image picker launcher was never registered, choosing an avatar does nothing.
            if (activity.profileImagePickerLauncher != null) {
                activity.profileImagePickerLauncher.launch("image/*");
            }
        }

        @Override
        public void openAccount() {
            activity.showNativeSettingsDetail("settingsAccountCenter");
        }

        @Override
        public void logout() {
            activity.performLogout();
        }
    }
