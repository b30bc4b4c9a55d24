package cn.ka587.xingling;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCareAppearance {
  /**
   * Returns 0, meaning no choice, when the account or preference is missing, disabled, or the id
   * is negative.
   */
  private static long chosenId(JSONObject account) {
    JSONObject preference = account == null ? null
        : account.optJSONObject("preference");
    return preference != null && preference.optBoolean("enabled", false)
        ? Math.max(0L, preference.optLong("outfit_id")) : 0L;
  }

  static long chatSelection(JSONObject account) {
    long id = chosenId(account);
    if (id == 0) return 0L;
    JSONObject active = account.optJSONObject("active");
    // A missing selectable flag counts as true for the active outfit.
    return active != null && active.optLong("id") == id &&
        active.optBoolean("selectable", true) ? id : 0L;
  }

  static long catalogSelection(JSONObject account) {
    long id = chosenId(account);
    if (id == 0) return 0L;
    JSONArray outfits = account.optJSONArray("items");
    if (outfits == null) return 0L;
    for (int index = 0; index < outfits.length(); index++) {
      JSONObject item = outfits.optJSONObject(index);
      // Here selectable must be explicitly true. Unlike chatSelection, a missing flag rejects the
      // item.
      if (item != null && item.optLong("id") == id &&
          item.optBoolean("selectable", false)) return id;
    }
    return 0L;
  }

  private NativeCareAppearance() {
  }
}
