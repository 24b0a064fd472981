/*
 * Turns code-list entries, dates, integers, decimals and strings into display text for the
 * description builders. The instance method resolves a code element through the injected code-list
 * and language managers. The static helpers need no bean state and share one convention: null or
 * empty input gives "" rather than null, and the prefix and suffix variants drop their affixes
 * with it, so callers can chain appends without stray labels.
 */
package cz.talberia.colmanejb.description;

import cz.talberia.colmanapi.description.DescriptionManagerHelper;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.joda.time.format.DateTimeFormat;

@Stateless
public class DescriptionManagerHelperBean implements DescriptionManagerHelper {

    @EJB private CodeListManager codeListManager;
    @EJB private UniversalLanguageManager universalLanguageManager;

    /** {@inheritDoc} */
    @Override
    public String getDisplayNameCZ(String codeBaseCode, String codeElmentCode) {
        return getDisplayNameCZ(codeBaseCode, codeElmentCode, false);
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayNameCZ(String codeBaseCode, String codeElmentCode, boolean returnNull) {
        return getDisplayName(codeBaseCode, codeElmentCode, returnNull, "cz");
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName(String codeBaseCode, String codeElmentCode, boolean returnNull, String language) {
        // The element is looked up with the fixed third argument "cscollateral", and its universal
        // display name is translated into language. When no element matches, the input code itself
        // is returned. A null code or a null translation gives null or "", depending on
        // returnNull.
        if (codeElmentCode != null){
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode, codeElmentCode, "cscollateral");             
            if(codeElement != null){
                codeElmentCode = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), language);
            }
        }
        return ((codeElmentCode == null && !returnNull) ? "" : codeElmentCode);
    }
    
    public static String getValue(Date date){
    	return getValue("", date);
	}

    public static String getValue(String prefix, Date date){

    	if(date == null) return "";

    	// The pattern is read from the "date_format_day" property on every call, and an empty
    	// value falls back to the built-in pattern. Printing from epoch millis formats the date in
    	// Joda's default time zone.
    	String dateFormat = ApplicationProperties.getProperty("date_format_day");
    	if (StringUtils.isEmpty(dateFormat)){
    		dateFormat = "dd.MM.yyyy"; 
    	}

    	return prefix + DateTimeFormat.forPattern(dateFormat).print(date.getTime());
    } 

    public static String getValue(String prefix, Integer value){
        // A null Integer becomes a null string, so the three-argument variant returns "" and drops
        // the prefix; for example (" č. ", 7) gives " č. 7".
        return getValue(prefix, value == null ? null : value.toString(), "");
    }
    
    public static String getValueDefault(String def, String value){
    	// Only null is replaced by def, and an empty string is returned as is.
    	if (value == null) {
    		return def;
    	}
    	return value; 
    }

    public static String getValue(String value){
    	if (StringUtils.isNotEmpty(value)){
    		return value; 
    	}
    	return "";
	}

    public static String getValue(String prefix, String value){
        return getValue(prefix, value, "");
    }
    
    public static String getValue(BigDecimal value){
    	if (value != null){
    		return value.toPlainString(); 
    	}
    	return "";
	}

    /**
     * Ziska hodnotu v ceskom formate format 1 000 000.00 (grouping separator = ' ' (space), decimal_separator = '.')
     * alebo v nastavenom formate
     */
    public static String getFormatedValue(BigDecimal value){
        String result = getValue(value);
        if (!"".equals(result)){
            // The US instance groups digits and keeps at most three fraction digits, rounded
            // half-even. With the default separators, 1234567.8915 becomes "1 234 567.892" and
            // 1.50 becomes "1.5".
            DecimalFormat myFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            DecimalFormatSymbols symbols = myFormatter.getDecimalFormatSymbols();
            char decimal_separator = ApplicationProperties.getProperty("decimal_separator", ".").charAt(0);
            symbols.setDecimalSeparator(decimal_separator);
            String grouping = ApplicationProperties.getProperty("grouping_separator", " ");
            char grouping_separator = ' ';
            // A grouping property that is not exactly one character long is ignored and the space
            // is kept, while the decimal separator takes the first character of its property.
            if (grouping.length() == 1){
                grouping_separator = grouping.charAt(0);
            }
            symbols.setGroupingSeparator(grouping_separator);
            myFormatter.setDecimalFormatSymbols(symbols);
            result = myFormatter.format(value);
        }
        return result;
    }

    public static String getValue(String prefix, BigDecimal value, String suffix){
        if (value == null) return "";
        // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is appended as "1000".
        return getValue(prefix, value.toPlainString(), suffix);
    }

    public static String getValue(String prefix, String value, String suffix){

        // A null or empty value discards both affixes, so (" (č. zpp ", null, ")") gives "" and
        // not " (č. zpp )".
        if(StringUtils.isNotEmpty(value)) return prefix + value + suffix;

        return "";
    }
    
    public static String getValueRegex(String value, String regex, String replacement){

        if(StringUtils.isNotEmpty(value)) {
        	// regex is a regular expression and replacement may refer to groups with $n, so a
        	// literal $ or \ in replacement must be escaped.
        	return value.replaceAll(regex, replacement);
        }
        
        return "";
    }
}
