package cn.ka587.xingling;

/** Limits for chat image attachments: 9 images, 10 MB each, 30 MB per message, image types only. */
final class NativeAttachmentPolicy {
    static final int MAX_IMAGES = 9;
    static final long MAX_IMAGE_BYTES = 10L * 1024 * 1024;
    static final long MAX_TOTAL_BYTES = 30L * 1024 * 1024;

    private NativeAttachmentPolicy() {
    }

    /**
     * count images are already staged holding bytes in total; add is the size of the next one. An
     * empty file, a 10th image, a file over 10 MB or a total over 30 MB is refused.
     */
    static boolean canAdd(int count, long bytes, long add) {
        return count >= 0 && count < MAX_IMAGES && add > 0 && add <= MAX_IMAGE_BYTES
                && bytes >= 0 && bytes + add <= MAX_TOTAL_BYTES;
    }

    /** The decoded image types the upload names (see NativeChatAttachments.ext). */
    static boolean safeMime(String mime) {
        if (mime == null) return false;
        switch (mime.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "image/jpeg":
            case "image/jpg":
            case "image/png":
            case "image/webp":
            case "image/gif":
            case "image/heic":
            case "image/heif":
            case "image/avif":
            case "image/bmp":
                return true;
            default:
                return false;
        }
    }
}
