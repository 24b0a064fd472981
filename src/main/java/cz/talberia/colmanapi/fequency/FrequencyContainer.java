package cz.talberia.colmanapi.fequency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The revaluation and monitoring frequencies, by code, ordered from the most frequent to the
 * least. The special codes are never (N), on request (V), three years or not applicable (3ORNA)
 * and three or six years (3OR6), the last two decided by the loan amounts.
 */
public class FrequencyContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FREQ_M = "M";
    public static final String FREQ_Q = "Q";
    public static final String FREQ_H = "H";
    public static final String FREQ_R = "R";
    public static final String FREQ_D = "D";
    /** Three years. */
    public static final String FREQ_T = "T";
    public static final String FREQ_3OR6 = "3OR6";
    /** Six years. */
    public static final String FREQ_X = "X";
    public static final String FREQ_3ORNA = "3ORNA";
    /** On request. */
    public static final String FREQ_V = "V";
    /** Never. */
    public static final String FREQ_N = "N";

    private final Map<String, FrequencyElement> allFrequencyMap = new LinkedHashMap<String, FrequencyElement>();

    public FrequencyContainer() {
        add(FREQ_M, 1);
        add(FREQ_Q, 3);
        add(FREQ_H, 6);
        add(FREQ_R, 12);
        add(FREQ_D, 24);
        add(FREQ_T, 36);
        add(FREQ_3OR6, 0);
        add(FREQ_X, 72);
        add(FREQ_3ORNA, 0);
        add(FREQ_V, 0);
        add(FREQ_N, 0);
    }

    private void add(String name, int months) {
        allFrequencyMap.put(name, new FrequencyElement(name, months, 0, allFrequencyMap.size() + 1));
    }

    /** Every frequency by its code, in order. */
    public Map<String, FrequencyElement> getAllFrequencyMap() {
        return Collections.unmodifiableMap(allFrequencyMap);
    }

    /**
     * Days from {@code from} to the next date of the frequency: calendar months for monthly
     * periods, else the element's day count; 0 when the frequency gives no next date.
     */
    public int getDayNumber(FrequencyElement frequency, Date from) {
        if (frequency == null) {
            return 0;
        }
        if (frequency.getMonths() <= 0 || from == null) {
            return frequency.getMonths() > 0 ? frequency.getFrequencyDays() : 0;
        }
        Calendar start = new GregorianCalendar();
        start.setTime(from);
        Calendar next = (Calendar) start.clone();
        next.add(Calendar.MONTH, frequency.getMonths());
        return (int) Math.round((next.getTimeInMillis() - start.getTimeInMillis()) / 86400000d);
    }

    /**
     * The frequencies that may be chosen where {@code frequency} is required: it and every more
     * frequent one, in order.
     */
    public List<FrequencyElement> getWorstFrequencyList(FrequencyElement frequency) {
        List<FrequencyElement> result = new ArrayList<FrequencyElement>();
        for (FrequencyElement element : allFrequencyMap.values()) {
            if (element.getOrder() <= frequency.getOrder()) {
                result.add(element);
            }
        }
        return result;
    }
}
