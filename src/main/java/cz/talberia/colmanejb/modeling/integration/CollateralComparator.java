/*
 * Sorts collaterals with one comparator constant per field plus two combinators. descending
 * negates another comparator, and getComparator chains several into a multi-key order, for example
 * getComparator(descending(VALID_TO), AGREEMENT_NUMBER) sorts by latest validity first, then by
 * agreement number.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;

import java.util.Comparator;

/**
 * Each constant compares one field. A missing (null) value sorts after any present value; two
 * missing values count as equal.
 */
public enum CollateralComparator implements Comparator<Collateral> {

    VALID_TO {
        @Override
        public int compare(Collateral o1, Collateral o2) {
            // The null check runs first, so compare is only reached when both values are present.
            if (o1.getValidTo() == null || o2.getValidTo() == null) {
                return nullOrder(o1.getValidTo(), o2.getValidTo());
            }
            try {
                return o1.getValidTo().compare(o2.getValidTo());
            } catch (NullPointerException e) {
                return 0;
            }
        }
    },
    CONTRACT_SIGNATURE_DATE {
        @Override
        public int compare(Collateral o1, Collateral o2) {
            if (o1.getSignatureDate() == null || o2.getSignatureDate() == null) {
                return nullOrder(o1.getSignatureDate(), o2.getSignatureDate());
            }
            try {
                return o1.getSignatureDate().compare(o2.getSignatureDate());
            } catch (NullPointerException e) {
                return 0;
            }

        }
    },
    AGREEMENT_NUMBER {
        @Override
        public int compare(Collateral o1, Collateral o2) {
            if (o1.getAgreementNumber() == null || o2.getAgreementNumber() == null) {
                return nullOrder(o1.getAgreementNumber(), o2.getAgreementNumber());
            }
            try {
                // Agreement numbers follow their type's natural compareTo order.
                return o1.getAgreementNumber().compareTo(o2.getAgreementNumber());
            } catch (NullPointerException e) {
                return 0;
            }
        }
    },
    COLLATERAL_ID {
        @Override
        public int compare(Collateral o1, Collateral o2) {
            if (o1.getSourceCollateralId() == null || o2.getSourceCollateralId() == null) {
                return nullOrder(o1.getSourceCollateralId(), o2.getSourceCollateralId());
            }
            try {
                return o1.getSourceCollateralId().compareTo(o2.getSourceCollateralId());
            } catch (NullPointerException e) {
                return 0;
            }
        }
    };

    // Orders null after non-null; two nulls are equal.
    private static int nullOrder(Object a, Object b) {
        // Worked example: a null and b present gives 1 - 0 = 1, so a sorts after b. Swapping them
        // gives -1, and two nulls give 0.
        return (a == null ? 1 : 0) - (b == null ? 1 : 0);
    }

    public static Comparator<Collateral> descending(final Comparator<Collateral> other) {
        return new Comparator<Collateral>() {
            @Override
            public int compare(Collateral o1, Collateral o2) {
                // Negation also flips the null rule: VALID_TO returns 1 for a null date against a
                // present one, so the descending form returns -1 and nulls sort first.
                return -1 * other.compare(o1, o2);
            }
        };
    }

    // Applies the options in order; the first non-zero result decides
    public static Comparator<Collateral> getComparator(final Comparator<Collateral>... multipleOptions) {
        // The varargs array is captured by reference. With no options the loop is skipped and
        // every pair compares equal.
        return new Comparator<Collateral>() {
            @Override
            public int compare(Collateral o1, Collateral o2) {
                // Options are tried in argument order, and each later option only runs when every
                // earlier one tied.
                for (Comparator<Collateral> option : multipleOptions) {
                    int result = option.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

}
