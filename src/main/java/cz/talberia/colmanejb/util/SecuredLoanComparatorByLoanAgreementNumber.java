package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;

import java.util.Comparator;

/**
 * Comparator pro porovnani prnSecuredLoanItem podle cisla smlouvy. Pokud cislo smlouvy vypada ve formatu ISIS (tj. Run_zeroalfanum/rok/poradi),
 * tak je porovnavan RUN/rok/poradi. Jinak je cislo smlouvy porovnavano podle stringu.
 */
public class SecuredLoanComparatorByLoanAgreementNumber implements Comparator<PrnSecuredLoanItem> {

    private NullAwareComparator<String> stringComparator = new NullAwareComparator<>(new SelfComparator<>());
    private static final String LOAN_AGREEMENT_NUMBER_PATTERN = "^[0-9]+/[0-9]{2}/.*";

    /**
     * Porovnani prnSecuredLoanItem podle cisla smlouvy. Pokud cislo smlouvy vypada ve formatu ISIS (tj. Run_zeroalfanum/rok/poradi),
     * tak je porovnavan RUN/rok/poradi. Jinak je cislo smlouvy porovnavano podle stringu.
     * @param o1 - prvni smlouva
     * @param o2 - druha smlouva
     * @return 0 pokud jsou smlouvy stejne, zaporne cislo pokud ma byt prvni smlouva razena pred druhou, jinak kladne cislo
     */
    @Override
    public int compare(PrnSecuredLoanItem o1, PrnSecuredLoanItem o2) {
        // Both null, or the same String instance, count as equal. Equal but distinct strings go
        // through the checks below.
        if (o1.getContractNumber() == o2.getContractNumber()) {
            return 0;
        }
        // Null numbers sort first. The items themselves must not be null.
        if (o1.getContractNumber() == null) {
            return -1;
        }
        if (o2.getContractNumber() == null) {
            return 1;
        }

        // Whole-string match of digits, slash, two digits, slash, then anything, e.g. "123/21/5".
        boolean o1Matches = o1.getContractNumber().matches(LOAN_AGREEMENT_NUMBER_PATTERN);
        boolean o2Matches = o2.getContractNumber().matches(LOAN_AGREEMENT_NUMBER_PATTERN);
        if (!o1Matches && !o2Matches) {
            return stringComparator.compare(o1.getContractNumber(), o2.getContractNumber());
        }
        // Numbers in that format sort before all others.
        if (!o1Matches) {
            return 1;
        }
        if (!o2Matches) {
            return -1;
        }

        // The pattern guarantees at least two slashes, so index 1 always exists. Order is by the
        // two-digit year segment, then the leading number, both as strings, then the whole number.
        String [] o1Split = o1.getContractNumber().split("/");
        String [] o2Split = o2.getContractNumber().split("/");
        int c = stringComparator.compare(o1Split[1], o2Split[1]);

        if (c == 0) {
            c = stringComparator.compare(o1Split[0], o2Split[0]);
            if (c == 0) {
                c = stringComparator.compare(o1.getContractNumber(), o2.getContractNumber());
                if (c == 0) {
                    // Ids break the final tie, so distinct items with equal numbers still get a
                    // stable order.
                    return o1.getId().compareTo(o2.getId());
                }
            }
        }

        return c;
    }
}
