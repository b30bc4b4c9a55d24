/*
 * Holds fixed rule texts for outfit materials and builds a one-line progress label for a single
 * material key from a JSON object of per-key counts.
 */
package cn.ka587.xingling;

import org.json.JSONObject;

final class OutfitMaterialStatus {
    /**
     * Each rule text has its own opening segment followed by the same text as DYNAMIC_RULES, so a
     * change to that shared text must be made in all three.
     */
    static final String PRIVATE_RULES =
            "\u56fe\u7247\u88c5\u626e\u6bcf\u5957 1 \u5f20\u3002"
                    + "\u52a8\u6001\u88c5\u626e\u9700\u8981 1 \u5f20\u5c01\u9762\u56fe"
                    + "\u53ca\u81f3\u5c11 4 \u6bb5\u4e0d\u540c\u7684 MP4\uff1a"
                    + "\u5165\u573a\u548c\u547c\u5438\u5404 1 \u6bb5\uff08\u514d\u8d39\uff09"
                    + "\u3001\u60c5\u7eea\u548c\u5173\u952e\u8bcd\u5404\u81f3\u5c11 1 \u6bb5\u3002"
                    + "\u5355\u6bb5\u5c0f\u4e8e 50 MB\u3002";
    static final String PUBLISHED_RULES =
            "\u56fe\u7247\u88c5\u626e\uff1a\u6bcf\u5957 1 \u5f20\uff0c0\u201310 \u661f\u7075\u5e01\u3002"
                    + "\u52a8\u6001\u88c5\u626e\u9700\u8981 1 \u5f20\u5c01\u9762\u56fe"
                    + "\u53ca\u81f3\u5c11 4 \u6bb5\u4e0d\u540c\u7684 MP4\uff1a"
                    + "\u5165\u573a\u548c\u547c\u5438\u5404 1 \u6bb5\uff08\u514d\u8d39\uff09"
                    + "\u3001\u60c5\u7eea\u548c\u5173\u952e\u8bcd\u5404\u81f3\u5c11 1 \u6bb5\u3002"
                    + "\u5355\u6bb5\u5c0f\u4e8e 50 MB\u3002";
    private static final String DYNAMIC_RULES =
            "\u52a8\u6001\u88c5\u626e\u9700\u8981 1 \u5f20\u5c01\u9762\u56fe"
                    + "\u53ca\u81f3\u5c11 4 \u6bb5\u4e0d\u540c\u7684 MP4\uff1a"
                    + "\u5165\u573a\u548c\u547c\u5438\u5404 1 \u6bb5\uff08\u514d\u8d39\uff09"
                    + "\u3001\u60c5\u7eea\u548c\u5173\u952e\u8bcd\u5404\u81f3\u5c11 1 \u6bb5\u3002"
                    + "\u5355\u6bb5\u5c0f\u4e8e 50 MB\u3002";

    private OutfitMaterialStatus() {
    }

    static String label(JSONObject status, String key) {
        // The minimum is 1 for every key, so a count of 0 reports one missing item and any count
        // of 1 or more is complete.
        int minimum = "background".equals(key) ? 1 : 1;
        // The background key takes a different unit suffix from the video keys.
        String unit = "background".equals(key) ? " \u5f20" : " \u6bb5";
        // entrance and idle get an extra suffix appended at the very end of the label.
        boolean free = "entrance".equals(key) || "idle".equals(key);
        String name;
        switch (key) {
            case "entrance": name = "\u5165\u573a\u89c6\u9891"; break;
            case "idle": name = "\u547c\u5438\u89c6\u9891"; break;
            case "emotion": name = "\u60c5\u7eea\u89c6\u9891"; break;
            case "keyword": name = "\u5173\u952e\u8bcd\u89c6\u9891"; break;
            case "background": name = "\u56fe\u7247"; break;
            // Unknown keys produce an empty label rather than an error.
            default: return "";
        }
        // A null status or absent key gives -1, which selects the bare requirement text instead of
        // a count.
        int count = status == null ? -1 : status.optInt(key, -1);
        // Example: emotion with count 0 gives the added text 0/1 plus a missing part of 1 with the
        // video unit; with count 3 it gives 3/1 and no missing part.
        String value = count < 0
                ? "\u9700\u8981 " + minimum + unit
                : "\u5df2\u6dfb\u52a0 " + count + "/" + minimum
                + (count >= minimum ? "" : " \u00b7 \u8fd8\u7f3a "
                + (minimum - count) + unit);
        return name + "\uff1a" + value + (free ? " \u00b7 \u514d\u8d39" : "");
    }
}
