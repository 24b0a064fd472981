/*
 * Calls one or more URLs and echoes what comes back; the log messages describe each call as a
 * cache reload. Callers pass either an array of URLs or the name of an application property that
 * holds a comma-separated list. callUrl can append query parameters to each URL, then opens every
 * URL in turn through callHttpURL. callHttpURL prints certificate details for HTTPS connections,
 * then prints and logs the response body line by line. A failure on one URL is logged and does not
 * stop the remaining URLs.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colmanapi.util.UrlHelperManager;

import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.Map;

import javax.ejb.Stateless;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class UrlHelperManagerBean implements UrlHelperManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(UrlHelperManagerBean.class);

	/**
	 * Timeouts in milliseconds: 60 s to connect and 5 minutes to read the response.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 60000;
	private static final int HTTP_READ_TIMEOUT = 300000;

	public void callUrl(String[] urlArray) {
		callUrl(urlArray, null);
	}

	private void callUrl(String[] urlArray, Map<String, String> urlParameters) {
		for (String url : urlArray) {
			// Both branches end in callHttpURL, because callHttpsURL only delegates to it; the
			// class of the opened connection is what later decides whether certificates are
			// printed.
			if (url.startsWith("https")) {
				callHttpsURL(getUrlWithParameters(url, urlParameters));
			} else {
				callHttpURL(getUrlWithParameters(url, urlParameters));
			}
		}
	}

	private String getUrlWithParameters(String url, Map<String, String> urlParameters) {
		String resultUrl = url;
		if (urlParameters != null) {
			try {
				URIBuilder uriBuilder = new URIBuilder(url);
				for (Map.Entry<String, String> urlParameterEntry : urlParameters.entrySet()) {
					uriBuilder.addParameter(urlParameterEntry.getKey(), urlParameterEntry.getValue());
				}
				resultUrl = uriBuilder.build().toString();
			} catch (URISyntaxException e) {
				resultUrl = url;
			}
		}
		return resultUrl;
	}

	public void callHttpURL(String urlString) {
		// Start connection
		try {
			LOGGER.info("Reloading cache using URL: " + urlString);
			URLConnection conn = new URL(urlString).openConnection();
			conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
			conn.setReadTimeout(HTTP_READ_TIMEOUT);
			// Only HTTPS connections carry certificate data; the getResponseCode call inside
			// print_https_cert also connects and sends the request before the body is read.
			if (conn instanceof HttpsURLConnection) {
				print_https_cert((HttpsURLConnection) conn);
			}
			print_content(conn);
		} catch (Exception e) {
			LOGGER.error("Exception on URL: {}", urlString);
			LOGGER.error("Cannot refresh cache for URL ", e);
		}
	}

	public void callHttpsURL(String urlString) {
		callHttpURL(urlString);
	}

	private void print_https_cert(HttpsURLConnection con) {
		if (con != null) {
			try {

				System.out.println("Response Code : " + con.getResponseCode());
				System.out.println("Cipher Suite : " + con.getCipherSuite());
				System.out.println("\n");
				Certificate[] certs = con.getServerCertificates();
				for (Certificate cert : certs) {
					System.out.println("Cert Type : " + cert.getType());
					System.out.println("Cert Hash Code : " + cert.hashCode());
					System.out.println("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
					System.out.println("Cert Public Key Format : " + cert.getPublicKey().getFormat());
					System.out.println("\n");
				}
			} catch (IOException e) {
				LOGGER.error("Cannot get certificate information for URL ", e);
			}
		}
	}

	private void print_content(URLConnection con) throws IOException {
		if (con != null) {
			// try-with-resources closes the reader, and the connection's input stream with it,
			// even when reading fails; the IOException still propagates to callHttpURL.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				System.out.println("****** Content of the URL ********");
				String inputLine = br.readLine();
				while (inputLine != null) {
					System.out.println(inputLine);
					LOGGER.info(inputLine);
					inputLine = br.readLine();
				}
			}
		}
	}

	public void callUrlsFromProperty(String propertyName, Map<String, String> urlParameters) {
		// init urls
		String propertyUrls = ApplicationProperties.getProperty(propertyName, "");
		// An absent property yields the empty default, so nothing is called. Entries are split on
		// commas without trimming, so any spaces around a comma stay part of that URL.
		if (StringUtils.isNotEmpty(propertyUrls)) {
			String[] urls = propertyUrls.split(",");
			callUrl(urls, urlParameters);
		}
	}


	@Override
	public void callOnlineCacheClearURL() {
		callUrlsFromProperty("onlineCacheClearURL", null);
	}

}
