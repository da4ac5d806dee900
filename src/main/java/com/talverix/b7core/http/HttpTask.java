/*
 * Builds one POST from the params and optional file gathered before execute and sends it on the
 * AsyncTask background thread. The status code, parsed JSON and error text are stored in fields,
 * and onPostExecute passes them to the listener. Params keep insertion order in a LinkedHashMap,
 * so the body lists them in the order they were added, and re-adding a key replaces its value.
 * addParam and addFile must be called before execute, and AsyncTask allows each task to run only
 * once.
 */
package com.talverix.b7core.http;

import android.os.AsyncTask;

import com.talverix.b7core.AppConfig;
import com.talverix.b7core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One POST to the API URL (the system property shop.api.url, else AppConfig.API_URL): a UTF-8
 * form, or multipart/form-data once a file is added. The listener runs on the main thread with
 * msg null when a reply was read, or msg holding the error text.
 */
public class HttpTask extends AsyncTask<Void, Void, Void> {

    public interface HttpTaskListener {
        void onResult(int statusCode, JsonObject json, String msg);
    }

    /**
     * Separates the parts of the multipart body. The same text goes into the Content-Type header
     * so the server can split the parts.
     */
    private static final String BOUNDARY = "----b7shopFormBoundary";

    private final HttpTaskListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * While filePath is null a form body is sent. Only one file fits per task, and a second
     * addFile replaces the first.
     */
    private String fileKey;
    private String filePath;

    /**
     * These are written in the background and read in onPostExecute. statusCode stays 0 when no
     * response arrived.
     */
    private int statusCode;
    private JsonObject json;
    private String msg;

    /** The first argument is a request id; the callers pass 0 and nothing reads it. */
    public HttpTask(int id, HttpTaskListener listener) {
        this.listener = listener;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void addFile(String key, String filePath) {
        this.fileKey = key;
        this.filePath = filePath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Setting the system property overrides the URL. When it is unset, AppConfig.API_URL
            // is used.
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("shop.api.url", AppConfig.API_URL)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The whole body, file included, is built in memory before anything is sent.
            byte[] body = filePath == null ? formBody() : multipartBody();
            conn.setRequestProperty("Content-Type", filePath == null
                    ? "application/x-www-form-urlencoded; charset=UTF-8" : "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            statusCode = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx replies, so those are
            // read from the error stream. That stream may be null, which gives "".
            InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            try {
                // Empty or non-JSON text leaves json null and sets msg to something like "HTTP
                // 502: ...". A 4xx reply that is valid JSON counts as a reply, with msg null, so
                // the listener has to check statusCode.
                json = new JsonObject(text);
            } catch (IllegalArgumentException e) {
                msg = "HTTP " + statusCode + ": " + e.getMessage();
            }
            conn.disconnect();
        } catch (IOException e) {
            // Timeouts and connection failures are IOExceptions and end here, with json null and
            // msg set to the exception text.
            msg = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Exactly one of json and msg is non-null when this runs.
        listener.onResult(statusCode, json, msg);
    }

    private byte[] formBody() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // '&' goes only between pairs, so a="1", b="x y" gives "a=1&b=x+y".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString().getBytes("UTF-8");
    }

    private byte[] multipartBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each text part is the boundary line, its headers, a blank line, then the value
            // followed by CRLF.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
        }
        File file = new File(filePath);
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        // readAll closes the file stream once it has read it.
        out.write(readAll(new FileInputStream(file)));
        // The CRLF ends the file content, and the boundary followed by "--" marks the end of the
        // body.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream it is given, whether reading succeeds or fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
