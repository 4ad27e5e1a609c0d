/*
 * Gives the server address from the app's resources, and fetches a URL's body as text with a
 * blocking HTTP GET that returns a fixed string in place of any failure.
 */
package com.torteto.util;

import android.content.Context;

import com.torteto.jkys.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The app's API: where its package info is served, and fetching a text from the server.
 */
public class TorteToAPI {

	// The address is the api_url string resource.
	public static String getAPIURL(Context context) {
		return context.getString(R.string.api_url);
	}

	/**
	 * Returns the response body, or "Service Unable" on any exception. The HTTP status is not
	 * checked.
	 */
	public static String getPackageInfoString(String url) {
		String result = "Service Unable";
		HttpGet request = new HttpGet(url);
		try {
			// A new client is made for each call, and the request blocks the calling thread until
			// the whole body has been read.
			HttpResponse response = new DefaultHttpClient().execute(request);
			result = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
		}
		return result;
	}
}
