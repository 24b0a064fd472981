package cz.talberia.colman.integration.utils;

import java.util.UUID;

/**
 * Generates unique ids for requests and assertions. An id starts with an underscore, so it is also
 * a valid XML ID.
 */
public final class RequestIdGenerator {

	private RequestIdGenerator() {
	}

	public static String generate() {
		return "_" + UUID.randomUUID().toString().replace("-", "");
	}
}
