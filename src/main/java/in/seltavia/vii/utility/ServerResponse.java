package in.seltavia.vii.utility;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Requests a url and reads the reply as a JSON array.
 */
public class ServerResponse {

	public enum RequestType {
		GET
	}

	private String url;

	public ServerResponse(String url) {
		this.url = url;
	}

	/**
	 * Returns null when the request fails or the reply is not a JSON array.
	 */
	public JSONArray getJSONArrayfromURL(RequestType type) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			return new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Util.printException(e);
			return null;
		}
	}
}
