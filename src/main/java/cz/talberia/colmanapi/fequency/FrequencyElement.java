package cz.talberia.colmanapi.fequency;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * One revaluation or monitoring frequency: its code, its period in months (or days), and its
 * order, from the most frequent (lowest) to the least.
 */
public class FrequencyElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Code base the frequency codes belong to. */
    public static final String CODE_BASE_ID = "cscollateral/CBCOL_Frequency";

    private final String frequencyName;
    private final int months;
    private final int frequencyDays;
    private final int order;

    public FrequencyElement(String frequencyName, int months, int frequencyDays, int order) {
        this.frequencyName = frequencyName;
        this.months = months;
        this.frequencyDays = frequencyDays;
        this.order = order;
    }

    public String getFrequencyName() {
        return frequencyName;
    }

    /** Length of the period in months; 0 for frequencies not measured in months. */
    public int getMonths() {
        return months;
    }

    /** Length of the period in days, counted as 30 days a month for monthly periods. */
    public int getFrequencyDays() {
        return months > 0 ? months * 30 : frequencyDays;
    }

    public int getOrder() {
        return order;
    }

    /** The code list element of this frequency, or null when the code list does not hold it. */
    public CodeElement getFrequencyCodeElement() {
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        return codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode(CODE_BASE_ID, frequencyName);
    }

    @Override
    public String toString() {
        return frequencyName;
    }
}
