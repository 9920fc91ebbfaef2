/*
 * Sends GET, POST and DELETE requests through one process-wide pooled Apache HTTP client,
 * optionally signing each one through OAuthManager first. Every request goes through
 * executeRequest and then executeWithRetry, which resends on any status of 500 or above while
 * retries remain. A connect or read timeout becomes a MessageException carrying a localized
 * message and the URL. Any final status other than 200 becomes an ApiException parsed from the
 * JSON error body. A 200 response is returned with its entity unread, so the caller must read or
 * consume it to free the pooled connection.
 */
package com.pelrinex.print.api;

import android.content.Context;
import android.util.Log;

import com.pelrinex.print.R;
import com.pelrinex.print.error.ApiException;
import com.pelrinex.print.error.MessageException;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ApiClient {

	public static final String TAG = "d";
	/**
	 * Number of extra attempts after the first; with 3, a request that keeps getting 5xx is sent
	 * four times (3, 2, 1, 0 remaining) before the last 5xx is turned into an ApiException.
	 */
	private int retryCount = 3;
	private Gson gson;
	private Context context;
	/**
	 * Static, so every ApiClient instance shares one client and one connection pool.
	 */
	private static HttpClient sharedClient;

	public ApiClient(Context context) {
		this.context = context;
		gson = new Gson();
	}

	private HttpClient getClient() {
		// Locking on the class keeps two threads that arrive first together from each building a
		// client.
		synchronized (ApiClient.class) {
			if (sharedClient == null) {
				sharedClient = createHttpClient();
			}
			return sharedClient;
		}
	}

	/**
	 * getClient builds the client once and reuses it, so connections are pooled across requests.
	 * The scheme registry comes from a default client, so its http and https schemes carry over.
	 */
	private static HttpClient createHttpClient() {
		// This first client is only used to borrow its default scheme registry for the thread-safe
		// connection manager below; the client returned is a second instance.
		DefaultHttpClient client = new DefaultHttpClient();
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 15000); // 15 seconds read timeout
		HttpConnectionParams.setConnectionTimeout(params, 15000); // 15 seconds connect timeout
		client.setParams(params);
		ClientConnectionManager mgr = client.getConnectionManager();
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}

	public HttpResponse get(String url, boolean signed) throws Exception {
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Requesting GET to URL : " + url);
		return executeRequest(new HttpGet(url), signed);
	}

	public HttpResponse post(String url, String body, boolean signed) throws Exception {
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Requesting Post to URL : " + url);
		// Any body containing the text "password" anywhere, even inside another word or value, is
		// kept out of the log.
		if (body != null && body.contains("password")) {
			LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Request Body Contains Sensitive Data ");
		} else {
			LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Requesting Post with Body : " + body);
		}
		HttpPost request = new HttpPost(url);
		StringEntity entity = new StringEntity(body, "UTF-8");
		entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		request.setEntity(entity);
		return executeRequest(request, signed);
	}

	public HttpResponse delete(String url, boolean signed) throws Exception {
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Requesting Delete to URL : " + url);
		return executeRequest(new HttpDelete(url), signed);
	}

	private HttpResponse executeRequest(HttpUriRequest request, boolean signed) throws Exception {
		if (signed) {
			// Signing happens once here, so every retry resends the same already-signed request
			// object.
			OAuthManager.getInstance().signRequest(request);
		}
		return executeWithRetry(request, retryCount);
	}

	private HttpResponse executeWithRetry(HttpUriRequest request, int retryCount) throws Exception {
		HttpResponse response;
		try {
			response = getClient().execute(request);
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			MessageException messageException = new MessageException();
			messageException.setMessage(context.getString(R.string.http_client_time_out));
			messageException.setDescription(request.getURI().toString());
			throw messageException;
		}
		int code = response.getStatusLine().getStatusCode();
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Status Code : " + code);
		// Only 5xx statuses are retried; 4xx and other non-200 codes fail at once, and timeouts
		// throw above without any retry.
		if (retryCount > 0 && (code >= 500)) {
			if (response.getEntity() != null) {
				// The body of the discarded response is drained so its pooled connection is
				// released before the request is sent again.
				response.getEntity().consumeContent();
			}
			return executeWithRetry(request, retryCount - 1);
		}
		// Success means exactly 200; a 201 or 204, for example, is reported through an
		// ApiException like any error.
		if (code != HttpURLConnection.HTTP_OK) {
			ApiException exception = parseErrorResponse(response, request.getURI().toString());
			throw exception;
		}

			return response;

	}

	private ApiException parseErrorResponse(HttpResponse response, String url) throws IOException {
		String json = FileUtils.readStreamAsString(response.getEntity().getContent());
		String reason = response.getStatusLine().getReasonPhrase();
		int statusCode = response.getStatusLine().getStatusCode();
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Reason Phrase : " + reason);
		LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Input Stream Data : " + json);
		ApiException exception = parseJson(json);
		// Gson yields null when the body holds no JSON value, for example when it is empty; the
		// HTTP reason phrase then becomes the message.
		if (exception == null) {
			exception = new ApiException(reason);
		}
		exception.setStatusCode(statusCode);
		exception.setAction(url);
		return exception;
	}

	public ApiException parseJson(String json) {
		// Replaces the instance's Gson with one that reads only @Expose fields, so only annotated
		// ApiException fields are filled from the error body.
		this.gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.fromJson(json, ApiException.class);
	}
}
