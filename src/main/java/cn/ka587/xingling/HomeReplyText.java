/*
 * Turns reply segments into text to speak by removing everything inside ASCII or full-width
 * parentheses. Cursor finds the bracketed ranges and keeps its nesting depth between reads, so
 * speech, which shares one cursor across all segments, treats a bracket opened in one segment as
 * still open in the next.
 */
package cn.ka587.xingling;

import java.util.Iterator;
import java.util.List;

final class HomeReplyText {
    /** Reports bracketed ranges (ASCII or full-width parentheses); the depth carries over between reads. */
    static final class Cursor {
        private int depth;

        void reset() {
            depth = 0;
        }

        void read(CharSequence text, Range range) {
            // A bracket still open from the previous read makes the range start at index 0.
            // Example: after x（y leaves depth 1, reading z)w reports 0 to 2.
            int start = depth == 0 ? -1 : 0;
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                if (character == '(' || character == '（') {
                    if (depth++ == 0) start = index;
                } else if ((character == ')' || character == '）') && depth > 0
                        && --depth == 0) {
                    range.accept(start, index + 1);
                    start = -1;
                }
            }
            // An unclosed bracket hides the rest of the text, while a closing bracket at depth 0
            // is kept as text.
            if (start >= 0 && start < text.length()) range.accept(start, text.length());
        }
    }

    interface Range {
        void accept(int start, int end);
    }

    static String speech(List<String> segments) {
        Cursor cursor = new Cursor();
        StringBuilder spoken = new StringBuilder();
        for (String segment : segments) {
            StringBuilder body = new StringBuilder(segment.length());
            int[] last = new int[] {0};
            cursor.read(segment, (start, end) -> {
                append(body, segment, last[0], start);
                last[0] = end;
            });
            append(body, segment, last[0], segment.length());
            String text = body.toString().trim();
            if (text.isEmpty()) continue;
            if (spoken.length() > 0) spoken.append('\n');
            spoken.append(text);
        }
        // Scans whole code points so surrogate pairs are tested as one character; text with no
        // letter or digit, such as (smiles) or ..., yields an empty string.
        for (int index = 0; index < spoken.length();
                index += Character.charCount(spoken.codePointAt(index))) {
            if (Character.isLetterOrDigit(spoken.codePointAt(index))) {
                return spoken.toString();
            }
        }
        return "";
    }

    private static void append(StringBuilder out, String source, int start, int end) {
        if (start == end) return;
        // Adds a space when removal would join two ASCII letters or digits, so hello(wave)world
        // becomes hello world, while text in other scripts joins with no space.
        if (out.length() > 0 && start > 0 && asciiWord(out.charAt(out.length() - 1))
                && asciiWord(source.charAt(start))) {
            out.append(' ');
        }
        out.append(source, start, end);
    }

    private static boolean asciiWord(char value) {
        return value < 128 && Character.isLetterOrDigit(value);
    }

    private HomeReplyText() {}
}
