/*
 * Text helpers: wrapping a string into lines by font width, plus splitting, joining, escaping,
 * padding, capitalizing and replacing within strings. wrapText fills each line greedily using
 * FontFace character widths, breaks after the last space, tab or hyphen that fits, and can cut the
 * last allowed line short with "...". Instances only pair a text with a line list that starts as
 * the whole text on one line.
 */
package unnamed;

import java.util.Vector;

public final class TextUtils {
    public String text;
    public Vector lines;

    public TextUtils(String text) {
        this.text = text;
        this.lines = new Vector(1);
        this.lines.addElement(text);
    }

    /**
     * Trailing characters at or below ' ', including the newline that a forced break leaves in
     * range, are dropped before the line is added.
     */
    private static void addLine(Vector lines, String text, int st, int ed) {
        for(char ch; ed > st && (ch = text.charAt(ed - 1)) <= ' '; --ed) {
        }

        lines.addElement(text.substring(st, ed));
    }

    /**
     * Returns the number of lines; lines may be null to count without storing, and maxLine -1
     * means unlimited. Example with every character 10 wide and maxWidth 30: "ab cd" overflows at
     * 'c', breaks after the space, and yields "ab" and "cd", returning 2.
     */
    public static int wrapText(String text, Vector lines, FontFace painter, int maxWidth, int maxLine) {
        int wordStart = 0;
        int pos = 0;
        int textWidth = 0;
        int textLen = text.length();
        int lastSplit = -1;
        if (lines != null) {
            lines.removeAllElements();
        }

        int i = 0;
        while (pos < textLen) {
            char ch = text.charAt(pos);
            if (ch == '\n') {
                ++pos;
            } else {
                if (ch == ' ' || ch == '\t' || ch == '-') {
                    lastSplit = pos;
                }

                textWidth += painter.charWidth(ch);
                // The first character of a line is always accepted, even if wider than maxWidth,
                // so each line takes at least one character and the loop always advances.
                if (wordStart == pos || textWidth <= maxWidth) {
                    ++pos;
                    continue;
                }
                // Without an earlier split point, the line ends before the overflowing character,
                // which then starts the next line.
                if (lastSplit != -1 && lastSplit < pos) {
                    pos = lastSplit + 1;
                }
            }

            if (lines != null) {
                addLine(lines, text, wordStart, pos);
            }

            ++i;
            // Reaching maxLine stops wrapping even if text remains; the last line is shortened one
            // character at a time until it plus "..." fits, taking stringWidth as the sum of
            // charWidth values.
            if (maxLine != -1 && i >= maxLine) {
                if (lines != null) {
                    String text2;
                    int textLen2 = (text2 = (String) lines.lastElement()).length();
                    int textWidth2 = painter.stringWidth(text2 + "...");

                    while (textLen2 > 0 && textWidth2 > maxWidth) {
                        char ch2 = text2.charAt(textLen2 - 1);
                        text2 = text2.substring(0, textLen2 - 1);
                        --textLen2;
                        textWidth2 -= painter.charWidth(ch2);
                    }

                    lines.setElementAt(text2 + "...", i - 1);
                }

                return i;
            }

            // skip whitespace before the next line, but keep explicit line breaks
            while (pos < textLen) {
                char ch2;
                if ((ch2 = text.charAt(pos)) <= ' ' && ch2 != '\n') {
                    ++pos;
                } else {
                    break;
                }
            }

            wordStart = pos;
            textWidth = 0;
            lastSplit = -1;
        }

        if (lines != null) {
            addLine(lines, text, wordStart, textLen);
        }

        // The tail is always counted, so empty text, or text ending in a newline, still adds one
        // line, possibly empty.
        ++i;
        return i;
    }

    private TextUtils() {
    }

    public static String join(String[] strs, String separator) {
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < strs.length; ++i) {
            if (i != 0) {
                sb.append(separator);
            }

            sb.append(strs[i]);
        }

        return sb.toString();
    }

    /**
     * Always returns at least one element; adjacent or edge separators give empty strings, e.g.
     * "a,,b" split on ',' gives "a", "", "b".
     */
    public static String[] split(String str, char separator) {
        int nextPos = 0;
        Vector results = new Vector();

        int pos;
        while ((pos = str.indexOf(separator, nextPos)) != -1) {
            results.addElement(str.substring(nextPos, pos));
            nextPos = pos + 1;
        }

        results.addElement(str.substring(nextPos));
        String[] resultStr = new String[results.size()];

        for(int i = 0; i < resultStr.length; ++i) {
            resultStr[i] = (String) results.elementAt(i);
        }

        return resultStr;
    }

    public static String capitalizeWords(String s) {
        StringBuffer sb = new StringBuffer(s);
        // Starting at '\n' makes the first character uppercase; only characters after a space,
        // tab, CR or LF change, and the rest keep their case.
        char prevChar = '\n';
        int len = s.length();

        for(int i = 0; i < len; ++i) {
            char ch = sb.charAt(i);
            boolean needsTransform = "\n\r\t ".indexOf(prevChar) != -1;
            if (needsTransform) {
                sb.setCharAt(i, Character.toUpperCase(ch));
            }

            prevChar = ch;
        }

        return sb.toString();
    }

    public static String escape(String s, String specialChars) {
        StringBuffer sb = new StringBuffer(s);
        int len = s.length();

        for(int i = 0; i < len; ++i) {
            char ch = sb.charAt(i);
            if (specialChars.indexOf(ch) != -1 || ch == '\\') {
                // The post-increment moves i onto the shifted original character so the loop's ++i
                // steps past it, and len grows to cover the inserted backslash. Example: a"b with
                // specialChars containing the quote becomes a\"b.
                sb.insert(i++, '\\');
                ++len;
            }
        }

        return sb.toString();
    }

    /**
     * Pads with '0' characters, not spaces; a string already at least size long is returned
     * unchanged.
     */
    public static String padLeft(String s, int size) {
        if (s.length() >= size) {
            return s;
        } else {
            StringBuffer sb = new StringBuffer(s);

            while (sb.length() < size) {
                sb.insert(0, '0');
            }

            return sb.toString();
        }
    }

    public static String replaceAll(String s, String find, String replace) {
        String left;
        String right;
        int occurrIdx = 0;
        // An empty find string leaves s unchanged instead of matching forever. Example: replacing
        // "a" with "b" in "aaa" steps occurrIdx through 0, 1, 2 and yields "bbb".
        for(; find.length() > 0 && (occurrIdx = s.indexOf(find, occurrIdx)) != -1; s = left + replace + right) {
            left = s.substring(0, occurrIdx);
            right = s.substring(occurrIdx + find.length());
            // go on after the inserted text, which may itself hold the search text
            occurrIdx += replace.length();
        }

        return s;
    }
}
