package com.raldevia.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldevia.codebase.GlobalValues;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HTTPUtils {

	/**
	 * GET with the stored bearer token. Returns the body with its \" and \\ escapes undone, or an
	 * empty string for a status other than 200.
	 */
	public static String doHTTPGetRequest(String url) throws IOException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("Authorization", "bearer " + settings.getString("token", ""));

		HttpResponse response = client.execute(httpGet);
		if (response.getStatusLine().getStatusCode() != 200)
			return "";

		String body = EntityUtils.toString(response.getEntity()).trim();
		body = body.replace("\\\\", "\\");
		return body.replace("\\\"", "\"");
	}
}
