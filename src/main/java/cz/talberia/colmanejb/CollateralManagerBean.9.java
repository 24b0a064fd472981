package cz.talberia.colmanejb;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.OtherAgreement;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanejb.rules.NotificationRules;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Stateless bean that searches collaterals and their other agreements, combining JPQL built here
 * with queries run through the injected CrudManager.
 */
@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    @EJB
    private SystemPropertyManager systemPropertyManager;
    @EJB
    private CrudManager crudManager;

    /**
     * Loads other agreements matching every non-empty filter, combined with AND. Text filters are
     * case-insensitive substring matches. Date bounds are inclusive. With no filter at all, every
     * OtherAgreement is returned.
     */
    public List<OtherAgreement> getOtherAgreementsByCollateralParams(String agreementNumber, String pledgeRegistrarEntryNo, Date validFrom, Date validTo) {
        final CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        final CriteriaQuery<Object> criteriaQuery = criteriaBuilder.createQuery();
        final Root<OtherAgreement> from = criteriaQuery.from(OtherAgreement.class);

        criteriaQuery.select(from);
        List<Predicate> predicates = Lists.newArrayList();

        if (StringUtils.isNotEmpty(agreementNumber)) {
            predicates.add(criteriaBuilder.like(criteriaBuilder.upper(from.<String>get("agreementNumber")), '%' + agreementNumber.toUpperCase() + '%'));
        }

        if (StringUtils.isNotEmpty(pledgeRegistrarEntryNo)) {
            predicates.add(criteriaBuilder.like(criteriaBuilder.upper(from.<String>get("pledgeRegistrarEntryNo")), '%' + pledgeRegistrarEntryNo.toUpperCase() + '%'));
        }

        if (validFrom != null) {
            predicates.add(criteriaBuilder.greaterThanOrEqualTo(from.<Date>get("validFrom"), validFrom));
        }

        if (validTo != null) {
            predicates.add(criteriaBuilder.lessThanOrEqualTo(from.<Date>get("validTo"), validTo));
        }

        // An empty predicate array adds no restriction, so the query is unfiltered rather than
        // empty.
        criteriaQuery.where(predicates.toArray(new Predicate[predicates.size()]));

        Query query = getEntityManager().createQuery(criteriaQuery);
        return query.getResultList();
    }

    /**
     * Searches collaterals, excluding state "modeled", by every non-null or non-empty filter
     * combined with AND. It counts the matches before loading anything and throws a
     * ValidationException if the total is above the configured limit. Results of both queries are
     * merged into one set.
     */
    public Set<Collateral> findCollateralsByFilter(String collateralId, List<String> collateralCode, String assetId, String mainDebtorDescription, String collateralProviderDescription,
                                             String agreementNumber, BigDecimal baseValueLT, BigDecimal baseValueGT, BigDecimal baseValueEQ, List<String> currency,
                                             BigDecimal realizableValueLT, BigDecimal realizableValueGT, BigDecimal realizableValueEQ,
                                             Date validFromFrom, Date validFromTo, Date validToFrom, Date validToTo, String pledgeRegistrarNumber) {
        // 1000 is used only when the system property is missing. Any other failure of the lookup
        // propagates.
        int max = 1000;
        try {
            max = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Collateral", "maxItemsInList");
        } catch (SystemPropertyNotFoundException e) {
            // keep the default limit
        }

        String jpqlCollateral = "SELECT DISTINCT collateral FROM Collateral collateral LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";
        // The second query matches the agreement number, the date and the pledge filters against
        // the collateral's other agreements instead of the collateral's own fields. A collateral
        // matching either query is returned.
        String jpqlOtherAgreement = "SELECT DISTINCT collateral FROM Collateral collateral LEFT JOIN FETCH collateral.otherAgreements otherAgreement " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";

        // The count queries use plain LEFT JOIN without FETCH because fetch joins cannot be
        // combined with an aggregate select. The join aliases must stay the same as in the fetch
        // queries, since both share one suffix.
        String jpqlCollateralCount = "SELECT count(collateral) FROM Collateral collateral LEFT JOIN collateral.collateralAsset collateralAsset " +
                "LEFT JOIN collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";
        // count(collateral) has no DISTINCT, so a collateral with several matching other
        // agreements adds one for each joined row.
        String jpqlOtherAgreementCount = "SELECT count(collateral) FROM Collateral collateral LEFT JOIN collateral.otherAgreements otherAgreement " +
                "LEFT JOIN collateral.collateralAsset collateralAsset LEFT JOIN collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state <> :state ";

        StringBuilder jpqlCollateralSuffix = new StringBuilder();
        StringBuilder jpqlOtherAgreementSuffix = new StringBuilder();
        // Only the agreement number, the four validity date bounds and the pledge registrar number
        // set this flag. Without them the other-agreement query and its count are skipped.
        boolean findByOtherAgreement = false;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("state", "modeled");

        if (!StringUtils.isEmpty(collateralId)) {
            // The value is wrapped in % for a substring match but is not escaped, so % or _ typed
            // by the user also act as wildcards. Unlike the criteria query above, this match keeps
            // case.
            jpqlCollateralSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            jpqlOtherAgreementSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            params.put("collateralId", "%" + collateralId + "%");
        }
        // Null and empty lists are skipped, because an empty IN list is not valid JPQL.
        if (collateralCode != null && !collateralCode.isEmpty()) {
            jpqlCollateralSuffix.append("AND collateralTypeSettings.collateralCode IN :collateralCode ");
            jpqlOtherAgreementSuffix.append("AND collateralTypeSettings.collateralCode IN :collateralCode ");
            params.put("collateralCode", collateralCode);
        }
        if (!StringUtils.isEmpty(assetId)) {
            jpqlCollateralSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            params.put("assetId", "%" + assetId + "%");
        }
        // A collateral qualifies if any linked loan has a main debtor whose description matches.
        if (!StringUtils.isEmpty(mainDebtorDescription)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            params.put("mainDebtorDescription", "%" + mainDebtorDescription + "%");
        }
        if (!StringUtils.isEmpty(collateralProviderDescription)) {
            jpqlCollateralSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription LIKE :collateralProviderDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription LIKE :collateralProviderDescription) ");
            params.put("collateralProviderDescription", "%" + collateralProviderDescription + "%");
        }
        if (!StringUtils.isEmpty(agreementNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.agreementNumber LIKE :agreementNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.agreementNumber LIKE :agreementNumber ");
            params.put("agreementNumber", "%" + agreementNumber + "%");
        }
        // The LT, GT and EQ bounds are ANDed and are strict. With LT 100 and GT 200 given
        // together, nothing matches.
        if (baseValueLT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue < :baseValueLT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue < :baseValueLT ");
            params.put("baseValueLT", baseValueLT);
        }
        if (baseValueGT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue > :baseValueGT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue > :baseValueGT ");
            params.put("baseValueGT", baseValueGT);
        }
        if (baseValueEQ != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.baseValue = :baseValueEQ ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.baseValue = :baseValueEQ ");
            params.put("baseValueEQ", baseValueEQ);
        }
        if(currency != null && !currency.isEmpty()) {
            jpqlCollateralSuffix.append("AND collateral.currency IN :currency ");
            jpqlOtherAgreementSuffix.append("AND collateral.currency IN :currency ");
            params.put("currency", currency);
        }
        if (realizableValueLT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue < :realizableValueLT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue < :realizableValueLT ");
            params.put("realizableValueLT", realizableValueLT);
        }
        if (realizableValueGT != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue > :realizableValueGT ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue > :realizableValueGT ");
            params.put("realizableValueGT", realizableValueGT);
        }
        if (realizableValueEQ != null) {
            jpqlCollateralSuffix.append("AND collateralAsset.realizableValue = :realizableValueEQ ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.realizableValue = :realizableValueEQ ");
            params.put("realizableValueEQ", realizableValueEQ);
        }
        // In the base query the validFrom bounds apply to effectivenessDate. In the
        // other-agreement query they apply to validFrom. All four date bounds are exclusive.
        if (validFromFrom != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.effectivenessDate > :validFromFrom ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validFrom > :validFromFrom ");
            params.put("validFromFrom", validFromFrom);
        }
        if (validFromTo != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.effectivenessDate < :validFromTo ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validFrom < :validFromTo ");
            params.put("validFromTo", validFromTo);
        }
        if (validToFrom != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.validTo > :validToFrom ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validTo > :validToFrom ");
            params.put("validToFrom", validToFrom);
        }
        if (validToTo != null) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.validTo < :validToTo ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.validTo < :validToTo ");
            params.put("validToTo", validToTo);
        }
        if (!StringUtils.isEmpty(pledgeRegistrarNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            params.put("pledgeRegistrarNumber", "%" + pledgeRegistrarNumber + "%");
        }

        // The limit is checked against the sum of both counts, so a collateral found by both
        // queries counts twice. With max 1000, counts of 600 and 500 give 1100 and the search is
        // rejected even if the merged set would hold fewer.
        BigDecimal sum = BigDecimal.ZERO;
        List<Long> cnt = crudManager.runJPQLQuery(jpqlCollateralCount + jpqlCollateralSuffix.toString(), params);
        // A count result that is not exactly one row adds nothing to the sum.
        if (cnt.size() == 1) {
            sum = sum.add(BigDecimal.valueOf(cnt.get(0).longValue()));
        }

        if (findByOtherAgreement) {
            cnt = crudManager.runJPQLQuery(jpqlOtherAgreementCount + jpqlOtherAgreementSuffix.toString(), params);
            if (cnt.size() == 1) {
                sum = sum.add(BigDecimal.valueOf(cnt.get(0).longValue()));
            }
        }

        // Strictly greater, so a total equal to max is still allowed.
        if (sum.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null, "cscollateral/tooManyResults", new Object[0]);
        }

        // The HashSet merges both result lists. Duplicates are dropped according to Collateral's
        // equals and hashCode.
        Set<Collateral> collaterals = new HashSet<>();
        collaterals.addAll(runJPQLQuery(jpqlCollateral + jpqlCollateralSuffix.toString(), Collateral.class, params));
        if (findByOtherAgreement) {
            collaterals.addAll(runJPQLQuery(jpqlOtherAgreement + jpqlOtherAgreementSuffix.toString(), Collateral.class, params));
        }

        return collaterals;
    }

    /**
     * A null id returns null without querying.
     */
    public Collateral getById(Long id) {
        if (id == null) {
            return null;
        }
        return (Collateral) crudManager.find(Collateral.class, id);
    }

    /**
     * This overload searches CollateralFunctionalUnit with no result-size limit. The allowed
     * states depend on elnnvType, and the provider description can be matched exactly.
     */
    public Set<Collateral> findCollateralsByFilter(String agreementNumber, String pledgeRegistrarEntryNo, String mainDebtorDesc, String collateralProviderDesc,
                                                   String loanAgreementNumber, String loanNumber, String collateralId, String assetId, String elnnvType,
                                                   boolean isExactProviderDescription) {

        // All listed associations are fetched in one query. DISTINCT collapses the repeated root
        // rows that the collection fetch joins produce.
        String jpqlCollateral = "SELECT DISTINCT collateral FROM CollateralFunctionalUnit collateral LEFT JOIN FETCH collateral.collateralAsset collateralAsset " +
                "LEFT JOIN FETCH collateralAsset.actualEvaluationRequest actual " +
                "LEFT JOIN FETCH collateralAsset.evaluationRequest eval " +
                "LEFT JOIN FETCH collateralAsset.collaterals coll " +
                "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
                "LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 " +
                "LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
                "LEFT JOIN FETCH coll.prnRecPAgContainer cont4 " +
                "LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 " +
                "LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
                "LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 " +
                "LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 " +
                "LEFT JOIN FETCH coll.prnSecLoansContainer cont9 " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state in :state ";
        String jpqlOtherAgreement = "SELECT DISTINCT collateral FROM CollateralFunctionalUnit collateral LEFT JOIN FETCH collateral.otherAgreements otherAgreement " +
                "LEFT JOIN FETCH collateral.collateralAsset collateralAsset LEFT JOIN FETCH collateralAsset.actualEvaluationRequest actual " +
                "LEFT JOIN FETCH collateralAsset.evaluationRequest eval " +
                "LEFT JOIN FETCH collateralAsset.collaterals coll " +
                "LEFT JOIN FETCH coll.prnBondDetailsContainer cont1 " +
                "LEFT JOIN FETCH coll.prnCorpCompSharePledgeAgrmContainer cont2 " +
                "LEFT JOIN FETCH coll.prnCorpMovablePledgeAgrContainer cont3 " +
                "LEFT JOIN FETCH coll.prnRecPAgContainer cont4 " +
                "LEFT JOIN FETCH coll.prnSecurityPledgeContainer cont5 " +
                "LEFT JOIN FETCH coll.prnSubordinateDetailsContainer cont6 " +
                "LEFT JOIN FETCH coll.prnFuturePledgeContainer cont7 " +
                "LEFT JOIN FETCH coll.prnREItemPledgeShareContainer cont8 " +
                "LEFT JOIN FETCH coll.prnSecLoansContainer cont9 " +
                "LEFT JOIN FETCH collateralAsset.collateralTypeSettings collateralTypeSettings " +
                "WHERE collateral.state in :state ";

        StringBuilder jpqlCollateralSuffix = new StringBuilder();
        StringBuilder jpqlOtherAgreementSuffix = new StringBuilder();
        boolean findByOtherAgreement = false;
        Map<String, Object> params = new HashMap<String, Object>();
        // Only the exact value "ENTRY" selects the approved set. Null or any other value selects
        // the terminated set.
        if ("ENTRY".equals(elnnvType)) {
            params.put("state", Sets.newHashSet("approved", "activated", "preactivated"));
        } else {
            params.put("state", Sets.newHashSet("terminated", "activated", "preactivated"));
        }

        if (!StringUtils.isEmpty(collateralId)) {
            jpqlCollateralSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            jpqlOtherAgreementSuffix.append("AND collateral.collateralID LIKE :collateralId ");
            params.put("collateralId", "%" + collateralId + "%");
        }

        if (!StringUtils.isEmpty(assetId)) {
            jpqlCollateralSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            jpqlOtherAgreementSuffix.append("AND collateralAsset.assetId LIKE :assetId ");
            params.put("assetId", "%" + assetId + "%");
        }

        if (!StringUtils.isEmpty(mainDebtorDesc)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor " +
                    "WHERE mainDebtor.partnerDescription LIKE :mainDebtorDescription) ");
            params.put("mainDebtorDescription", "%" + mainDebtorDesc + "%");
        }

        // When exact matching is requested, "=" is spliced into the query and the parameter is
        // bound without % wrappers, so the whole description must match.
        String collateralProviderDescriptionMatching = "LIKE";
        if (isExactProviderDescription) {
            collateralProviderDescriptionMatching = "=";
        }
        if (!StringUtils.isEmpty(collateralProviderDesc)) {
            jpqlCollateralSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription " + collateralProviderDescriptionMatching + " :collateralProviderDescription) ");
            jpqlOtherAgreementSuffix.append("AND collateral IN (SELECT collateralProvider.collateral FROM CollateralProvider collateralProvider " +
                    "WHERE collateralProvider.partnerDescription " + collateralProviderDescriptionMatching + " :collateralProviderDescription) ");
            if (isExactProviderDescription) {
                params.put("collateralProviderDescription", collateralProviderDesc);
            } else {
                params.put("collateralProviderDescription", "%" + collateralProviderDesc + "%");
            }
        }
        if (!StringUtils.isEmpty(agreementNumber)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.agreementNumber LIKE :agreementNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.agreementNumber LIKE :agreementNumber ");
            params.put("agreementNumber", "%" + agreementNumber + "%");
        }

        if (!StringUtils.isEmpty(pledgeRegistrarEntryNo)) {
            findByOtherAgreement = true;
            jpqlCollateralSuffix.append("AND collateral.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            jpqlOtherAgreementSuffix.append("AND otherAgreement.pledgeRegistrarEntryNo LIKE :pledgeRegistrarNumber ");
            params.put("pledgeRegistrarNumber", "%" + pledgeRegistrarEntryNo + "%");
        }

        // The loan agreement and loan number filters go only into the base query. A collateral
        // found through the other-agreement query is not restricted by them.
        if (!StringUtils.isEmpty(loanAgreementNumber)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan WHERE loan.loanAgreementNumber LIKE :loanAgreementNumber) ");
            params.put("loanAgreementNumber", "%" + loanAgreementNumber + "%");
        }

        if (!StringUtils.isEmpty(loanNumber)) {
            jpqlCollateralSuffix.append("AND collateral.id IN (SELECT link.collateral FROM LoanCollateralLink link JOIN link.loan loan WHERE loan.loanNumber LIKE :loanNumber) ");
            params.put("loanNumber", "%" + loanNumber + "%");
        }

        // If no filter is given at all, both queries are skipped and an empty set is returned.
        Set<Collateral> collaterals = new HashSet<>();
        // without any filter on the collateral itself the base query is not run
        if(StringUtils.isNotEmpty(jpqlCollateralSuffix.toString())) {
            collaterals.addAll(runJPQLQuery(jpqlCollateral + jpqlCollateralSuffix.toString(), Collateral.class, params));
        }
        if (findByOtherAgreement) {
            collaterals.addAll(runJPQLQuery(jpqlOtherAgreement + jpqlOtherAgreementSuffix.toString(), Collateral.class, params));
        }

        return collaterals;
    }

    /**
     * Results are sorted by effectivenessDate descending, so the first element returned is the
     * collateral with the latest date.
     */
    @Override
    public Collateral getCollateralWithEarliestEffectivenessDate(CollateralAsset collateralAsset) {

        // Returns null when the asset or its collaterals collection is null, even though the query
        // itself does not use that collection.
        if (collateralAsset != null && collateralAsset.getCollaterals() != null) {
            String jpql = "SELECT collateral FROM " + Collateral.class.getSimpleName() + " collateral WHERE collateral.collateralAsset = ? ORDER BY collateral.effectivenessDate DESC";

            List<Collateral> results = runJPQLQuery(jpql, new Object[]{collateralAsset});
            if (CollectionUtils.isEmpty(results)) {
                return null;
            }

            return results.get(0);
        }
        return null;
    }

    public boolean isCorporate(Collateral collateral) {
        if(collateral == null) {
            return false;
        }
        // The collateral is looked up again by id, and the main product is resolved from that
        // instance rather than from the argument.
        BasicLoan mainProduct = NotificationRules.getMainProduct((Collateral) getCrudManager().find(Collateral.class, collateral.getId()));
        // A null anywhere along the chain from product to client category gives false. The
        // comparison with "CORPORATE" is case-sensitive.
        if( mainProduct != null && mainProduct.getMainDebtor() != null &&
                mainProduct.getMainDebtor().getPartner() != null && "CORPORATE".equals(mainProduct.getMainDebtor().getPartner().getClientCategory())) {
            return true;
        }
        return false;
    }
}
