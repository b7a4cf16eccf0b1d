/*
 * Splits text into lines that fit a pixel width, measuring each character with the given font and
 * breaking an overflowing line after its last allowed break character.
 */
package com.a.net;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 按字符宽度自动换行
 */
final class TextWrapper {

    /**
     * 把 text 拆成每行不超过 width - padding 像素的若干行；'\n' 强制换行，'\r' 忽略。
     * breaks 为可断行字符（null 表示任意字符处均可断行）。
     */
    final String[] wrap(String text, int width, Font font, int padding, String breaks) {
        // A null text yields one empty line.
        if (text == null) {
            text = "";
        }
        int maxWidth = width - padding;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            // The line.length() test lets a single character wider than maxWidth start a line
            // anyway, so the loop always moves on.
            if (lineWidth + charWidth > maxWidth && line.length() > 0) {
                int cut = line.length();
                if (breaks != null) {
                    // The search stops at j = 1, so a break character at index 0 is never used.
                    // The cut is after the break character, which stays at the end of the emitted
                    // line.
                    for (int j = line.length() - 1; j > 0; j--) {
                        if (breaks.indexOf(line.charAt(j)) > -1) {
                            cut = j + 1;
                            break;
                        }
                    }
                }
                // Example: "ab cd" overflows on "e" with breaks " ": cut is 3, "ab " is emitted,
                // and "cd" starts the next line with its width measured again. With no break
                // found, rest is empty and the whole line is emitted.
                String rest = line.toString().substring(cut);
                line.setLength(cut);
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(rest);
                lineWidth = font.stringWidth(rest);
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // The last line is always added, so text ending in '\n' gives a trailing empty line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
