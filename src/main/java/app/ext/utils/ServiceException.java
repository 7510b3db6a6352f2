package app.ext.utils;

import java.io.IOException;

/**
 * An I/O failure with a code (HttpConstants.ERROR_SIZE_MISMATCH, ERROR_CANCELLED).
 */
public class ServiceException extends IOException {
	public int code;

	public ServiceException(String msg, int code) {
		super(msg);
		this.code = code;
	}
}
