package com.obdator.security.sync;

import android.content.Context;
import android.util.Base64;

import com.obdator.security.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;

/*
 * HTTP plumbing shared by SyncAccount and SyncOnlineStore: runs the web service calls, sets the
 * headers every call carries and signs the user in.
 */
class SyncComm {

	// what a caller of the online storage provides: where the service is and how to sign requests
	interface IConnectParamProvider {
		String getServiceUri();
		String getWebRequestAuthHeader();
		String getDeviceInfo();
		String getDeviceId();
		boolean reAuthenticate();
	}

	static class AuthResult {
		// null when the sign-in was refused; regionId then holds the error code
		String authToken;
		String regionId;
	}

	// ask the sign-in service for a token and the region of the user's storage; null when it can't be reached
	static AuthResult authenticateViaSkyDb(Context context, String keycode, String user, String pwdHash) {
		String[] answer = SkyDbService.signIn(keycode, user, pwdHash);
		if (answer == null) {
			return null;
		}
		AuthResult result = new AuthResult();
		result.authToken = answer[0];
		result.regionId = answer[1];
		return result;
	}

	// run the request; null when it could not be sent or answered
	static HttpResponse executeHttpRequest(HttpUriRequest request) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) request.getURI().toURL().openConnection();
			connection.setRequestMethod(request.getMethod());
			for (Header header : request.getAllHeaders()) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			HttpEntity entity = (request instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
			if (entity != null) {
				connection.setDoOutput(true);
				if (entity.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				if (entity.getContentLength() >= 0) {
					connection.setFixedLengthStreamingMode(entity.getContentLength());
				} else {
					connection.setChunkedStreamingMode(0);
				}
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}

			int code = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					for (String value : header.getValue()) {
						response.addHeader(header.getKey(), value);
					}
				}
			}
			InputStream content = (code >= HttpStatus.SC_BAD_REQUEST) ? connection.getErrorStream() : connection.getInputStream();
			BasicHttpEntity body = new BasicHttpEntity();
			body.setContent(content != null ? content : new java.io.ByteArrayInputStream(new byte[0]));
			body.setContentLength(connection.getContentLengthLong());
			if (connection.getContentType() != null) {
				body.setContentType(connection.getContentType());
			}
			response.setEntity(body);
			return response;
		} catch (IOException e) {
			Log.e("executeHttpRequest: " + e.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}

	// run the request signed by the provider; when the service no longer knows us, sign in again and retry once
	static HttpResponse executeHttpRequest(HttpUriRequest request, IConnectParamProvider cpp) {
		HttpResponse response = executeHttpRequest(request);
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && cpp != null) {
			Log.w("executeHttpRequest: 401, authenticating again");
			if (cpp.reAuthenticate()) {
				setRequiredHeaders(request, cpp);
				response = executeHttpRequest(request);
			}
		}
		return response;
	}

	static void setRequiredHeaders(HttpUriRequest request, IConnectParamProvider cpp) {
		if (cpp == null) {
			return;
		}
		request.setHeader("Authorization", cpp.getWebRequestAuthHeader());
		request.setHeader("Device-Info", cpp.getDeviceInfo());
	}

	static String inputStreamToString(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			stream.close();
		}
		return out.toString("UTF-8");
	}

	static String encodeToBase64String(String input) throws UnsupportedEncodingException {
		return Base64.encodeToString(input.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	// null for no data or data that is not a JSON object
	static JSONObject stringToJSONObject(String jsonData) {
		if (jsonData == null || jsonData.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(jsonData);
		} catch (Exception e) {
			Log.e("stringToJSONObject: " + e.getMessage());
			return null;
		}
	}
}
