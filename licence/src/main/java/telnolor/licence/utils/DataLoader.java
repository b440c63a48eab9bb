package telnolor.licence.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import telnolor.stats.collector.provider.HTTPException;
import telnolor.xml.Element;

/**
 * Posts request documents to the licence and registration servers and parses their replies.
 */
public class DataLoader {

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/**
	 * Adds one item with a value per list entry; nothing for a null or empty list.
	 */
	public static void addRequestItems(StringBuffer sb, String var, List<?> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		sb.append("<item><var>").append(var).append("</var>");
		values.forEach(value -> sb.append("<value>").append(value).append("</value>"));
		sb.append("</item>");
	}

	public static void addRequestItems(StringBuffer sb, Map<String, String> items) {
		items.forEach((var, value) -> sb.append("<item><var>").append(var).append("</var><value>").append(value).append("</value></item>"));
	}

	/**
	 * Returns the parsed reply to a 200. A 429 throws TooManyRequestsHTTPException with the
	 * Retry-After seconds (0 when absent), any other status HTTPException.
	 */
	public Element loadData(String url, String requestXml) throws TooManyRequestsHTTPException, IOException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "text/xml; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(requestXml))
				.build();
		HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Request interrupted", e);
		}
		if (response.statusCode() == 429) {
			long retryAfter = response.headers().firstValue("Retry-After").map(Long::parseLong).orElse(0L);
			throw new TooManyRequestsHTTPException("Too many requests", retryAfter);
		}
		if (response.statusCode() != 200) {
			throw new HTTPException("Server returned status " + response.statusCode(), response.statusCode());
		}
		try {
			return Element.parse(response.body());
		} catch (Exception e) {
			throw new IOException("Cannot parse server reply", e);
		}
	}
}
