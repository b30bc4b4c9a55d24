package cn.ka587.xingling;

/** Sanitizes untrusted QQ display fields before they are rendered. */
public final class NativeQqDisplayText {
  private NativeQqDisplayText() {}

  /** Nickname without control or format characters; falls back when empty or id-like. */
  public static String name(String value) {
    if (value == null) return "未提供昵称";
    StringBuilder out = new StringBuilder();
    // Control and format characters are removed before the 80-code-point cap, so hidden characters
    // do not use up the limit.
    value.codePoints()
        .filter(c -> !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)
        .limit(80)
        .forEach(out::appendCodePoint);
    String clean = out.toString().trim();
    // Text that looks like JSON, an id field name, or a long opaque token is treated as no
    // nickname.
    if (clean.isEmpty() || clean.startsWith("{") || clean.startsWith("[")
        || clean.contains("member_openid") || clean.contains("join_request_id")
        || clean.matches("[A-Za-z0-9_-]{24,}")) return "未提供昵称";
    return clean;
  }

  /** Well-formed QQ numbers are shown as is; malformed ids remain unavailable. */
  public static String qq(String id) {
    // Accepts 5 to 20 digits with no leading zero.
    return id != null && id.matches("[1-9][0-9]{4,19}") ? id : "未提供 QQ 号码";
  }

  /** Shows a date-time string as "MM-dd HH:mm:ss"; anything else is reported as unknown. */
  public static String time(String value) {
    if (value == null) return "时间未知";
    // Keeps month-day and time only, dropping the year and any fraction or zone suffix.
    if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}[ T][0-9]{2}:[0-9]{2}:[0-9]{2}.*"))
      return value.substring(5, 19).replace('T', ' ');
    return "时间未知";
  }
}
