package com.ixvinix.pt.iap;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the values that the billing web API hands back: from a redirect URL's query, or from a JSON answer.
public class IAPParam {

    // The values of the named query parameters of url, as they stand; "" for an absent one.
    public String[] getAndroidPara(String url, String[] keys) {
        String[] values = new String[keys.length];
        int q = url.indexOf('?');
        String[] pairs = q == -1 ? new String[0] : url.substring(q + 1).split("&");
        for (int i = 0; i < keys.length; i++) {
            values[i] = "";
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                String name = eq == -1 ? pair : pair.substring(0, eq);
                if (name.equals(keys[i])) {
                    values[i] = eq == -1 ? "" : pair.substring(eq + 1);
                    break;
                }
            }
        }
        return values;
    }

    // GETs url and answers the string value of each key of the JSON object that comes back; "" for an absent one.
    public String[] connectAA(String[] keys, String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = json.optString(keys[i], "");
            }
            return values;
        } finally {
            conn.disconnect();
        }
    }
}
