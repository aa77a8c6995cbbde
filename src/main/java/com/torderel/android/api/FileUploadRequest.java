/*
 * Builds a multipart/form-data body with one file part named "file" followed by text fields,
 * reporting read progress as a percentage to a ProgressListener. It parses the reply as one JSON
 * object for the listener. The body is rebuilt on every getBody call by reading the stream to its
 * end. The only constructor is protected and passes method 0 (GET in Volley) with no URL or error
 * listener.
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

public class FileUploadRequest extends Request<JSONObject> {

	private static final String TAG = FileUploadRequest.class.getSimpleName();

	private Response.Listener<JSONObject> listener;
	private InputStream inputStream;
	private List<AbstractMap.SimpleEntry<String, String>> params;
	private String fileName;
	private long fileSize;
	private ProgressListener progressListener;
	private int uploadId;

	/**
	 * Decodes the bytes with the charset from the response headers and parses one JSON object. A
	 * bad charset or invalid JSON becomes a ParseError for the error listener; on success the
	 * cache headers are kept.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		Response parsed;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			parsed = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		}catch (UnsupportedEncodingException e) {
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
		// This boundary must match the "*****" that getBody writes between parts.
		return "multipart/form-data; boundary=*****";
	}

	@Override
	public byte[] getBody() {

		byte[] multipartbody = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamWriter writer;
		try {

			writer = new OutputStreamWriter(bos, "UTF-8");
			InputStream inputStream = this.inputStream;

			writer.append("--" + "*****"
					+ "\r\n");
			writer.append(
					"Content-Disposition: form-data; name=\"file\";"
							+ "filename=\"" + fileName + "\"").append(
					"\r\n");
			writer.append("\r\n");

			byte[] data = new byte[4096];
			int nRead;
			writer.flush();

			long total = 0;

			while ((nRead = inputStream.read(data)) != -1) {
				bos.write(data, 0, nRead);
				total += nRead;
				// Progress is bytes read so far over fileSize, times 100. With a 16384-byte file,
				// 50.0 is reported after the second 4096-byte chunk; a fileSize of 0 gives
				// Infinity.
				progressListener.onProgress((float) (100 * total) / fileSize,
						uploadId);
			}

			bos.flush();

			writer.append("\r\n" + "--"
					+ "*****" + "\r\n");

			int i = 0;
			for (AbstractMap.SimpleEntry<String, String> param : params) {
				writer.append(
						"Content-Disposition: form-data; name=\""
								+ param.getKey() + "\";").append(
						"\r\n");

				writer.append("\r\n");
				writer.append(param.getValue());
				i++;
				// Fields are separated by plain boundary lines; only the boundary after the last
				// field ends with "--".
				if (i == params.size()) {
					writer.append("\r\n"
							+ "--" + "*****"
							+ "--" + "\r\n");
				} else {
					writer.append("\r\n"
							+ "--"
							+ "*****" + "\r\n");
				}
			}

			writer.flush();

			writer.close();

			// The whole body is logged twice, as a byte list and as Base64 (flag 0 is DEFAULT).
			Log.d(TAG, Arrays.toString(bos.toByteArray()));

			bos.close();

			multipartbody = bos.toByteArray();

			Log.d(TAG,
					Base64.encodeToString(multipartbody,
							0));

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}catch(OutOfMemoryError e){
			Log.d(TAG, "File is too large to upload !!");
			// Progress -1 tells the listener the body could not be built, and the error is
			// rethrown like an IOException.
			progressListener.onProgress(-1, uploadId);
			multipartbody = null;
			throw new RuntimeException(e);
		}

		return multipartbody;
	}

	protected FileUploadRequest() {
		super(0, null, null);
	}

	public interface ProgressListener {
		void onProgress(float progress, int uploadId);
	}
}
