package cz.talberia.colmanejb.allocation.algorithm;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.LoanAssetAllocationResult;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Komparatory na prechadzanie prepojeni medzi podkladmi a uvermi grafe asociaci <br><br>
 * 1. Ascedning - tj. vyber zacne od podkladov s najnizsimi hodnotami uvedenych premennych a konci podkladmi s najvyssimi hodnotami <br><br>
 * 2. Descending - tj. vyber zacne od podkladov s najvyssimi hodnotami uvedenych premennych a konci podkladmi s najnizsimi hodnotami <br><br>
 * 
 */
public enum LinkComparator implements Comparator<LoanAssetAllocationResult> {
    /**
     * Komparator podla priority podkladu transformujucej sa do priority prepojenia
     */
    ASSET_PRIORITY {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // Ascending by asset priority, so the lower value comes first.
            return (o1.getAllocationAsset().getPriority().compareTo(o2.getAllocationAsset().getPriority()));
        }
    },
    /**
     * Komparator podla priznaku allokacnej priority podkladu transformujucej sa do priority prepojenia
     */
    ASSET_ALLOCATION_PRIORITY {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // Operands reversed, so a higher allocation priority sorts first.
            return (o2.getAllocationAsset().getAllocationPriority().compareTo(o1.getAllocationAsset().getAllocationPriority()));
        }
    },
    /**
     * Komparator podla priznaku allokacnej priority prepojenia
     */
    LINK_ALLOCATION_PRIORITY {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // Null and false count alike, and links flagged true sort before the rest.
            return new Boolean(BooleanUtils.toBoolean(o2.getAllocationPriority())).compareTo(new Boolean(BooleanUtils.toBoolean(o1.getAllocationPriority())));
        }
    },
    /**
     * Komparator podla typu ceilingu (PRI, PRIINT, BS, FS)
     */
    CEILING_TYPE {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            return (linkComparatorByCeilingType.compare(o1, o2));
        }
    },
    /**
     * Komparator podla ranku
     */
    RANK {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // Ascending by rank.
            return (o1.getRank().compareTo(o2.getRank()));
        }
    },
    /**
     * Komparator podla datumu ucinnosti
     */
    EFFECTIVENESS_DATE {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // A missing effectiveness date counts as the current time, so it sorts after any past
            // date. A fresh time is taken on each comparison.
            final Date now = new Date();
            return ((o1.getEffectivenessDate() == null ? now : o1.getEffectivenessDate()).compareTo(o2.getEffectivenessDate() == null ? now : o2
                    .getEffectivenessDate()));
        }
    },
    /**
     * Komparator podla zabezpecenia
     */
    COLLATERAL_ID {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                // A null anywhere in the chain makes the pair compare equal, leaving the order to
                // the next comparator in a chain.
                return (o1.getCollateral().getId().compareTo(o2.getCollateral().getId()));

            } catch (NullPointerException e) {
                return 0;
            }
        }
    },
    /**
     * Komparator podla uveru
     */
    LOAN_ID {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                // Same null rule: any missing loan or id compares equal.
                return (o1.getAllocationLoan().getLoan().getId().compareTo(o2.getAllocationLoan().getLoan().getId()));
            } catch (NullPointerException npe) {
                return 0;
            }
        }
    },
    /**
     * Komparator podla hlavnej PD dlznika uveru
     */
    LOAN_MAINDEBTOR_PD {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                //obratene poradie
                return -(o1.getAllocationLoan().getLoan().getMainDebtorPd().compareTo(o2.getAllocationLoan().getLoan().getMainDebtorPd()));
            } catch (NullPointerException npe) {
                return 0;
            }

        }
    },
    /**
     * Komparator podla typu uveru (externe vs. ostatne)
     */
    LOAN_KIND {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                //externe uvery su radene pred ostatnymi
                return (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(o1.getAllocationLoan().getKind()) ? (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(o2.getAllocationLoan().getKind()) ? 0
                        : -1) : (LoanAllocationResult.LoanAllocationResultKind.EXTERNAL.name().equals(o2.getAllocationLoan().getKind()) ? 1 : 0));
            } catch (NullPointerException npe) {
                return 0;
            }
        }
    },
    /**
     * Komparator podla percentualneho podielu CS na syndikovanom uvere
     */
    SYNDICATED_LOAN {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                // uvery, kde CS ma 100%, su radene za ostatnymi
                return (BigDecimal.ONE.compareTo(o1.getSyndicateCSPercentage()) == 0 ? (BigDecimal.ONE.compareTo(o2.getSyndicateCSPercentage()) == 0 ? 0 : 1)
                        : (BigDecimal.ONE.compareTo(o2.getSyndicateCSPercentage()) == 0 ? -1 : 0));
            } catch (NullPointerException npe) {
                return 0;
            }
        }
    },
    
    /**
     * Komparator podla dlznika uverov
     */
    LOAN_MAINDEBTOR {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                // Ascending by borrower id. A missing id compares equal.
                return (o1.getAllocationLoan().getBorrowerID().compareTo(o2.getAllocationLoan().getBorrowerID()));
            } catch (NullPointerException npe) {
                return 0;
            }
        }
    },
    /**
     * Komparator podla datumu registracie zabezpecenia
     */
    SEAL_DATE {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            try {
                // Earlier seal date first. A missing collateral or date compares equal.
                return (o1.getCollateral().getSealDate().compareTo(o2.getCollateral().getSealDate()));
            } catch (NullPointerException npe) {
                return 0;
            }
        }
    },
    /**
     * Komparator podla podkladu
     */
    ASSET_ID {
        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            // No null guard here, unlike the other id comparators.
            return (o1.getAllocationAsset().getCollateralAsset().getId().compareTo(o2.getAllocationAsset().getCollateralAsset().getId()));
        }
    };
    private static LinkComparatorByCeilingType linkComparatorByCeilingType = new LinkComparatorByCeilingType();

    /**
     * Metoda vracia comparator s obratenym znamienkom zadaneho comparatoru, tj. z ascending varianty robi descending
     */
    public static Comparator<LoanAssetAllocationResult> descending(final Comparator<LoanAssetAllocationResult> other) {
        return new Comparator<LoanAssetAllocationResult>() {
            @Override
            public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
                // Swaps the sign. A result of 0 stays 0, so ties are still passed on when this is
                // used inside a chain.
                return -1 * other.compare(o1, o2);
            }
        };
    }

    /**
     * Metoda vracia comparator podla hodnot
     * 
     * @param multipleOptions
     *            jednotlive komparatory ocakavane v mnozine
     * @return object typu Comparator zoskupujuci jednotlive komparatory
     */
    public static Comparator<LoanAssetAllocationResult> getComparator(final LinkComparator... multipleOptions) {
        return new Comparator<LoanAssetAllocationResult>() {
            @Override
            public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
                // Options act as tie-breakers in the given order: the first non-zero result
                // decides. With no options, every pair compares equal.
                for (LinkComparator option : multipleOptions) {
                    int result = option.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }

        };
    }

    private static class LinkComparatorByCeilingType implements Comparator<LoanAssetAllocationResult> {

        // vyznamne je presne poradie
        private static Map<String, Integer> complianceMap;

        private LinkComparatorByCeilingType() {
        }
        static {
            // The numbers give the sort order PRI, PRIINT, BS, FS.
            complianceMap = Maps.newHashMap();
            complianceMap.put("PRI", 1);
            complianceMap.put("PRIINT", 2);
            complianceMap.put("BS", 3);
            complianceMap.put("FS", 4);
            // A null ceiling type is mapped to this key, so it sorts after all four named types.
            complianceMap.put("", 5);
        }

        @Override
        public int compare(final LoanAssetAllocationResult o1, final LoanAssetAllocationResult o2) {
            String ceilingType1 = o1.getCeillingType() == null ? "" : o1.getCeillingType();
            String ceilingType2 = o2.getCeillingType() == null ? "" : o2.getCeillingType();
            return (complianceMap.get(ceilingType1).compareTo(complianceMap.get(ceilingType2)));
        }

    }
}
