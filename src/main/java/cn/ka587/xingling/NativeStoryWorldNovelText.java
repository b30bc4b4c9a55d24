/*
 * Splits imported plain text into chapters and checks them against code-point limits. read caps
 * the byte count, decodes strict UTF-8 and passes the string to parse, which tidies it, cuts it at
 * header lines and runs the list form of validate. That form numbers chapters after existing ones,
 * checks each with the single-chapter validate and keeps a running book total. Failures are
 * IllegalArgumentException with a user-facing message.
 */
package cn.ka587.xingling;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeStoryWorldNovelText {
    static final class Limits {
        final int chapter;
        final int total;
        final int chapters;
        final int batch;
        /**
         * Code-point limits per chapter and per book, plus the chapter cap; total must be at least
         * chapter and every value positive.
         */
        Limits(int chapter, int total, int chapters, int batch) {
            if (chapter <= 0 || total < chapter || chapters <= 0 || batch <= 0) {
                throw new IllegalArgumentException("未读取到小说导入规则，请重试。");
            }
            this.chapter = chapter;
            this.total = total;
            this.chapters = chapters;
            this.batch = batch;
        }
    }
    static final class Chapter {
        String title;
        String source;
        Chapter() { this("", ""); }
        Chapter(String title, String source) { this.title = title; this.source = source; }
    }

    /**
     * In MULTILINE mode a header is a whole line holding 第, numerals and 章, 回 or 节, or chapter
     * (any case) with digits; the whole line becomes the title.
     */
    private static final Pattern HEADER = Pattern.compile(
        "^[\\t \\u3000]*(?:第[\\t \\u3000]*[0-9０-９零〇一二两三四五六七八九十百千万]+"
            + "[\\t \\u3000]*[章回节]|chapter[\\t ]+[0-9]+\\b)[^\\n]*$",
        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTROL = Pattern.compile(
        "[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F-\\x9F]");

    /**
     * Trims code points spaceCodePoint accepts, including a leading byte order mark, turns CRLF
     * and lone CR into LF, then applies NFC.
     */
    static String tidy(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && spaceCodePoint(value.codePointAt(start))) {
            start += Character.charCount(value.codePointAt(start));
        }
        while (end > start && spaceCodePoint(value.codePointBefore(end))) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        return Normalizer.normalize(value.substring(start, end)
            .replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC);
    }

    private static boolean spaceCodePoint(int value) {
        return Character.isSpaceChar(value)
            || (Character.isWhitespace(value) && value > 0x1F)
            || value >= 0x09 && value <= 0x0D || value == 0xFEFF;
    }

    static int length(String value) { return value.codePointCount(0, value.length()); }

    /**
     * index is 1-based; an empty title after tidying becomes 第 index 章.
     */
    static Chapter validate(Chapter value, Limits limits, int index) {
        String title = tidy(value.title);
        String source = tidy(value.source);
        if (source.isEmpty()) {
            throw issue(index, "没有正文，请补全。");
        }
        if (length(source) > limits.chapter) {
            throw issue(index, "有 " + length(source) + " 字，最多 "
                + limits.chapter + " 字；请拆成多个故事段。");
        }
        if (length(title) > 64) {
            throw issue(index, "标题超过 64 字，请缩短。");
        }
        if (CONTROL.matcher(title).find() || CONTROL.matcher(source).find()) {
            throw issue(index, "含不支持的控制字符。");
        }
        return new Chapter(title.isEmpty() ? "第 " + index + " 章" : title, source);
    }

    static ArrayList<Chapter> validate(List<Chapter> chapters, Limits limits,
        int existing, int total) {
        if (chapters.isEmpty() || chapters.size() + existing > limits.chapters) {
            throw new IllegalArgumentException("最多导入 " + limits.chapters + " 章。");
        }
        ArrayList<Chapter> result = new ArrayList<Chapter>(chapters.size());
        // Starts from the length already stored; with a limit of 10000, total 9000 and a
        // 1500-code-point chapter, running reaches 10500 and that chapter is reported.
        long running = total;
        for (int i = 0; i < chapters.size(); i++) {
            int index = existing + i + 1;
            Chapter chapter = validate(chapters.get(i), limits, index);
            running += length(chapter.source);
            if (running > limits.total) {
                throw issue(index, "加入后全书超过 "
                    + (limits.total / 10000) + " 万字。");
            }
            result.add(chapter);
        }
        return result;
    }

    static ArrayList<Chapter> read(InputStream input, Limits limits) throws Exception {
        if (input == null) {
            throw new IllegalArgumentException("无法打开所选 TXT 文件。");
        }
        // Four bytes per code point, the widest UTF-8 form, plus three; total 100000 and chapters
        // 200 give (100000 + 14000) * 4 + 3 = 456003 bytes. The check runs before each write.
        long maximumBytes = ((long) limits.total + limits.chapters * 70) * 4L + 3L;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if ((long) output.size() + (long) count > maximumBytes) {
                throw new IllegalArgumentException("TXT 文件太大。请按章节和全书字数上限拆分。");
            }
            output.write(buffer, 0, count);
        }
        try {
            // A fresh decoder reports malformed bytes instead of replacing them, so bad input ends
            // in the encoding message.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            String text = decoder.decode(ByteBuffer.wrap(output.toByteArray())).toString();
            return parse(text, limits);
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("文件不是有效的 UTF-8 TXT，请转换编码后重试。");
        }
    }

    static ArrayList<Chapter> parse(String text, Limits limits) {
        String normalized = tidy(text);
        Matcher matcher = HEADER.matcher(normalized);
        ArrayList<Chapter> result = new ArrayList<Chapter>();
        int cursor = 0;
        String title = "";
        while (matcher.find()) {
            // Skips the empty slice when the first header starts the text; otherwise leading text
            // becomes 序章 and each later slice takes the previous header as title.
            if (cursor > 0 || matcher.start() > 0) {
                result.add(new Chapter(cursor == 0 ? "序章" : title,
                    normalized.substring(cursor, matcher.start())));
            }
            if (result.size() >= limits.chapters) {
                throw new IllegalArgumentException("最多导入 " + limits.chapters + " 章。");
            }
            title = matcher.group();
            cursor = matcher.end();
        }
        // With no header at all, the whole text becomes one chapter with an empty title.
        result.add(new Chapter(title, normalized.substring(cursor)));
        // Used only for its exceptions: the tidied copies it builds are dropped, so returned
        // chapters keep raw slices whose bodies may start with the header's line break.
        validate(result, limits, 0, 0);
        return result;
    }

    private static IllegalArgumentException issue(int index, String message) {
        return new IllegalArgumentException("第 " + index + " 章" + message);
    }
}
