package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Collateral;

import java.util.Comparator;

/**
 * Each constant compares one field. When the comparison throws NullPointerException, e.g. o1's
 * value is null, the pair counts as equal.
 */
public enum CollateralComparator implements Comparator<Collateral> {

    VALID_TO {
        @Override
        public int compare(Collateral o1, Collateral o2) {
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
            try {
                return o1.getAgreementNumber().compareTo(o2.getAgreementNumber());
            } catch (NullPointerException e) {
                return 0;
            }
        }
    },
    COLLATERAL_ID {
        @Override
        public int compare(Collateral o1, Collateral o2) {
            try {
                return o1.getSourceCollateralId().compareTo(o2.getSourceCollateralId());
            } catch (NullPointerException e) {
                return 0;
            }
        }
    };

    /**
     * Reverses by negation. A result of Integer.MIN_VALUE stays negative, since -1 * MIN_VALUE
     * overflows to itself.
     */
    public static Comparator<Collateral> descending(final Comparator<Collateral> other) {
        return new Comparator<Collateral>() {
            @Override
            public int compare(Collateral o1, Collateral o2) {
                return -1 * other.compare(o1, o2);
            }
        };
    }

    // Applies the options in order; the first non-zero result decides
    public static Comparator<Collateral> getComparator(final Comparator<Collateral>... multipleOptions) {
        // E.g. getComparator(descending(VALID_TO), COLLATERAL_ID) puts the latest validTo first
        // and breaks ties by ascending id.
        return new Comparator<Collateral>() {
            @Override
            public int compare(Collateral o1, Collateral o2) {
                // With no options every pair compares equal.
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
