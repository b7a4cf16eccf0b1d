/*
 * Downloads a WAP page over HttpConnection into the request's response field. When the page
 * carries an onenterforward event, it follows the href of its go element by updating the request
 * URL and fetching again. fetch drives that loop and sendRequest sends headers, any POST body and
 * the status check. readStream and decodeContent turn the raw bytes into text by percent-decoding
 * and then UTF-8 decoding. The same HttpRequest object carries URL, headers and result through
 * every hop.
 */
package com.a.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 类描述：获取WAP页面内容，并跟随 onenterforward 跳转
 */
public final class WapPageLoader  {
    private int depth = 0;
    /**
     * 说明: 获取页面内容，遇到 onenterforward 时继续请求跳转地址
     * @param item
     * @return
     */
    public final boolean fetch(HttpRequest item) throws Exception {
        depth++;
        try {
            sendRequest(item);
            String jumpKey = "<onevent type=\"onenterforward\">";
            if (item.response.indexOf(jumpKey) > -1) {
                // Takes the text between the first go href opening and the next quote, so only the
                // first go element's target is followed.
                String target = HttpRequest.extractBetween(item.response, "<go href=\"", "\"");
                // The href comes from WML markup, where ampersands are written as &amp;. They must
                // be turned back into & before the URL is opened.
                item.setUrl(convertChar(target, "&amp;", "&"));
                // Recursion reuses the same item, so each later page's content overwrites the
                // earlier response, and each hop adds a stack frame.
                fetch(item);
            }
        } catch (ConnectionNotFoundException e) {
            if (depth >= 1)
                throw new ConnectionNotFoundException("Type err + ");
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures are rethrown as a plain Exception whose message joins the original's
            // toString and message, so the original exception type is lost to the caller.
            throw new Exception(e.toString() + "[]" + e.getMessage()
                    + "other");
        }
        return true;
    }

    // 将source中所有的from替换为to
    private static String convertChar(String source, String from, String to) {
        // Copies the text before each match plus the replacement, then the tail; e.g. "a&amp;b"
        // matches at 1, giving "a&" with start 6, then appends "b" to make "a&b".
        String result = "";
        int start = 0;
        for (int pos = source.indexOf(from, 0); pos > -1; pos = source.indexOf(from, start)) {
            result = result + source.substring(start, pos) + to;
            start = pos + from.length();
        }
        return result + source.substring(start);
    }

    /**
     * 说明: 发送HTTP请求并读取返回内容
     * @param item
     * @return
     */
    private boolean sendRequest(HttpRequest item) throws IOException {
        // Opens the connection, sends the request and reads the whole body into item.response. A
        // status other than 200 raises an IOException, and the finally block closes stream and
        // connection either way.
        InputStream is = null;
        HttpConnection connection = null;
        try {
            System.out.println(item.buildUrl());
            connection = (HttpConnection) Connector.open(item.buildUrl());
            connection.setRequestMethod(item.method);
            // 用户代理
            if (item.userAgent != null) {
                connection.setRequestProperty("User-Agent", item.userAgent);
            }
            // 可接受的内容类型
            if (item.accept != null) {
                connection.setRequestProperty("Accept", item.accept);
            }
            // 网关转发的目标主机
            if (item.host != null) {
                connection.setRequestProperty("X-Online-Host", item.host);
            }
            if (item.previousUrl != null) {
                connection.setRequestProperty("Referer", item.previousUrl);
            }
            // 如果是POST方式，则加入POST数据
            if (item.method.toUpperCase().equals("POST")) {
                connection.setRequestProperty("Content-Type", item.contentType);
                byte[] POST_Bytes = item.body.getBytes();
                connection.setRequestProperty("Content-Length", (String.valueOf(POST_Bytes.length)));
                OutputStream os = connection.openOutputStream();
                os.write(POST_Bytes);
                os.flush();
            }
            connection.getResponseCode();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HttpConnection err code:" + connection.getResponseCode());
            }
            is = connection.openInputStream();
            item.response = readStream(is);
            System.out.println("item.Content=" + item.response);
        }
        finally {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return true;
    }


    // 读取数据
    private static String readStream(InputStream is) {
        // Each byte read becomes one char from 0 to 255 in sb, so decodeContent can treat chars as
        // bytes. A read error returns the error text plus what was read instead of throwing.
        StringBuffer sb = new StringBuffer();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int ch;
            while ((ch = (short) is.read()) != -1) {
                sb.append((char) ch);

                os.write(ch);
            }
            return decodeContent(sb.toString());
        } catch (Exception e) {
            return e.toString() + e.getMessage() + "::" + sb.toString();
        }
    }

    // 先做URL解码，再按UTF-8把字节还原成字符
    private static String decodeContent(String data){
        // The first pass turns chars back into bytes, replacing each %XX pair with the byte of
        // that hex value, e.g. "%41" gives 65; it stops at the first NUL char.
        char[] value = data.toCharArray();
        byte[] tmp = new byte[value.length];
        int len = 0;
        int pos = 0;
        while (pos < value.length && len < tmp.length && value[pos] != '\0'){
            if (value[pos] == '+'){
                tmp[len] = (byte)10;
                pos++;
                continue;
            }
            if (value[pos] == '%'){
                pos++;
                String hex = String.valueOf(value[pos]) + String.valueOf(value[pos + 1]);
                pos += 2;
                tmp[len] = (byte)Integer.parseInt(hex, 16);
                len++;
                continue;
            }
            tmp[len] = (byte)value[pos];
            len++;
            pos++;
        }
        int length = tmp.length;
        StringBuffer sb = new StringBuffer();
        if (length >= 0) {
            int[] codes = new int[length];
            // Widens bytes to unsigned values: XOR with 0xffffff00 clears the sign-extended high
            // bits, so byte -28 (0xE4) becomes 228.
            for (int i = 0; i < length && tmp[i] != 0; i++) {
                if (tmp[i] < 0) {
                    codes[i] = tmp[i] ^ 0xffffff00;
                } else {
                    codes[i] = tmp[i];
                }
            }
            int count = codes.length;
            // Decodes UTF-8: values below 128 are copied, a 110 lead takes one continuation byte
            // and a 1110 lead takes two, e.g. C3 A9 gives (3 << 6) | 0x29 = 0xE9. Other leads, or
            // leads short of bytes, append char 0. A zero byte, which also fills the unused tail
            // of tmp, ends decoding.
            for (int i = 0; i < count && tmp[i] != 0; i++) {
                int code = 0;
                if (codes[i] == 0) {
                    code = 0;
                } else if (codes[i] >> 7 == 0) {
                    code = codes[i];
                } else if (codes[i] != 0 && codes[i] >> 5 != 6 || i + 1 >= count) {
                    if (codes[i] >> 4 == 14 && i + 2 < count) {
                        code = (codes[i] & 0xf) << 12 | (codes[i + 1] & 0x3f) << 6 | codes[i + 2] & 0x3f;
                        i += 2;
                    }
                } else {
                    code = (codes[i] & 0x3f) << 6 | codes[++i] & 0x3f;
                }
                sb.append(String.valueOf((char) code));
            }
        }
        return sb.toString();
    }
}
