package com.zenritra;

/**
 * The outcome of a Google Play billing step: the billing service's response code (0 is success,
 * 1 the user cancelled) and a message for the user.
 */
public class GoogleIapResult {

	private final int response;
	private final String message;

	GoogleIapResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
