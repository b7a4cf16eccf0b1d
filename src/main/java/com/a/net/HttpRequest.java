/*
 * Holds one HTTP exchange's settings and its response text, plus helpers that normalise the URL
 * and rewrite it to pass through a CMWAP gateway. Callers fill the public fields, and the loader
 * stores the reply in response.
 */
package com.a.net;

/**
 * HTTP 请求对象
 * 封装请求参数、URL、Header、返回结果
 */
public final class HttpRequest {

    public String previousUrl;
    private String url;
    public String method = "GET";
    public String body;
    private String port = "80";
    public String host;
    public String userAgent;
    public String profileHeader;
    public String accept = "*/*";
    public String response;
    public String contentType = "application/x-www-form-urlencoded";

    public HttpRequest() {
        // The platform property serves as the user agent, with "j2me" when it is absent;
        // profileHeader appends the MIDP and CLDC profile to it.
        this.userAgent = System.getProperty("microedition.platform");
        if (this.userAgent == null) {
            this.userAgent = "j2me";
        }

        this.profileHeader = this.userAgent + " Profile/MIDP-2.1 Configuration/CLDC-1.1";
    }

    public final void setUrl(String newUrl) {
        this.previousUrl = this.url;
        if (newUrl.indexOf("http://") == -1) {
            newUrl = "http://" + newUrl;
        }

        this.url = newUrl;
    }

    /**
     * 生成经 CMWAP 代理（系统属性 cmwap.gateway，host:port）访问的地址，并记录原始 host
     */
    public final String buildUrl() {
        this.host = extractBetween(this.url, "http://", "/");
        if (this.host.indexOf(":") < 0) {
            this.host = this.host + ":" + this.port;
        }

        int pathStart = this.url.indexOf("/", 10);
        if (pathStart == -1) {
            pathStart = 0;
        }
        String gateway = System.getProperty("cmwap.gateway");
        if (gateway == null) {
            throw new IllegalStateException("cmwap.gateway not set");
        }
        return "http://" + gateway + "/" + this.url.substring(pathStart + 1);
    }

    /**
     * Returns "" when start is missing or on any exception, and the rest of the text when end is
     * missing. The search for end begins one character after start, so the first character after
     * start is never taken as end.
     */
    public static String extractBetween(String text, String start, String end) {
        try {
            int startIndex;
            if ((startIndex = text.indexOf(start)) == -1) {
                return "";
            } else {
                int from = startIndex + start.length();
                int to;
                if ((to = text.indexOf(end, from + 1)) == -1) {
                    to = text.length();
                }

                return text.substring(from, to);
            }
        } catch (Exception e) {
            return "";
        }
    }
}
