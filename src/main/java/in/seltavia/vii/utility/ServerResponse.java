package in.seltavia.vii.utility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;

/**
 * Requests a url and reads the reply as a JSON array.
 */
public class ServerResponse {

	public enum RequestType {
		GET, POST
	}

	private String url;
	private List<NameValuePair> form;

	/**
	 * form is sent, URL-encoded as UTF-8, in the body of a POST request; a GET request sends none.
	 */
	public ServerResponse(String url, List<NameValuePair> form) {
		this.url = url;
		this.form = form;
	}

	/**
	 * Returns null when the request fails or the reply is not a JSON array.
	 */
	public JSONArray getJSONArrayfromURL(RequestType type) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (type == RequestType.POST) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream body = connection.getOutputStream()) {
					body.write(URLEncodedUtils.format(form, "UTF-8").getBytes("UTF-8"));
				}
			}
			try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
				return new JSONArray(reply.useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			Util.printException(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
