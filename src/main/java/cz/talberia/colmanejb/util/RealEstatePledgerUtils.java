/*
 * Decides whether two real estate pledgers, or a pledger and a cadastre share or collateral
 * provider, or two cadastre shares, have the same owners and, for pledgers, the same share.
 * isSamePledger takes each pledger's owners and share from its cadastre share when it has one, and
 * from its own getPartner, getSjmPartner and pledge share otherwise. It then hands the owner
 * comparison to the matching isSameOwner overload. The pledger and share overloads of isSameOwner
 * follow one pattern: the first owner must exist on both sides, and the second owner must exist on
 * both or on neither. Persons are matched by personal ID and organizations by registration number.
 */
package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.util.StringUtils;

public class RealEstatePledgerUtils {

    /**
     * Majitele a podil zastavni smlouvy
     */
    public static boolean isSamePledger(RealEstatePledger realEstatePledger1, RealEstatePledger realEstatePledger2) {
        // Same as the three-argument form with the user-defined share check turned off, so pledge
        // share containers are ignored.
        return isSamePledger(realEstatePledger1, realEstatePledger2, false);
    }

    /**
     * Majitele, podil zastavni smlouvy a uzivatelsky podil
     */
    public static boolean isSamePledger(RealEstatePledger realEstatePledger1, RealEstatePledger realEstatePledger2, boolean checkUserDefinedShare) {
        // Both pledgers must be non-null, since each is dereferenced here or in the next test. The
        // four branches cover which side has a cadastre share; that side's share owners and
        // ownership share stand in for its own partners and pledge share.
        if (realEstatePledger1.getCadastreREShare() == null) {
            if (realEstatePledger2.getCadastreREShare() == null) {
                // With checkUserDefinedShare set, each of pledger1's pledge share containers whose
                // isDeleted is not TRUE must carry a user-defined share equal to pledger2's
                // effective share. A null isDeleted counts as not deleted, and an empty container
                // list passes. Only pledger1's containers are checked, so swapping the arguments
                // can change the result.
                return isSameOwner(realEstatePledger1, realEstatePledger2) &&
                        StringUtils.isEqual(realEstatePledger1.getPledgeShare(), realEstatePledger2.getPledgeShare()) &&
                        (!checkUserDefinedShare || realEstatePledger1.getPrnRealEstatePledgeShareContainers()
                                .stream()
                                .filter(x -> !Boolean.TRUE.equals(x.isDeleted()))
                                .allMatch(x -> StringUtils.isEqual(realEstatePledger2.getPledgeShare(), x.getUserDefinedPledgeShare())));
            } else {
                // isSameOwner takes the share first, so pledger2's cadastre share is compared with
                // pledger1's partners.
                return isSameOwner(realEstatePledger2.getCadastreREShare(), realEstatePledger1) &&
                        StringUtils.isEqual(realEstatePledger1.getPledgeShare(), realEstatePledger2.getCadastreREShare().getOwnershipShare()) &&
                        (!checkUserDefinedShare || realEstatePledger1.getPrnRealEstatePledgeShareContainers()
                                .stream()
                                .filter(x -> !Boolean.TRUE.equals(x.isDeleted()))
                                .allMatch(x -> StringUtils.isEqual(realEstatePledger2.getCadastreREShare().getOwnershipShare(), x.getUserDefinedPledgeShare())));
            }
        } else {
            if (realEstatePledger2.getCadastreREShare() == null) {
                // Mirror case: pledger1's cadastre share supplies owners and ownership share,
                // while pledger2 supplies its own partners and pledge share.
                return isSameOwner(realEstatePledger1.getCadastreREShare(), realEstatePledger2) &&
                        StringUtils.isEqual(realEstatePledger1.getCadastreREShare().getOwnershipShare(), realEstatePledger2.getPledgeShare()) &&
                        (!checkUserDefinedShare || realEstatePledger1.getPrnRealEstatePledgeShareContainers()
                                .stream()
                                .filter(x -> !Boolean.TRUE.equals(x.isDeleted()))
                                .allMatch(x -> StringUtils.isEqual(realEstatePledger2.getPledgeShare(), x.getUserDefinedPledgeShare())));
            } else {
                // Both sides have a cadastre share, so owners are compared share to share and
                // ownership shares against each other.
                return isSameOwner(realEstatePledger1.getCadastreREShare(), realEstatePledger2.getCadastreREShare()) &&
                        StringUtils.isEqual(realEstatePledger1.getCadastreREShare().getOwnershipShare(), realEstatePledger2.getCadastreREShare().getOwnershipShare()) &&
                        (!checkUserDefinedShare || realEstatePledger1.getPrnRealEstatePledgeShareContainers()
                                .stream()
                                .filter(x -> !Boolean.TRUE.equals(x.isDeleted()))
                                .allMatch(x -> StringUtils.isEqual(realEstatePledger2.getCadastreREShare().getOwnershipShare(), x.getUserDefinedPledgeShare())));
            }
        }
    }

