/*
 * Local EJB contract for calling URLs: as an array, as a single HTTP or HTTPS address, from a
 * named property with parameters, or the online cache-clear URL.
 */
package cz.talberia.colmanapi.util;

import java.util.Map;

import javax.ejb.Local;

/**
 * Business interface of {@code UrlHelperManagerBean}.
 */
@Local
public interface UrlHelperManager {

    void callUrl(String[] urlArray);

    void callHttpURL(String urlString);

    void callHttpsURL(String urlString);

    void callUrlsFromProperty(String propertyName, Map<String, String> urlParameters);

    void callOnlineCacheClearURL();
}
