/*
 * A DateFormat that can be shared across threads: format and parse calls are passed to a
 * SimpleDateFormat held per thread. Each thread's instance is built lazily from the stored
 * pattern, with the default locale.
 */
package cz.talberia.colmanejb.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleDateFormat, který je thread-safe
 */
public class ConcurrentSimpleDateFormat extends DateFormat {

    private static final long serialVersionUID = 1L;

    private final String pattern;

    public ConcurrentSimpleDateFormat(String pattern) {
        this.pattern = pattern;
    }

    // každé vlákno má vlastní instanci SimpleDateFormat
    private final ThreadLocal<SimpleDateFormat> simpleDateFormatStorage = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // The pattern is first checked here, so an invalid pattern throws
            // IllegalArgumentException on a thread's first format or parse call, not in the
            // constructor.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            return simpleDateFormat;
        }
    };

    private SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormatStorage.get();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return getSimpleDateFormat().format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return getSimpleDateFormat().parse(source, pos);
    }

    // nejsou implementovány všechny public i protected metody

}
