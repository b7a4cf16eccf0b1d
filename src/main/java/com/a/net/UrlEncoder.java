/*
 * Encodes a string as application/x-www-form-urlencoded. Letters, digits, "-", "_", "." and "*"
 * pass through, and space becomes "+". Every other character is written through an
 * OutputStreamWriter in the requested encoding and emitted as %XX for each byte. The static block
 * builds the safe-character table and the fallback encoding once.
 */
package com.a.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * URL 编码工具类
 * 用于将参数进行 URL 编码
 */
public final class UrlEncoder {

    /**
     * Indexed by char code; characters at 256 or above are always escaped.
     */
    private static boolean[] safeChars = new boolean[256];
    private static String defaultEncoding = null;

    static {
        // 字母 a-z 安全字符
        int ch;
        for (ch = 97; ch <= 122; ++ch) {
            safeChars[ch] = true;
        }

        // 字母 A-Z 安全字符
        for (ch = 65; ch <= 90; ++ch) {
            safeChars[ch] = true;
        }

        // 数字 0-9 安全字符
        for (ch = 48; ch <= 57; ++ch) {
            safeChars[ch] = true;
        }

        // 空格（将被替换为 +）
        safeChars[32] = true;
        
        // 额外安全字符：- _ . *
        safeChars[45] = true;
        safeChars[95] = true;
        safeChars[46] = true;
        safeChars[42] = true;

        // 获取系统默认编码
        if ((defaultEncoding = System.getProperty("microedition.encoding")) == null) {
            defaultEncoding = "UTF-8";
        } else if (defaultEncoding.trim().length() == 0) {
            defaultEncoding = "UTF-8";
        }
    }

    /**
     * URL 编码方法
     * <p>
     * 此方法将输入字符串转换为 URL 安全的编码格式 (x-www-form-urlencoded)。
     * 所有非安全字符将被转换为 "%xy" 形式的十六进制表示，
     * 空格转换为 "+"。不在 [a-z] [A-Z] [0-9] [- _ . *] 字符集合中的
     * 字符将被视为不安全字符，并被转换。
     * </p>
     */
    public static String encode(String text, String encoding) {
        // Set whenever the output differs from the input, because of a "+" or an escape; if it
        // stays false, the original string object is returned.
        boolean spaceReplaced = false;
        // After a pass-through character, the next escaped character gets a fresh writer in the
        // requested encoding.
        boolean forceNewEncoder = false;

        byte[] bytes;
        StringBuffer resultText = new StringBuffer(text.length());

        // 创建输出流，指定编码不支持时退回系统默认编码
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
        OutputStreamWriter out = null;

        try {
            out = new OutputStreamWriter(byteArrayOutputStream, encoding);
        } catch (UnsupportedEncodingException ex) {
            try {
                out = new OutputStreamWriter(byteArrayOutputStream, defaultEncoding);
            } catch (UnsupportedEncodingException ex2) {
                // 两种编码都不支持时 out 保持为 null
            }
        }

        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c >= 256 || !safeChars[c]) {
                try {
                    if (forceNewEncoder) {
                        out = new OutputStreamWriter(byteArrayOutputStream, encoding);
                        forceNewEncoder = false;
                    }
                    if (out != null) {
                        out.write(c);
                    }

                    // A high surrogate followed by a low surrogate is written as a pair so the
                    // writer sees the whole code point, and i skips past the low half.
                    if ((c >= 0xD800) && (c <= 0xDBFF)) {
                        if ((i + 1) < text.length()) {
                            int d = text.charAt(i + 1);
                            if ((d >= 0xDC00) && (d <= 0xDFFF)) {
                                out.write(d);
                                i++;
                            }
                        }
                    }

                    out.flush();
                } catch (IOException e) {
                    // On a write error the buffer is discarded and the character is left out of
                    // the result.
                    byteArrayOutputStream.reset();
                    continue;
                }

                // Each byte becomes a percent sign and two upper-case hex digits: "é" in UTF-8
                // gives bytes C3 A9, which produce "%C3%A9".
                bytes = byteArrayOutputStream.toByteArray();
                for (int j = 0; j < bytes.length; j++) {
                    resultText.append('%');
                    // Masking after the shift keeps sign-extended negative bytes to a single
                    // digit: 0xC3 gives 12, then 'c', then upper-cased to 'C'.
                    char ch = toHexDigit((bytes[j] >> 4) & 0xF);
                    if (isAlpha(ch)) {
                        ch -= 32;	// 转换为大写
                    }
                    resultText.append(ch);
                    ch = toHexDigit(bytes[j] & 0xF);
                    if (isAlpha(ch)) {
                        ch -= 32;
                    }
                    resultText.append(ch);
                }
                // Reset so the next escaped character's bytes don't include this one's.
                byteArrayOutputStream.reset();
                spaceReplaced = true;
            } else {
                if (c == ' ') {
                    c = '+';
                    spaceReplaced = true;
                }
                resultText.append((char) c);
                forceNewEncoder = true;
            }
        }
        if (spaceReplaced) {
            return resultText.toString();
        } else {
            return text;
        }
    }

    /**
     * Only hex letters a to f reach this, to be upper-cased by the caller.
     */
    private static boolean isAlpha(char c) {
        if ((((c >= 'a') && (c <= 'z'))) || (((c >= 'A') && (c <= 'Z')))) {
            return true;
        } else {
            return false;
        }
    }

    private static char toHexDigit(int h) {
        char c;
        // Values outside 0 to 15 give the zero char.
        if (h >= 16 || h < 0) {
            return 0;
        }

        if (h < 10) {
            c = (char) (h + '0');
        } else {
            c = (char) (h + 'W');	// 'a' - 10 = 'W'
        }
        return c;
    }
}
