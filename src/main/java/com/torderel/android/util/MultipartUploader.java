/*
 * The request body is built in two stages. Text parts are encoded into an in-memory buffer as they
 * are added, while the file part keeps only its header bytes and the File, so the file is read
 * from disk only when upload runs. upload then adds up the exact byte length of the buffer,
 * header, file and closing boundary for fixed-length streaming, writes the body, and picks the
 * listener call from the status and the reply. One instance has one boundary for all its parts and
 * at most one file; calling addFile again replaces the earlier file.
 */
package com.torderel.android.util;

import com.torderel.android.model.ApiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form fields and one file as a multipart/form-data POST. Fields and the file are collected
 * by addField and addFile; upload sends them and reports to the listener, tagged with the json id
 * given at construction: onProgress while the file goes out (-1 when the server refuses the size),
 * then onSuccess with the reply JSON or onError. Network failures are thrown to the caller.
 */
public class MultipartUploader {

    public interface UploadListener {
        void onProgress(int value, int index);

        void onSuccess(JSONObject json);

        void onError(ApiError error, int index);
    }

    /**
     * Multipart bodies use CRLF line ends, as the MIME format requires.
     */
    private static final String LINE_END = "\r\n";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds, so 60 seconds each.
     */
    private static final int TIMEOUT = 60000;

    private final String url;
    private final String charset;
    private final UploadListener listener;
    /**
     * The byte count that counts as 100% for progress; when it is zero or less, the file's own
     * length is used instead.
     */
    private final long size;
    /**
     * Returned as the index argument of onProgress and onError, so one listener can tell several
     * uploads apart.
     */
    private final int jsonId;
    private final String boundary;
    /**
     * Field parts pile up here already encoded, so upload knows their exact byte count before
     * sending.
     */
    private final ByteArrayOutputStream fields = new ByteArrayOutputStream();
    /**
     * Set together with file by addFile; both stay null when no file was added, and upload tests
     * file alone.
     */
    private byte[] fileHeader;
    private File file;

    public MultipartUploader(String url, String charset, UploadListener listener, long size, int jsonId) {
        this.url = url;
        this.charset = charset;
        this.listener = listener;
        this.size = size;
        this.jsonId = jsonId;
        // The boundary is "===" + clock millis + "===" and must not occur inside any part.
        this.boundary = "===" + System.currentTimeMillis() + "===";
    }

    public void addField(String name, String value) throws IOException {
        // Each field part opens with the boundary and carries its value as text/plain in the
        // uploader's charset; a null value sends an empty part rather than being left out.
        String part = "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset + LINE_END
                + LINE_END
                + (value == null ? "" : value) + LINE_END;
        // The bytes use the same charset that the Content-Type line names, so the counted length
        // matches what is sent.
        fields.write(part.getBytes(charset));
    }

    public void addFile(String name, File file, String fileName) throws IOException {
        // The type is guessed from the file name alone; an unknown extension falls back to
        // application/octet-stream below.
        String type = java.net.URLConnection.guessContentTypeFromName(fileName);
        String header = "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END
                + "Content-Transfer-Encoding: binary" + LINE_END
                + LINE_END;
        // The file is not opened here; upload reads its length and streams its bytes later.
        this.fileHeader = header.getBytes(charset);
        this.file = file;
    }

    /**
     * Sends the request on the calling thread, so it must not run on the UI thread.
     */
    public void upload() throws IOException {
        // With a file, the trailer first ends the file content with CRLF; the fields already end
        // in CRLF, so without a file only the closing boundary is added.
        byte[] trailer = ((file != null ? LINE_END : "") + "--" + boundary + "--" + LINE_END).getBytes(charset);
        long fileLength = file != null ? file.length() : 0;
        // Example: 300 bytes of fields, a 150-byte file header, a 10,000-byte file and a 30-byte
        // trailer give 10,480; the body written below must match this exactly in fixed-length
        // mode.
        long contentLength = fields.size() + (file != null ? fileHeader.length + fileLength : 0) + trailer.length;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // In fixed-length mode the body goes out as it is written, without a full in-memory
            // copy, so onProgress follows the bytes handed to the connection.
            connection.setFixedLengthStreamingMode(contentLength);

            OutputStream out = connection.getOutputStream();
            fields.writeTo(out);
            if (file != null) {
                out.write(fileHeader);
                // A size smaller than the bytes actually sent is capped at 100 in the percentage
                // below.
                long total = size > 0 ? size : fileLength;
                long sent = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[4096];
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // For example, 2,048 of 8,192 bytes sent gives 25, and a total of zero
                        // reports 100 right away.
                        int percent = total > 0 ? (int) Math.min(100, sent * 100 / total) : 100;
                        // onProgress fires only when the whole percentage changes, so a large file
                        // gives at most 101 calls rather than one per read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent, jsonId);
                        }
                    }
                } finally {
                    in.close();
                }
            }
            // The trailer follows the file, or comes directly after the fields when there is no
            // file, completing the counted length.
            out.write(trailer);
            out.flush();
            out.close();

            // This waits for the reply under the read timeout; a timeout or a broken connection
            // throws an IOException to the caller.
            int status = connection.getResponseCode();
            // 413 (payload too large) is handled before any body is read: progress goes out first,
            // then onError, and the reply is not read.
            if (status == 413) {
                listener.onProgress(-1, jsonId);
                listener.onError(new ApiError("File is too large to upload !!", status), jsonId);
                return;
            }
            // For statuses of 400 and above the body comes from the error stream, which can be
            // null; hence the empty-string fallback.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = body != null ? readAll(body) : "";
            // Any status other than 200, including other 2xx and 3xx codes, gives the generic
            // server error with that status, and the body read above goes unused.
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onError(new ApiError(ApiError.SERVER_ERROR.message, status), jsonId);
                return;
            }
            try {
                JSONObject json = new JSONObject(reply);
                // A 200 reply can still carry an "error" object, which is parsed into the
                // ApiError; otherwise onSuccess gets the "result" object, or the whole reply when
                // there is none.
                if (json.has("error")) {
                    ApiError error = new ApiError();
                    error.parseResponse(json.getJSONObject("error"));
                    listener.onError(error, jsonId);
                } else {
                    listener.onSuccess(json.has("result") ? json.getJSONObject("result") : json);
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, or whose "error" or "result" is not an
                // object, ends up here as an ApiError.
                listener.onError(ApiError.fromJsonException(e), jsonId);
            }
        } finally {
            // disconnect runs even when a write or read throws, before the IOException reaches the
            // caller.
            connection.disconnect();
        }
    }

    private String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // The reply is decoded in the same charset used for the request parts.
        return bytes.toString(charset);
    }
}
