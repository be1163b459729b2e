// Stand-in for the carrier's billing web API, which this machine can't reach: a small HTTP server on a loopback
// port that answers the plug-in's calls by path. Point the plug-in at it with the JVM's http.proxyHost and
// http.proxyPort (useAsProxy); the plug-in's URLs stay as they are.
// getIapTransStatus's status values: "1" paid, "2" unpaid. It bills nobody: every transaction stays unpaid
// unless a test's own call marks it paid (markPaid).
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServer {
    public static final String PAID = "1";
    public static final String UNPAID = "2";
    // The request URIs that came in, in order.
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Boolean> paid = new ConcurrentHashMap<>();
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BillingServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", this.server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
    }

    public void markPaid(String transId) {
        this.paid.replace(transId, true);
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        this.requests.add(ex.getRequestURI().toString());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String tid = q.getOrDefault("trans_id", "");
        Map<String, String> answer = new HashMap<>();
        boolean known = this.paid.containsKey(tid);
        if (path.equals("/WTXM/API/getIapUrl")) {
            if (q.getOrDefault("c_id", "").isEmpty()) {
                answer.put("r_code", "1");
                answer.put("r_desc", "no item");
            } else {
                tid = "T" + (this.paid.size() + 1);
                this.paid.put(tid, false);
                answer.put("r_code", "0");
                answer.put("trans_id", tid);
                answer.put("cms_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/WTXM/pay?trans_id=" + tid);
            }
        } else if (path.equals("/WTXM/pay") && known) {
            // The payment page: the buyer confirms at once and it sends the browser to the redirect it was given.
            String back = q.get("redirectUrl") + "?return-code=00&description="
                    + URLEncoder.encode("payment confirmed", "UTF-8") + "&cartId=" + tid + "&batchId=B" + tid;
            ex.getResponseHeaders().set("Location", back);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else if (path.equals("/WTXM/api/iapBatchIdMapping") && known && q.getOrDefault("batch_id", "").equals("B" + tid)) {
            this.uids.put(tid, q.getOrDefault("uid", ""));
            answer.put("r_code", "0");
            answer.put("batch_id", q.get("batch_id"));
            answer.put("trans_id", tid);
        } else if (path.equals("/WTXM/api/iapBilling") && known) {
            answer.put("r_code", this.paid.get(tid) ? "0" : UNPAID);
            answer.put("r_desc", this.paid.get(tid) ? "paid" : "unpaid");
            answer.put("trans_id", tid);
        } else if (path.equals("/WTXM/api/getIapTransStatus") && known) {
            answer.put("r_code", "0");
            answer.put("trans_id", tid);
            answer.put("uid", this.uids.getOrDefault(tid, ""));
            answer.put("status", this.paid.get(tid) ? PAID : UNPAID);
        } else {
            answer.put("r_code", "1");
            answer.put("r_desc", "unknown transaction");
        }
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
