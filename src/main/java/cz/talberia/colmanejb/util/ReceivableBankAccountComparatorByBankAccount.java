/*
 * Orders receivable bank accounts by a text key built from the prefix and the account number, with
 * a null account first.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;

import java.util.Comparator;

public class ReceivableBankAccountComparatorByBankAccount  implements Comparator<ReceivableBankAccount> {

    private Comparator<String> stringComparator = new NullAwareComparator<>(new SelfComparator<>());

    @Override
    public int compare(ReceivableBankAccount o1, ReceivableBankAccount o2) {
        // Identity test first, so the same object or two nulls give 0.
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }

        return stringComparator.compare(getAccountNumber(o1), getAccountNumber(o2));
    }

    private String getAccountNumber(ReceivableBankAccount o) {
        // A null prefix becomes empty, so number 123 without a prefix gives "-123".
        return (o.getBankAccountPrefix() == null ? "" : o.getBankAccountPrefix()) + "-" + o.getBankAccount();
    }
}
