package cz.talberia.colmanejb.util;

import hu.appello.webdp.util.ApplicationProperties;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Builds links into the application from the {@code applicationURL} setting.
 */
public final class PropertyURLUtil {

	private PropertyURLUtil() {
	}

	/**
	 * @param urlParams query parameters, e.g. entityDescriptor and entityId of the entity to show
	 * @return the application URL with the parameters added as query parameters
	 */
	public static String generateEtityUrlWithParameters(Map<String, String> urlParams) {
		String url = ApplicationProperties.getProperty("applicationURL");
		if (url == null) {
			url = "";
		}
		try {
			URIBuilder uriBuilder = new URIBuilder(url);
			if (urlParams != null) {
				for (Map.Entry<String, String> param : urlParams.entrySet()) {
					uriBuilder.addParameter(param.getKey(), param.getValue());
				}
			}
			return uriBuilder.build().toString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid applicationURL: " + url, e);
		}
	}
}
