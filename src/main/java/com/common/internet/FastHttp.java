/*
 * Runs blocking HTTP exchanges with HttpURLConnection and wraps them for asynchronous use. ajax
 * builds a URL-encoded form from the params on a new thread and calls request. It wraps either the
 * answer text or the IOException's text in a ResponseEntity and posts that to the main looper,
 * where the callback's stop decides whether callBack runs. request can also be called directly
 * from a worker thread with its own body and content type, as HttpUtil does for JSON.
 */
package com.common.internet;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a request on a worker thread and hands the answer to the callback on the main thread.
 */
public class FastHttp {
    /**
     * Milliseconds, used for both the connect and the read timeout. A server that stops answering
     * therefore fails the call with an IOException after about 10 s in either phase.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Bound to the main looper once, at class load, so answers are posted to the main thread
     * whichever thread called ajax.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void ajax(String url, String method, AjaxCallBack callBack) {
        // With no params the body is an empty form.
        ajax(url, method, new HashMap<String, String>(), callBack);
    }

    /**
     * An empty method posts the params as a form.
     */
    public static void ajax(final String url, final String method, final HashMap<String, String> params, final AjaxCallBack callBack) {
        // Each call gets a fresh thread, with no pool, so concurrent calls run side by side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseEntity entity;
                try {
                    StringBuilder form = new StringBuilder();
                    // Example: {a=1, b=x y} gives "a=1&b=x+y", with HashMap order deciding which
                    // pair comes first; a null value is sent as "key=".
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                    }
                    // A null or empty method becomes POST, and the form content type is sent
                    // whatever the method.
                    String content = request(url, method == null || method.isEmpty() ? "POST" : method,
                            "application/x-www-form-urlencoded", form.toString());
                    entity = new ResponseEntity(ResponseEntity.SUCCESS, content);
                } catch (IOException e) {
                    // On failure the content is the exception's text, not a server answer, so
                    // callers check getStatus before parsing it.
                    entity = new ResponseEntity(ResponseEntity.FAILED, e.toString());
                }
                // A final copy is needed because the inner Runnable can only capture effectively
                // final locals.
                final ResponseEntity result = entity;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stop is asked on the main thread at delivery time, so the caller can
                        // still drop an answer that arrives after it has gone away.
                        if (!callBack.stop()) {
                            callBack.callBack(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the body and returns the answer's text; an HTTP error status throws.
     */
    public static String request(String url, String method, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            // The body is always written, even when it is empty.
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            // The whole answer is gathered as bytes and decoded only at the end, so a multi-byte
            // UTF-8 character split across two 1 KB reads still decodes correctly.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                answer.write(buf, 0, len);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs on both success and failure, so every connection is released.
            conn.disconnect();
        }
    }
}
