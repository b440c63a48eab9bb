/*
 * Stand-in for the maker's statistics collector: signs the statistics and POSTs them to the
 * statistics server, reporting the parsed reply or the failure to the callback.
 */
package telnolor.stats.collector.provider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;

public class StatisticsUploader {

	private static final String uploadUrl = "https://stats.vendor.example/upload";

	private final ElementSigner signer;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	public StatisticsUploader(ElementSigner signer) {
		this.signer = signer;
	}

	public void upload(StatisticsData data, ResultCallback callback) {
		try {
			String body = signer.sign(data.toElement(Boolean.TRUE)).toString();
			HttpRequest request = HttpRequest.newBuilder(URI.create(uploadUrl))
					.header("Content-Type", "text/xml; charset=utf-8")
					.POST(HttpRequest.BodyPublishers.ofString(body))
					.build();
			client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
				try {
					if (error != null) {
						callback.onFailure(error instanceof Exception ? (Exception) error : new Exception(error));
					} else if (response.statusCode() != 200) {
						callback.onFailure(new HTTPException("Statistics upload failed", response.statusCode()));
					} else {
						callback.onSuccess(response.body().isBlank() ? null : Element.parse(response.body()));
					}
				} catch (Exception e) {
					callback.onFailure(e);
				}
			});
		} catch (Exception e) {
			callback.onFailure(e);
		}
	}

	public interface ResultCallback {

		void onFailure(Exception ex);

		void onSuccess(Element result);
	}
}
