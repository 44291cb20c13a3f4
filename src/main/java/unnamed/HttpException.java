package unnamed;

import java.io.IOException;

/**
 * Exceptions designed to contain a HTTP status code.
 */
public final class HttpException extends IOException {
	/**
	 * The status code is also embedded in the message.
	 */
	public int code;
	
	public HttpException(int code, String detail) {
		super("HTTP error " + code + ": " + detail);
		this.code = code;
	}
}
