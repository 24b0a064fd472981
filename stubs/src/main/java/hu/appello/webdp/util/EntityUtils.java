/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.util;

import com.thoughtworks.xstream.XStream;

/** XML form of entities and descriptors (XStream). */
public final class EntityUtils {

    private static final XStream XSTREAM = createXStream();

    private EntityUtils() {
    }

    private static XStream createXStream() {
        XStream x = new XStream();
        x.allowTypesByWildcard(new String[] {"hu.appello.**", "cz.talberia.**", "java.**"});
        return x;
    }

    public static String toXml(Object o) {
        return o == null ? null : XSTREAM.toXML(o);
    }

    public static Object fromXml(String xml) {
        return xml == null || xml.isEmpty() ? null : XSTREAM.fromXML(xml);
    }
}
