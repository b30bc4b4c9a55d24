package cn.ka587.xingling;

/** Opens the user's own home page from the square. */
final class CreatorSquareProfile {
    static void attach(NativeCreatorCommunity community, NativeCreatorCommunity.Page page,
                       NativeApiClient api) {
        page.title.setText("我的主页");
        // Leaving this page detaches it from the square through the community.
        page.exit = () -> community.detachSquareProfile(page);
        NativeCreatorHome.attach(community, page, 0);
    }

    private CreatorSquareProfile() {}
}
