/*
 * A DecimalFormat that can be shared across threads: format and parse calls are passed to a
 * separate DecimalFormat held per thread. Each per-thread formatter is built lazily with the given
 * decimal separator, default-locale symbols, the default pattern and grouping turned off. The
 * superclass is set up the same way, but the overridden methods never read its state.
 */
package cz.talberia.colmanejb.util;

import java.text.AttributedCharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Decimal format, který je thread-safe
 */
public class ConcurrentDecimalFormat extends DecimalFormat {

    private static final long serialVersionUID = 1L;

    /**
     * Read in the constructor and when a thread creates its own instance, so it must be set before the first use.
     */
    private final Character decimalSeparator;

    /**
     * The Character is unboxed to char for the symbols, so passing null throws
     * NullPointerException here.
     */
    public ConcurrentDecimalFormat(Character decimalSeparator) {
       this.decimalSeparator = decimalSeparator;
       DecimalFormatSymbols symbols = new DecimalFormatSymbols();
       symbols.setDecimalSeparator(decimalSeparator);
       setDecimalFormatSymbols(symbols);
       setGroupingUsed(false);
    }

    // každé vlákno má vlastní instanci DecimalFormat
    private final ThreadLocal<DecimalFormat> decimalFormatStorage = new ThreadLocal<DecimalFormat>() {
        @Override
        protected synchronized DecimalFormat initialValue() {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setDecimalSeparator(decimalSeparator);

            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            decimalFormat.setGroupingUsed(false);
            return decimalFormat;
        }
    };

    private DecimalFormat getDecimalFormat() {
        return decimalFormatStorage.get();
    }

    @Override
    public StringBuffer format(double v, StringBuffer sb, FieldPosition fp) {
        // Appends to the caller's buffer using the calling thread's own formatter; for example,
        // with separator ',' the value 1234.5 becomes "1234,5", with no grouping.
        return getDecimalFormat().format(v, sb, fp);
    }

    @Override
    public StringBuffer format(long l, StringBuffer sb, FieldPosition fp) {
        return getDecimalFormat().format(l, sb, fp);
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object o) {
        return getDecimalFormat().formatToCharacterIterator(o);
    }

    @Override
    public Number parse(String s, ParsePosition pp) {
        return getDecimalFormat().parse(s, pp);
    }

    // nejsou implementovány všechny public i protected metody

}
