/*
 * Posts named queries to a head-office HTTP service and wraps each answer in an OnlineQuery, and
 * pings the service to tell whether it can be reached. One client with fixed timeouts, built in
 * the constructor, serves every request, and neither method throws on network failure.
 */
package jpos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends named queries to head office over HTTP: POST {url}/query?name=..., the parameters as the body.
 */
public class OnlineQueryProvider {
	private final String url;
	private final CloseableHttpClient client;

	public OnlineQueryProvider(String url) {
		this.url = url;
		// Every request waits up to 5 seconds to connect and 30 seconds for data.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
		client = HttpClients.custom().setDefaultRequestConfig(config).build();
	}

	public OnlineQuery getOnlineQuery(String name, String params) {
		HttpPost post = new HttpPost(url + "/query?name=" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8));
		post.setEntity(new StringEntity(params == null ? "" : params, StandardCharsets.UTF_8));
		try (CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Only status 200 keeps the body as the reply; any other status keeps no reply and
			// records an error such as "HTTP 500 " followed by the body.
			return new OnlineQuery(name, status == 200 ? body : null, status == 200 ? null : "HTTP " + status + " " + body);
		} catch (IOException e) {
			// A network failure becomes an error-only OnlineQuery instead of an exception.
			return new OnlineQuery(name, null, e.toString());
		}
	}

	/** Whether head office answers. */
	public boolean isOnline() {
		try (CloseableHttpResponse response = client.execute(new HttpGet(url + "/ping"))) {
			return response.getStatusLine().getStatusCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}
}
