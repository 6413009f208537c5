/*
 * Sends GET and POST requests through the app-wide Volley queue held by App, each with an Api-Key
 * header taken from App.getValue("api_key"). GET helpers build the nested request classes, which
 * decode bodies as UTF-8 and attach a cache entry from parseIgnoreCacheHeaders instead of one
 * derived from the server's cache headers. GET requests are tagged REQUEST_TAG plus the URL's
 * hashCode, so cancelRequest with the same URL string cancels them. The cache helpers read that
 * queue's cache and resolve keys through getCacheKey.
 */
package com.zenlano.lib.tools;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.zenlano.lib.App;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	/**
	 * Tag prefix, followed by a URL's hashCode for GETs or by "post" for every POST.
	 */
	private static final String REQUEST_TAG = "req_";
	private static final int REQUEST_TIMEOUT_MS = 10000;
	public static final String TAG = Parser.class.getSimpleName();
	
	private static void addRequestPolicy(Request<?> request) {
		// One retry with a backoff multiplier of 1: the first attempt times out after 10000 ms,
		// and Volley adds 10000 × 1.0, so the retry gets 20000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 1, 1.0f));
	}
	
	public static void cancelRequest(String tag) {
		// Must be given the exact URL string used for the request, since tags are built from its
		// hashCode.
		App.getInstance().cancelPendingRequests(REQUEST_TAG + tag.hashCode());
	}
	
	public static void getJsonObjectFromServer(String url, boolean shouldCache, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
		JsonObjectRequest jsonObjReq;
		jsonObjReq = new CachingJsonObjectRequest(url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The key is read each time Volley asks for headers, not when the request is
				// built.
				headers.put("Api-Key", App.getInstance().getValue("api_key"));
				return headers;
			}
		};
		
		// With false, Volley neither reads nor writes the cache for this request; with true, the
		// stored entry is the one built by parseIgnoreCacheHeaders.
		jsonObjReq.setShouldCache(shouldCache);
		addRequestPolicy(jsonObjReq);
		
		App.getInstance().addToRequestQueue(jsonObjReq, REQUEST_TAG + url.hashCode());
	}
	
	public static void getJsonArrayFromServer(String url, boolean shouldCache, final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener) {
		JsonArrayRequest jsonArrayReq;
		jsonArrayReq = new CachingJsonArrayRequest(url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Api-Key", App.getInstance().getValue("api_key"));
				return headers;
			}
		};
		
		jsonArrayReq.setShouldCache(shouldCache);
		addRequestPolicy(jsonArrayReq);
		
		App.getInstance().addToRequestQueue(jsonArrayReq, REQUEST_TAG + url.hashCode());
	}
	
	/**
	 * Same flow as the JSON helpers, with the body delivered as UTF-8 text.
	 */
	static void getStringFromServer(String url, boolean shouldCache, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		Utf8StringRequest utf8StringRequest;
		utf8StringRequest = new Utf8StringRequest(Request.Method.GET, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Api-Key", App.getInstance().getValue("api_key"));
				return headers;
			}
		};
		
		utf8StringRequest.setShouldCache(shouldCache);
		addRequestPolicy(utf8StringRequest);
		
		App.getInstance().addToRequestQueue(utf8StringRequest, REQUEST_TAG + url.hashCode());
	}
	
	public static void postJSON(final String url, Map<String, String> params, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		String apiKey = App.getInstance().getValue("api_key");
		// The key is read once here when the request is created, unlike the GET helpers.
		postJSON(url, params, listener, errorListener, apiKey);
	}
	
	private static void postJSON(final String url, final Map<String, String> params, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final String apiKey) {
		StringRequest req = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				// StringRequest sends these as a form-encoded body.
				return params;
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Api-Key", apiKey);
				return headers;
			}
		};
		
		addRequestPolicy(req);
		// Every POST shares this one tag, so cancelling it drops all pending posts at once.
		App.getInstance().addToRequestQueue(req, REQUEST_TAG + "post");
	}
	
	/**
	 * Builds a cache entry that ignores Cache-Control and Expires. With now = 1000000, softTtl is
	 * 1180000 and ttl is 1000000, so the entry counts as hard-expired straight away, and Volley
	 * sends any later lookup for it to the network instead of serving it from cache. Date and ETag
	 * are kept on the entry.
	 */
	private static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
		long now = System.currentTimeMillis();
		
		Map<String, String> headers = response.headers;
		// Stays 0 when the server sent no Date header.
		long serverDate = 0;
		String serverEtag = null;
		String headerValue;
		
		headerValue = headers.get("Date");
		if (headerValue != null) {
			serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
		}
		
		serverEtag = headers.get("ETag");
		
		final long cacheHitButRefreshed = 3 * 60 * 1000; // soft expiry after 3 minutes
		final long softExpire = now + cacheHitButRefreshed;
		final long ttl = now;
		
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = serverEtag;
		entry.softTtl = softExpire;
		entry.ttl = ttl;
		entry.serverDate = serverDate;
		entry.responseHeaders = headers;
		
		return entry;
	}
	
	/**
	 * Tries the URL as is, then each prefix from -1 to 7 in order, and returns the first key
	 * present. For example, an entry stored as 1:url is found once the plain URL, -1 and 0 miss.
	 * Returns null when nothing matches.
	 */
	private static String getCacheKey(String url) {
		Cache cache = App.getInstance().getRequestQueue().getCache();
		if (cache.get(url) != null) {
			return url;
		}
		
		// keys may carry a request method prefix ("<method>:<url>")
		for (int i = -1; i < 8; i++) {
			if (cache.get(i + ":" + url) != null) {
				return i + ":" + url;
			}
		}
		
		return null;
	}
	
	/**
	 * Takes the exact stored key, unlike removeCache and invalidateCache, which resolve it through
	 * getCacheKey.
	 */
	public static Cache.Entry getCache(String cacheKey) {
		Cache cache = App.getInstance().getRequestQueue().getCache();
		return cache.get(cacheKey);
	}
	
	public static boolean removeCache(String cacheKey) {
		Cache cache = App.getInstance().getRequestQueue().getCache();
		if (cache == null)
			return false;
		// If no key matches, the null from getCacheKey is passed on; true only reports that a
		// cache exists, not that an entry was removed.
		cache.remove(getCacheKey(cacheKey));
		return true;
	}
	
	public static boolean invalidateCache(String cacheKey) {
		Cache cache = App.getInstance().getRequestQueue().getCache();
		if (cache == null)
			return false;
		// With fullExpire true, both soft and hard expiry are cleared, so the next cached request
		// for this key goes to the network.
		cache.invalidate(getCacheKey(cacheKey), true);
		return true;
	}
	
	public static void displayError(VolleyError error) {
		NetworkResponse networkResponse = error.networkResponse;
		if (networkResponse != null) {
			Log.d(TAG, "response code: " + networkResponse.statusCode);
			if (networkResponse.data != null) {
				// Decoded with the platform default charset.
				Log.d(TAG, "response: " + new String(networkResponse.data));
			}
		} else {
			Log.d(TAG, "error: " + error.toString());
		}
	}
	
	/**
	 * Body-less JSON object request whose responses are cached under the rule in
	 * parseIgnoreCacheHeaders.
	 */
	public static class CachingJsonObjectRequest extends JsonObjectRequest {
		
		public CachingJsonObjectRequest(String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
			// A null JSON body makes JsonObjectRequest choose GET.
			super(url, null, responseListener, errorListener);
		}
		
		public CachingJsonObjectRequest(int method, String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
			super(method, url, null, responseListener, errorListener);
		}
		
		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				String jsonString = new String(response.data, "UTF-8");
				// A body that isn't valid JSON reaches the error listener as a ParseError rather
				// than being thrown.
				return Response.success(new JSONObject(jsonString), parseIgnoreCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				return Response.error(new ParseError(je));
			}
		}
	}
	
	public static class CachingJsonArrayRequest extends JsonArrayRequest {
		
		public CachingJsonArrayRequest(String url, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
			super(url, responseListener, errorListener);
		}
		
		public CachingJsonArrayRequest(int method, String url, Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
			super(method, url, null, responseListener, errorListener);
		}
		
		@Override
		protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
			try {
				String jsonString = new String(response.data, "UTF-8");
				// Same handling as the object request, but the body must be a JSON array.
				return Response.success(new JSONArray(jsonString), parseIgnoreCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				return Response.error(new ParseError(je));
			}
		}
	}
	
	/**
	 * String request that decodes every body as UTF-8, whatever charset the Content-Type header
	 * names.
	 */
	public static class Utf8StringRequest extends StringRequest {
		
		public Utf8StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
		}
		
		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String parsed = null;
			try {
				parsed = new String(response.data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Erreur lors du parsing de la reponse", e);
			}
			if (null == parsed)
				return null;
			return Response.success(parsed, parseIgnoreCacheHeaders(response));
		}
	}
}