    /**
     * Pairs getPartner with getPartner and getSjmPartner with getSjmPartner. Returns false when
     * the first pledger has no partner, even if the second has none either. Example: both have
     * only a Person partner with the same personal ID, giving true; a Person against an
     * Organization gives false.
     */
    protected static boolean isSameOwner(RealEstatePledger realEstatePledger1,
                                         RealEstatePledger realEstatePledger2) {
        if (realEstatePledger2 == null || realEstatePledger1 == null) {
            return false;
        }
        Partner sourceShareOwner1 = EntityUtil.unproxy(realEstatePledger1.getPartner());
        Partner sourceShareOwner2 = EntityUtil.unproxy(realEstatePledger1.getSjmPartner());
        Partner targetShareOwner1 = EntityUtil.unproxy(realEstatePledger2.getPartner());
        Partner targetShareOwner2 = EntityUtil.unproxy(realEstatePledger2.getSjmPartner());
        if (sourceShareOwner1 != null) {
            if (targetShareOwner1 == null) {
                return false;
            } else {
                if (sourceShareOwner2 == null) {
                    if (targetShareOwner2 != null) {
                        return false;
                    } else {
                        // Single owner: a person matches on getPersonalId and an organization on
                        // getRegistrationNumber; a partner of any other type falls through to the
                        // final false.
                        if (sourceShareOwner1 instanceof Person) {
                            if (!(targetShareOwner1 instanceof Person)) {
                                return false;
                            }
                            if (!((Person) sourceShareOwner1).getPersonalId()
                                    .equals(((Person) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        if (sourceShareOwner1 instanceof Organization) {
                            if (!(targetShareOwner1 instanceof Organization)) {
                                return false;
                            }
                            if (!((Organization) sourceShareOwner1).getRegistrationNumber()
                                    .equals(((Organization) targetShareOwner1).getRegistrationNumber())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                } else {
                    if (targetShareOwner2 == null) {
                        return false;
                    } else {
                        // Two owners: only the case where both owners on each side are persons can
                        // return true; an organization as either owner ends in false.
                        if (sourceShareOwner1 instanceof Person) {
                            if (!(targetShareOwner1 instanceof Person)) {
                                return false;
                            }
                            if (!((Person) sourceShareOwner1).getPersonalId()
                                    .equals(((Person) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                if (sourceShareOwner2 instanceof Person) {
                                    if (!(targetShareOwner2 instanceof Person)) {
                                        return false;
                                    }
                                    if (!((Person) sourceShareOwner2).getPersonalId()
                                            .equals(((Person) targetShareOwner2).getPersonalId())) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when the source side has no first owner and for owner types that no branch
        // handles.
        return false;
    }

    /**
     * Same rules as the pledger-to-pledger form, but the source owners come from the cadastre
     * share: CadastreREShareOwnerPerson matches Person by personal ID, and
     * CadastreREShareOwnerOrganization matches Organization by registration number.
     */
    public static boolean isSameOwner(RealEstateShare realEstateShare, RealEstatePledger realEstatePledger) {
        if (realEstatePledger == null || realEstateShare == null) {
            return false;
        }
        CadastreRealEstateShareOwner sourceShareOwner1 = EntityUtil.unproxy(realEstateShare.getShareOwner1());
        CadastreRealEstateShareOwner sourceShareOwner2 = EntityUtil.unproxy(realEstateShare.getShareOwner2());
        Partner targetShareOwner1 = EntityUtil.unproxy(realEstatePledger.getPartner());
        Partner targetShareOwner2 = EntityUtil.unproxy(realEstatePledger.getSjmPartner());
        if (sourceShareOwner1 != null) {
            if (targetShareOwner1 == null) {
                return false;
            } else {
                if (sourceShareOwner2 == null) {
                    if (targetShareOwner2 != null) {
                        return false;
                    } else {
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerPerson) {
                            if (!(targetShareOwner1 instanceof Person)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerPerson) sourceShareOwner1).getPersonalId()
                                    .equals(((Person) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerOrganization) {
                            if (!(targetShareOwner1 instanceof Organization)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerOrganization) sourceShareOwner1).getRegistrationNumber()
                                    .equals(((Organization) targetShareOwner1).getRegistrationNumber())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                } else {
                    if (targetShareOwner2 == null) {
                        return false;
                    } else {
                        // As in the pledger form, two owners can match only when all four owners
                        // are persons with equal personal IDs pair by pair.
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerPerson) {
                            if (!(targetShareOwner1 instanceof Person)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerPerson) sourceShareOwner1).getPersonalId()
                                    .equals(((Person) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                if (sourceShareOwner2 instanceof CadastreREShareOwnerPerson) {
                                    if (!(targetShareOwner2 instanceof Person)) {
                                        return false;
                                    }
                                    if (!((CadastreREShareOwnerPerson) sourceShareOwner2).getPersonalId()
                                            .equals(((Person) targetShareOwner2).getPersonalId())) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unlike the other overloads, this one neither unproxies nor checks types itself; both the
     * getPartner pair and the getSjmPartner pair must pass PartnerComparatorByCluid.equals.
     */
    public static boolean isSameOwner(CollateralProvider collateralProvider, RealEstatePledger realEstetePledger) {
        if (collateralProvider == null || realEstetePledger == null) {
            return false;
        }
        PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
        return partnerComparator.equals(collateralProvider.getPartner(), realEstetePledger.getPartner()) &&
                partnerComparator.equals(collateralProvider.getSjmPartner(), realEstetePledger.getSjmPartner());
    }

    /**
     * Share-to-share form of the same rules with cadastre owner types on both sides, so a person
     * owner never matches an organization owner.
     */
    public static boolean isSameOwner(RealEstateShare realEstateShare1, RealEstateShare realEstateShare2) {
        if (realEstateShare1 == null || realEstateShare2 == null) {
            return false;
        }
        CadastreRealEstateShareOwner sourceShareOwner1 = EntityUtil.unproxy(realEstateShare1.getShareOwner1());
        CadastreRealEstateShareOwner sourceShareOwner2 = EntityUtil.unproxy(realEstateShare1.getShareOwner2());
        CadastreRealEstateShareOwner targetShareOwner1 = EntityUtil.unproxy(realEstateShare2.getShareOwner1());
        CadastreRealEstateShareOwner targetShareOwner2 = EntityUtil.unproxy(realEstateShare2.getShareOwner2());
        if (sourceShareOwner1 != null) {
            if (targetShareOwner1 == null) {
                return false;
            } else {
                if (sourceShareOwner2 == null) {
                    if (targetShareOwner2 != null) {
                        return false;
                    } else {
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerPerson) {
                            if (!(targetShareOwner1 instanceof CadastreREShareOwnerPerson)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerPerson) sourceShareOwner1).getPersonalId()
                                    .equals(((CadastreREShareOwnerPerson) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerOrganization) {
                            if (!(targetShareOwner1 instanceof CadastreREShareOwnerOrganization)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerOrganization) sourceShareOwner1).getRegistrationNumber()
                                    .equals(((CadastreREShareOwnerOrganization) targetShareOwner1).getRegistrationNumber())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                } else {
                    if (targetShareOwner2 == null) {
                        return false;
                    } else {
                        // Two owners match only when every owner is a CadastreREShareOwnerPerson
                        // and the personal IDs agree pair by pair.
                        if (sourceShareOwner1 instanceof CadastreREShareOwnerPerson) {
                            if (!(targetShareOwner1 instanceof CadastreREShareOwnerPerson)) {
                                return false;
                            }
                            if (!((CadastreREShareOwnerPerson) sourceShareOwner1).getPersonalId()
                                    .equals(((CadastreREShareOwnerPerson) targetShareOwner1).getPersonalId())) {
                                return false;
                            } else {
                                if (sourceShareOwner2 instanceof CadastreREShareOwnerPerson) {
                                    if (!(targetShareOwner2 instanceof CadastreREShareOwnerPerson)) {
                                        return false;
                                    }
                                    if (!((CadastreREShareOwnerPerson) sourceShareOwner2).getPersonalId()
                                            .equals(((CadastreREShareOwnerPerson) targetShareOwner2).getPersonalId())) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any case not settled above, including a first share without a first owner, is not a
        // match.
        return false;
    }
}
