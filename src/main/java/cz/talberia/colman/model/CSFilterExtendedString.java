package cz.talberia.colman.model;

import java.util.ArrayList;
import java.util.List;

/** A filter value made of several strings (e.g. the parts of an address). */
public class CSFilterExtendedString implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> values = new ArrayList<>();

    /** True when no part holds any text. */
    public boolean isAllValueEmpty() {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** True when some part is filled and every filled part is at least minLength long. */
    public boolean isMinLengthOk(int minLength) {
        boolean filled = false;
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                if (value.trim().length() < minLength) {
                    return false;
                }
                filled = true;
            }
        }
        return filled;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
