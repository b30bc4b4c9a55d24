/*
 * Checks pasted chat-log text and counts how many messages each speaker sent, and it requires
 * exactly two speakers. identify trims every line and finds message headers. A header is a name
 * with a leading or trailing timestamp, or a bare name line followed by a line holding only a
 * timestamp. When no header carries a full date, a "name: message" line is also a header. A second
 * pass groups the lines that follow each header into one message. Every candidate name goes
 * through speaker(), which returns "" to reject it.
 */
package cn.ka587.xingling;

import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativePersonaImportText {
  /**
   * Counted in code points, so a surrogate pair counts once; TEXT_LIMIT is the message thrown when
   * the limit is exceeded.
   */
  static final int MAX_CHARACTERS = 10_000;
  static final String TEXT_LIMIT = "聊天记录单次最多 10,000 字（含换行），请截取需要导入的片段。";

  private static final int MAX_MESSAGES = 800;
  private static final String DATE = "20\\d{2}[-/.年]\\d{1,2}[-/.月]\\d{1,2}日?";
  private static final String CLOCK = "\\d{1,2}:\\d{2}(?::\\d{2}(?:\\.\\d{1,6})?)?";
  private static final String STAMP = DATE + "[T \\t]+" + CLOCK + "(?:Z|[+-]\\d\\d:?\\d\\d)?";
  private static final Pattern FULL_DATE = pattern(DATE + ".*");
  private static final Pattern DATE_LINE = pattern("[-=]*\\s*" + DATE + "\\s*[-=]*");

  private static final Pattern PREFIX =
      pattern("\\[?(" + STAMP + "|" + CLOCK + ")\\]?\\s+(.+)");
  /**
   * The name part is lazy and capped at 60 characters, and the stamp must end the line, e.g.
   * "Alice 2024-01-02 10:00".
   */
  private static final Pattern SUFFIX =
      pattern("(.{1,60}?)\\s+\\[?(" + STAMP + "|" + CLOCK + ")\\]?");
  private static final Pattern STAMP_LINE = pattern("\\[?(" + STAMP + ")\\]?");
  private static final Pattern SPEECH = pattern("([^：:\\t]{1,48}?)\\s*[:：]\\s*(.*)");
  private static final Pattern DECORATION =
      pattern("(?:[-=]{3,}.*|消息记录\\s*[:：]?|聊天记录\\s*[:：]?)");
  /**
   * Strips a trailing bracketed 4–18 digit number, so "Alice(123456)" becomes "Alice".
   */
  private static final Pattern ACCOUNT = pattern("\\s*[（(<]\\d{4,18}[）)>]$");
  private static final Pattern INVALID_NICKNAME = pattern("[：:\\[\\]\\\\/<>\\{\\}#@]");
  private static final Pattern DATE_NUMBERS =
      Pattern.compile(
          "^(20[0-9]{2})[-/.年]([0-9]{1,2})[-/.月]([0-9]{1,2})日?[T \\t]+"
              + "([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?");

  static String normalize(String text) {
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    // CRLF is replaced before lone CR, so each CRLF pair yields one newline, not two.
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  static int count(String value) {
    return value.codePointCount(0, value.length());
  }

  /**
   * Besides ASCII whitespace, this also drops Unicode space characters and NEL (0x85).
   */
  static String trim(String value) {
    int start = 0;
    int end = value.length();
    while (start < end && space(value.charAt(start))) start++;
    while (end > start && space(value.charAt(end - 1))) end--;
    return value.substring(start, end);
  }

  static boolean validName(String value) {
    String name = trim(value);
    // Length is checked on the trimmed name, but control characters anywhere in the untrimmed
    // value reject it.
    if (count(name) == 0 || count(name) > 48) return false;
    for (int i = 0; i < value.length(); i++) {
      if (Character.isISOControl(value.charAt(i))) return false;
    }
    return true;
  }

  private static boolean space(char value) {
    return Character.isWhitespace(value)
        || Character.isSpaceChar(value)
        || value == 0x85;
  }

  private static Pattern pattern(String value) {
    return Pattern.compile(value);
  }

  private static String speaker(String value) {
    String label = ACCOUNT.matcher(trim(value)).replaceFirst("");
    label = Normalizer.normalize(label, Normalizer.Form.NFC);
    return label.isEmpty()
            || count(label) > 48
            || INVALID_NICKNAME.matcher(label).find()
            || DECORATION.matcher(label).matches()
        ? ""
        : label;
  }

  /**
   * Passing the numbers to LocalDateTime.of rejects impossible dates: "2024-02-30 10:00" throws
   * DateTimeException and yields false. A time part is required, so a clock-only stamp fails.
   */
  private static boolean validStamp(String value) {
    Matcher matcher = DATE_NUMBERS.matcher(value);
    if (!matcher.find()) return false;
    try {
      LocalDateTime.of(
          Integer.parseInt(matcher.group(1)),
          Integer.parseInt(matcher.group(2)),
          Integer.parseInt(matcher.group(3)),
          Integer.parseInt(matcher.group(4)),
          Integer.parseInt(matcher.group(5)),
          matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
      return true;
    } catch (DateTimeException | NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Tries the leading stamp first. If the rest is "name: body", the name comes before the colon;
   * otherwise the whole rest is the name. A rejected name falls through to the trailing-stamp
   * form, and null means neither form matched.
   */
  private static Header timed(String label) {
    Matcher prefix = PREFIX.matcher(label);
    if (prefix.matches()) {
      String rest = prefix.group(2);
      Matcher speech = SPEECH.matcher(rest);
      String name = speaker(speech.matches() ? speech.group(1) : rest);
      if (!name.isEmpty()) {
        return new Header(
            name, speech.matches() ? speech.group(2) : "", prefix.group(1));
      }
    }
    Matcher suffix = SUFFIX.matcher(label);
    if (!suffix.matches()) return null;
    String name = speaker(suffix.group(1));
    return name.isEmpty() ? null : new Header(name, "", suffix.group(2));
  }

  static Map<String, Integer> identify(String source) {
    if (count(source) > MAX_CHARACTERS) throw new IllegalArgumentException(TEXT_LIMIT);
    for (int i = 0; i < source.length(); i++) {
      char value = source.charAt(i);
      // A carriage return is below 0x20, so unnormalized CRLF text is rejected here.
      if (value < 0x20 && value != '\n' && value != '\t') {
        throw new IllegalArgumentException("请选择纯文本聊天记录。");
      }
    }
    // The -1 limit keeps trailing empty lines, so every array stays index-aligned with raw.
    String[] raw = source.split("\\R", -1);
    String[] lines = new String[raw.length];
    Header[] headers = new Header[raw.length];
    boolean[] used = new boolean[raw.length];
    for (int i = 0; i < raw.length; i++) {
      lines[i] = trim(raw[i]);
      headers[i] = timed(lines[i]);
    }
    // A bare name line followed by a line holding only a full timestamp forms a header.
    for (int i = 0; i + 1 < lines.length; i++) {
      // The name line must be first or follow a blank line, so a name-like last line of a message
      // body is not taken as a header.
      if (headers[i] != null
          || DATE_LINE.matcher(lines[i]).matches()
          || i != 0 && !lines[i - 1].isEmpty()) continue;
      Matcher stamp = STAMP_LINE.matcher(lines[i + 1]);
      if (stamp.matches()) {
        String name = speaker(lines[i]);
        if (!name.isEmpty() && validStamp(stamp.group(1))) {
          headers[i] = new Header(name, "", stamp.group(1));
          // Marks the stamp line so the main pass skips it instead of counting it as body text.
          used[i + 1] = true;
        }
      }
    }
    // Once any header has a full date, "name: message" parsing is turned off, so colons inside
    // bodies stay body text.
    boolean timed = false;
    for (Header header : headers) {
      if (header != null && FULL_DATE.matcher(header.stamp).matches()) {
        timed = true;
        break;
      }
    }

    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
    int emitted = 0;
    String speaker = "";
    boolean hasText = false;
    // Runs one step past the last line; that extra step flushes the final open message.
    for (int i = 0; i <= lines.length; i++) {
      boolean end = i == lines.length;
      if (end || !used[i] && !DECORATION.matcher(lines[i]).matches()) {
        // A date separator closes the current message and clears the speaker, so text before the
        // next header is not counted.
        boolean date = !end && DATE_LINE.matcher(lines[i]).matches();
        Header header = end || date ? null : headers[i];
        if (!timed && !end && !date && header == null
            && (speaker.isEmpty()
                || !raw[i].startsWith(" ") && !raw[i].startsWith("\t"))) {
          Matcher speech = SPEECH.matcher(lines[i]);
          if (speech.matches() && !speech.group(2).startsWith("//")) {
            String name = speaker(speech.group(1));
            if (!name.isEmpty()) header = new Header(name, speech.group(2), "");
          }
        }
        if (header == null && !date && !end) {
          hasText |= !lines[i].isEmpty();
        } else {
          // A message counts only if it had both a speaker and some text, so "Alice:" followed by
          // blank lines adds nothing.
          if (!speaker.isEmpty() && hasText) {
            counts.put(speaker, counts.getOrDefault(speaker, 0) + 1);
            // The 801st counted message throws.
            if (++emitted > MAX_MESSAGES) {
              throw new IllegalArgumentException("单次最多导入 800 条消息，请截取需要导入的片段。");
            }
          }
          speaker = header == null ? "" : header.name;
          hasText = header != null && !trim(header.body).isEmpty();
        }
      }
    }
    // For example, "Alice: hi", "Bob: hey", "Alice: ok" gives {Alice=2, Bob=1}, in order of first
    // appearance.
    if (counts.size() != 2) {
      throw new IllegalArgumentException(
          "请导入能区分两位发言人的私聊。支持微信复制的「名字、时间、正文」格式，"
              + "或每条用「名字：消息」。");
    }
    return counts;
  }

  /**
   * Holds the speaker name, any text after the name on the header line, and the stamp text, which
   * is "" for "name: message" headers.
   */
  private static final class Header {
    final String name;
    final String body;
    final String stamp;

    Header(String name, String body, String stamp) {
      this.name = name;
      this.body = body;
      this.stamp = stamp;
    }
  }
}
