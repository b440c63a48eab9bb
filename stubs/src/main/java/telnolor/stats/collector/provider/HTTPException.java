/*
 * Stand-in for the maker's statistics collector: an HTTP reply other than success.
 */
package telnolor.stats.collector.provider;

import java.io.IOException;

public class HTTPException extends IOException {

	private final int statusCode;

	public HTTPException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
