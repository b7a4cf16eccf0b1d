/*
 * Billing stand-in. Stands in for the operator's billing server as the com.a.net activation library
 * reaches it through the CMWAP gateway (system property cmwap.gateway=127.0.0.1:<port>): the pay
 * request /bizcontrol/OrderSingleGame (answered with a WML onenterforward page, whose target
 * /bizcontrol/confirm carries the result code) and the channel report /channel... (answered "200").
 * It never charges anything. It answers "not paid" (1323) unless a test's own in-process call to
 * setAnswer(...) says otherwise; there is no flag or variable that makes it answer paid.
 *
 * Standalone: java stubs/billing/BillingServer.java [port]   (default 18080, 127.0.0.1 only)
 */
package billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BillingServer {
  /** The default answer: "you have not ordered this service". */
  public static final String UNPAID = "1323";

  private static volatile String answer = UNPAID;

  /** One line per request: method, path, X-Online-Host, Referer, User-Agent, body. */
  public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  private final HttpServer server;

  private BillingServer(HttpServer server) {
    this.server = server;
  }

  /** For tests: the body of the final page (e.g. "1300" paid, "1301", "1874", "9602"). */
  public static void setAnswer(String body) {
    answer = body;
  }

  /** Back to the default: unpaid, empty request log. */
  public static void reset() {
    answer = UNPAID;
    requests.clear();
  }

  /** Listens on 127.0.0.1:port (0 = any free port). */
  public static BillingServer start(int port) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", BillingServer::handle);
    s.start();
    return new BillingServer(s);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    BillingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    System.out.println("billing stand-in on 127.0.0.1:" + s.port() + ", answers " + answer + " (not paid)");
  }

  private static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().toString();
    String body = read(ex.getRequestBody());
    String line = ex.getRequestMethod() + " " + path + " host=" + ex.getRequestHeaders().getFirst("X-Online-Host")
        + " referer=" + ex.getRequestHeaders().getFirst("Referer") + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
        + (body.isEmpty() ? "" : " body=" + body);
    requests.add(line);
    System.out.println(line);
    int status = 200;
    String reply;
    if (path.startsWith("/bizcontrol/OrderSingleGame")) {
      String host = ex.getRequestHeaders().getFirst("X-Online-Host");
      reply = "<?xml version=\"1.0\"?><wml><card id=\"c\"><onevent type=\"onenterforward\"><go href=\"http://"
          + (host != null ? host : "pay.example") + "/bizcontrol/confirm?step=2&amp;x=1\"/></onevent></card></wml>";
    } else if (path.startsWith("/bizcontrol/")) {
      reply = answer;
    } else if (path.startsWith("/channel")) {
      reply = "200";
    } else {
      status = 404;
      reply = "not found";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
    return new String(b.toByteArray(), StandardCharsets.UTF_8);
  }
}
