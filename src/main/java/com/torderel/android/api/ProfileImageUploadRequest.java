/*
 * A Volley POST request that uploads one image as a multipart/form-data part named "profile_image"
 * followed by text fields, and hands the parsed JSON reply to the listener. ErrorLogger.uploadFile
 * builds it with its own listeners. getBody reads the input stream once and caches the finished
 * bytes in cachedBody. Later calls, for example through getPostBody, return the same body without
 * rereading the used-up stream.
 */
package com.torderel.android.api;

import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileImageUploadRequest extends Request<JSONObject> {

    /**
     * Logs from this class appear under FileUploadRequest's tag.
     */
    private static final String TAG = FileUploadRequest.class.getSimpleName();
    /**
     * A receiver splits the body at "--*****", so this boundary must not occur in the file bytes
     * or field values.
     */
    private final String boundary = "*****";
    
    private final String lineEnd = "\r\n";
    private final String twoDashes = "--";
    /**
     * Built from boundary, so the Content-Type header and the separators written in getBody stay
     * in step.
     */
    private final String contentType = "multipart/form-data; boundary=" + boundary;
    
    private String url;
    private Response.Listener<JSONObject> listener;
    private InputStream stream;
    private final String fileName;
    private long fileSize;
    private List<AbstractMap.SimpleEntry<String, String>> params;
    private byte[] cachedBody;

    public ProfileImageUploadRequest(String url, InputStream fileInputStream,
        String fileName, List<AbstractMap.SimpleEntry<String, String>> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, long fileSize) {
        super(Request.Method.POST, url, errorListener);
        this.url = url;
        this.stream = fileInputStream;
        this.fileName = fileName;
        this.params = params;
        this.listener = listener;
        this.fileSize = fileSize;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response parsed;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            parsed = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsed = Response.error(new ParseError(je));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(JSONObject resNpe) {
        listener.onResponse(resNpe);
    }

    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return this.contentType;
    }

    @Override
    public byte[] getBody() {
        // The stream can be read only once. Without the cache, a second getBody call would send an
        // empty image part.
        if (cachedBody != null) {
            return cachedBody;
        }

        byte[] multipartbody = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter writer;
        try {

            writer = new OutputStreamWriter(bos, "UTF-8");
            InputStream inputStream = stream;

            writer.append(twoDashes + boundary + lineEnd);
            writer.append(
                    "Content-Disposition: form-data; name=\"profile_image\";" + "filename=\""
                            + fileName + "\"").append(lineEnd);
            writer.append(lineEnd);

            byte[] data = new byte[4096];
            
            int nRead;
            // Flushes the part headers into bos before the raw image bytes are written to it
            // directly.
            writer.flush();

            while ((nRead = inputStream.read(data)) != -1) {
              bos.write(data, 0, nRead);
            }

            bos.flush();

            // Worked strings: with no fields this writes "\r\n--*****--\r\n"; with fields it
            // writes "\r\n--*****\r\n", which opens the first field.
            writer.append(lineEnd + twoDashes + boundary + (params.isEmpty() ? twoDashes : "") + lineEnd);

            int i = 0;
            for (AbstractMap.SimpleEntry<String, String> param : params) {
                writer.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\";")
                        .append(lineEnd);

                writer.append(lineEnd);
                writer.append(param.getValue());
                i++;
                // The last field closes the body with the trailing "--". With no fields, the
                // boundary line after the file part closes the body.
                if (i == params.size()) {
                    writer.append(lineEnd + twoDashes + boundary + twoDashes + lineEnd);
                } else {
                    writer.append(lineEnd + twoDashes + boundary + lineEnd);
                }
            }

            writer.flush();

            writer.close();

            // The whole body is logged as a byte list here and as Base64 below.
            Log.d(TAG, Arrays.toString(bos.toByteArray()));

            bos.close();

            multipartbody = bos.toByteArray();
            cachedBody = multipartbody;

            Log.d(TAG, Base64.encodeToString(multipartbody, 0));

        } catch (IOException e) {
            // On IOException nothing is cached and null is returned, so a later call builds the
            // body again.
            e.printStackTrace();
        }

        return multipartbody;
    }

}
