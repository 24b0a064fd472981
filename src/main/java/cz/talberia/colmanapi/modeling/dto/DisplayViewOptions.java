package cz.talberia.colmanapi.modeling.dto;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * How a modeling graph is shown: whether loans are filtered to those chosen (and to the chosen
 * main debtors), and, as an output, the ids of the child loans hidden because they are shared.
 */
public class DisplayViewOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean filterLoans = Boolean.FALSE;
    private List<BasicLoan> loansToShow = new ArrayList<BasicLoan>();
    private List<Partner> partnersToShow = new ArrayList<Partner>();
    private final Set<Long> sharedItemConnectedLoans = new LinkedHashSet<Long>();

    public Boolean getFilterLoans() {
        return filterLoans;
    }

    public void setFilterLoans(Boolean filterLoans) {
        this.filterLoans = filterLoans == null ? Boolean.FALSE : filterLoans;
    }

    public List<BasicLoan> getLoansToShow() {
        return loansToShow;
    }

    public void setLoansToShow(List<BasicLoan> loansToShow) {
        this.loansToShow = loansToShow;
    }

    public List<Partner> getPartnersToShow() {
        return partnersToShow;
    }

    public void setPartnersToShow(List<Partner> partnersToShow) {
        this.partnersToShow = partnersToShow;
    }

    /** Ids of the loans left out of the view because they hang on shared items. */
    public Set<Long> getSharedItemConnectedLoans() {
        return sharedItemConnectedLoans;
    }
}
