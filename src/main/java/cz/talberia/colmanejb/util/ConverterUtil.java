package cz.talberia.colmanejb.util;

import hu.appello.webdp.util.ApplicationProperties;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Conversions shared by the converters to and from the ESB's SOAP contracts: dates, texts,
 * XML and integration settings.
 */
public final class ConverterUtil {

	private static final DatatypeFactory DATATYPE_FACTORY;

	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private ConverterUtil() {
	}

	/**
	 * @return the date with time and time zone, or null for null
	 */
	public static XMLGregorianCalendar toXMLGregorianCalendar(Date date) {
		if (date == null) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar);
	}

	/**
	 * @return the day of the date only (no time, no time zone), or null for null
	 */
	public static XMLGregorianCalendar toXMLGregorianCalendarDayPrecision(Date date) {
		XMLGregorianCalendar result = toXMLGregorianCalendarDayPrecisionWithTimeZone(date);
		if (result != null) {
			result.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		}
		return result;
	}

	/**
	 * @return the day of the date with the local time zone, without time; null for null
	 */
	public static XMLGregorianCalendar toXMLGregorianCalendarDayPrecisionWithTimeZone(Date date) {
		XMLGregorianCalendar result = toXMLGregorianCalendar(date);
		if (result != null) {
			result.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
					DatatypeConstants.FIELD_UNDEFINED);
		}
		return result;
	}

	/**
	 * @return the calendar as a date (missing fields taken as the start of the day in the local
	 *         time zone), or null for null
	 */
	public static Date toDate(XMLGregorianCalendar calendar) {
		if (calendar == null) {
			return null;
		}
		return calendar.toGregorianCalendar().getTime();
	}

	/**
	 * Reads an integer setting from the "integration" prefix of the application properties.
	 *
	 * @return the value, or the default when the setting is missing or not a number
	 */
	public static int getIntegrationPropertyValue(String key, int defaultValue) {
		String value = ApplicationProperties.getPrefixedProperty("integration", key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the text without diacritics ("Žluťoučký" gives "Zlutoucky"), or null for null
	 */
	public static String removeDiacritics(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * @return the length of the text in bytes of UTF-8, where a letter with a diacritic mark counts
	 *         two; 0 for null
	 */
	public static int getTextLength(String text) {
		return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Cuts the text so that its {@link #getTextLength length} is at most maxLength, never inside a
	 * character.
	 */
	public static String diacriticsTruncate(String text, int maxLength) {
		if (text == null || getTextLength(text) <= maxLength) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int length = 0;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			String character = new String(Character.toChars(codePoint));
			int characterLength = getTextLength(character);
			if (length + characterLength > maxLength) {
				break;
			}
			sb.append(character);
			length += characterLength;
			i += Character.charCount(codePoint);
		}
		return sb.toString();
	}

	/**
	 * @return the trimmed, non-empty parts of the text between the separators, in order; an empty
	 *         set for null
	 */
	public static Set<String> split(String text, String separator) {
		Set<String> result = new LinkedHashSet<String>();
		if (text == null) {
			return result;
		}
		for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
			if (!part.trim().isEmpty()) {
				result.add(part.trim());
			}
		}
		return result;
	}

	/**
	 * Marshals a JAXB object (or JAXBElement) of the given class to XML. When the schema is found
	 * on the classpath the XML is validated against it.
	 */
	public static String objectToXML(Object root, Class<?> clazz, String schemaName) throws Exception {
		JAXBContext context = JAXBContext.newInstance(clazz);
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		URL schemaUrl = schemaName != null ? ConverterUtil.class.getResource(schemaName) : null;
		if (schemaUrl != null) {
			marshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl));
		}
		StringWriter writer = new StringWriter();
		marshaller.marshal(root, writer);
		return writer.toString();
	}

	/**
	 * @return the namespace-aware DOM document parsed from the XML text
	 */
	public static Document loadXMLFromString(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
