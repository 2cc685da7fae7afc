/*
 * Sends HTTP POST requests, either a JSON body or a multipart form with text fields and files, and
 * returns the response text. Both paths open the connection through openConnection, write a body
 * whose exact byte length is set beforehand, then read the reply with readResponse and disconnect.
 * The multipart path builds the field block and each file header in memory first, so the total
 * length is known before any byte is sent.
 */
package org.calladex.messenger2.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.calladex.messenger2.config.Constants;
import org.json.JSONObject;

/**
 * Blocking HTTP POST helpers; call them off the main thread. They return the response body, also
 * for an error status when the server sent one (its JSON carries "success" and "error").
 */
public class WebRequest {

    /**
     * Up to 30 seconds to connect and 60 seconds between reads of the response.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final String LINE_END = "\r\n";

    /**
     * POSTs a JSON body.
     */
    public static String post(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Length is taken from the UTF-8 bytes, not the characters: "é" is one char but two
            // bytes.
            byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode streams the body without buffering it; exactly body.length bytes
            // must then be written.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs multipart/form-data: every entry of params as a text field, and every entry of files
     * (form field name to local file path) as a file part. The body length is sent up front.
     */
    public static String postWithFile(String url, JSONObject params, Map<String, String> files) throws IOException {
        // A random UUID without dashes, after four dashes, gives a boundary unlikely to appear in
        // any field or file.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            writeUtf8(fields, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END
                    + "Content-Type: text/plain; charset=utf-8" + LINE_END + LINE_END
                    + params.optString(key) + LINE_END);
        }
        List<File> fileList = new ArrayList<>();
        List<byte[]> fileHeaders = new ArrayList<>();
        // length starts at the field block and adds each file part and the closing line, so it
        // equals the bytes written below.
        long length = fields.size();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            File file = new File(entry.getValue());
            // The type comes from the file name's extension; an unknown one falls back to
            // application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeUtf8(header, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END + LINE_END);
            fileList.add(file);
            fileHeaders.add(header.toByteArray());
            // Each file part adds its header, the file's bytes and the trailing CR LF: a 120-byte
            // header with a 5000-byte file adds 5122.
            length += header.size() + file.length() + LINE_END.length();
        }
        byte[] closing = ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
        length += closing.length;

        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The files must not change size between measuring and sending, or the written bytes
            // no longer match this length.
            connection.setFixedLengthStreamingMode(length);
            try (OutputStream out = connection.getOutputStream()) {
                fields.writeTo(out);
                for (int i = 0; i < fileList.size(); i++) {
                    out.write(fileHeaders.get(i));
                    // Each file is copied in 8 KB chunks, so a large file is never held in memory
                    // whole.
                    try (InputStream in = new FileInputStream(fileList.get(i))) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                    // This CR LF is the LINE_END.length() counted per file above.
                    writeUtf8(out, LINE_END);
                }
                out.write(closing);
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static void writeUtf8(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", Constants.APP_VERSION);
        return connection;
    }

    /**
     * The body of a success status, or of an error status when there is one; an error status
     * without a body throws.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode completes the request if needed and blocks until the status arrives.
        int code = connection.getResponseCode();
        // Statuses of 400 and up come from the error stream, which can be null when the server
        // sent no body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the response names.
            return body.toString("UTF-8");
        }
    }
}
