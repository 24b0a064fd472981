/*
 * Orders the pledges of a collateral asset (its collaterals and third-party pledges) and writes
 * two rank values onto them in place. The two public entry points are refreshRank and
 * refreshEligibilityRank. Each first loads any uninitialized pledge collections of the asset, then
 * filters, sorts and walks the pledges, numbering them so that ties share a number. Both read the
 * current day from the batch helper. refreshEligibilityRank also asks partner and system-property
 * services whether a third-party pledger counts as external. The same asset instance is returned
 * with its pledges mutated.
 */
package cz.talberia.colmanejb.asset;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.Pledge;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.allocation.AllocationRunManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.thirdpartypledge.ThirdPartyPledgeManager;
import cz.talberia.colmanejb.rules.CSDateRuleUtil;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

@Stateless
@LocalBean
public class CollateralAssetBatchRank {
    @EJB
    private CrudManager crudManager;

    @EJB
    private CollateralAssetBatchHelper collateralAssetBatchHelper;

    @EJB
    private AllocationRunManager allocationRunManager;

    @EJB
    private CollateralAssetManager collateralAssetManager;

    /**
     * Read by isExcludedParty for the list of pledger cluids forced to count as external.
     */
    @EJB
    private SystemPropertyManager systemPropertyManager;

    /**
     * Ranks collaterals and unexpired third-party pledges. Active pledges are numbered first and
     * inactive ones continue the numbering. Pledges with equal comparison dates share a rank.
     */
    public CollateralAsset refreshRank(CollateralAsset parmAsset) {
        CollateralAsset asset = fetchAssetRankProperties(parmAsset);

        List<Pledge> pledges = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(asset.getCollaterals())) {
            pledges.addAll(asset.getCollaterals());
        }

        if (CollectionUtils.isNotEmpty(asset.getThirdPartyPledges())) {
            Date today = collateralAssetBatchHelper.getToday();
            for (ThirdPartyPledge thirdPartyPledge : asset.getThirdPartyPledges()) {
                // A null validTo never expires. When the day difference between today and validTo
                // is -1 or less, the pledge is treated as expired: its rank is cleared and it is
                // kept out of ranking.
                if (thirdPartyPledge.getValidTo() != null &&
                        CSDateRuleUtil.getDifferenceInDaysWithCheck(today, thirdPartyPledge.getValidTo()) <= -1L) {
                    // reset rank for expired third party pledges
                    thirdPartyPledge.setRank(null);
                } else {
                    pledges.add(thirdPartyPledge);
                }
            }
        }

        // Every rank is cleared up front. Pledges that setPledgesRank skips (inactive with no seal
        // date) therefore end with null instead of a stale value.
        for (Pledge pledge : pledges) {
            pledge.setRank(null);
        }
        List<Pledge> inactivePledges = Lists.newArrayList(Iterables.filter(pledges, new Predicate<Pledge>() {
            @Override
            public boolean apply(Pledge input) {
                return !input.isActive();
            }
        }));

        LinkedList<Pledge> activePledges = Lists.newLinkedList(Iterables.filter(pledges, new Predicate<Pledge>() {
            @Override
            public boolean apply(Pledge input) {
                return input.isActive();
            }
        }));

        // Each list is already all-active or all-inactive, so only the date part of the comparator
        // decides the order here.
        sortPledgesByEffectiveDate(inactivePledges);
        sortPledgesByEffectiveDate(activePledges);

        int rank = 1;
        // Active pledges compare on the forced effectiveness date when present, otherwise on the
        // normal one.
        setPledgesRank(activePledges, rank, new GetCompareDate() {
            @Override
            public Date getDate(Pledge pledge) {
                return pledge.getForcedEffectivenessDate() != null ? pledge.getForcedEffectivenessDate()
                        : pledge.getEffectivenessDate();
            }
        });
        // Every active pledge receives a rank, so the last one holds the highest. For example,
        // active ranks 1, 1, 2 make the inactive numbering start at 3.
        rank = activePledges.isEmpty() ? rank : activePledges.getLast().getRank().intValue() + 1;

        // Inactive pledges compare on seal date, matching how sortPledgesByEffectiveDate ordered
        // them.
        setPledgesRank(inactivePledges, rank, new GetCompareDate() {
            @Override
            public Date getDate(Pledge pledge) {
                return pledge.getSealDate();
            }
        });

        return asset;
    }

    /**
     * Queries only for a persisted asset with at least one lazy collection not yet initialized.
     * Only the missing collections are joined, and they are copied from the first result. If
     * nothing is found, the asset is returned unchanged.
     */
    private CollateralAsset fetchAssetRankProperties(CollateralAsset asset) {
        boolean collateralsOk = Hibernate.isInitialized(asset.getCollaterals());
        boolean thirdPartyPledgesOk = Hibernate.isInitialized(asset.getThirdPartyPledges());
        if (asset.getId() != null && !(collateralsOk && thirdPartyPledgesOk)) {
            FieldExpression fieldExpressionId = new FieldExpression("id");
            ParameterExpression parameterExpressionAssetId = new ParameterExpression("assetId");
            Expression filter = new OperationExpression(fieldExpressionId, parameterExpressionAssetId,
                    Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("assetId", asset.getId());
            List<Join> joins = Lists.newArrayList();
            if (!collateralsOk) {
                joins.add(new Join("collaterals"));
            }
            if (!thirdPartyPledgesOk) {
                joins.add(new Join("thirdPartyPledges"));
            }

            List<CollateralAsset> assets = crudManager.findByExpression(CollateralAsset.class, filter, null, params,
                    joins, null, null, false);
            if (CollectionUtils.isNotEmpty(assets)) {
                if (!collateralsOk) {
                    asset.setCollaterals(assets.get(0).getCollaterals());
                }
                if (!thirdPartyPledgesOk) {
                    asset.setThirdPartyPledges(assets.get(0).getThirdPartyPledges());
                }
            }
        }
        return asset;
    }

    /**
     * Sorts in place. Active pledges go before inactive ones. Active pledges order by
     * forced-or-normal effectiveness date, and inactive ones by seal date. A missing date is
     * replaced by today, so an undated pledge sorts among pledges dated today.
     */
    private List<Pledge> sortPledgesByEffectiveDate(List<Pledge> pledges) {
        final Date today = collateralAssetBatchHelper.getToday();
        Collections.sort(pledges, new Comparator<Pledge>() {
            @Override
            public int compare(Pledge one, Pledge two) {
                int res = Boolean.valueOf(two.isActive()).compareTo(one.isActive());
                if (res == 0) {
                    Date oneDate = one.getForcedEffectivenessDate() == null ? one.getEffectivenessDate()
                            : one.getForcedEffectivenessDate();
                    Date twoDate = two.getForcedEffectivenessDate() == null ? two.getEffectivenessDate()
                            : two.getForcedEffectivenessDate();
                    if (!one.isActive()) {
                        oneDate = one.getSealDate();
                        twoDate = two.getSealDate();
                    }

                    if (oneDate == null) {
                        oneDate = today;
                    }
                    if (twoDate == null) {
                        twoDate = today;
                    }

                    res = compareDate(oneDate, twoDate);

                }
                return res;
            }
        });

        return pledges;
    }

    /**
     * Orders null before any date and treats two nulls as equal.
     */
    private int compareDate(Date oneDate, Date twoDate) {
        if (oneDate != null && twoDate != null) {
            return oneDate.compareTo(twoDate);
        }
        if (oneDate == null && twoDate != null) {
            return -1;
        }
        if (oneDate != null && twoDate == null) {
            return 1;
        }
        return 0;
    }

    /**
     * Dense numbering over an already sorted list. The rank grows by one only when a pledge's
     * comparison date differs from the previous pledge's. For example, dates Jan 1, Jan 1, Mar 5
     * starting at 1 give 1, 1, 2. An inactive pledge without a seal date gets no rank but still
     * serves as the previous pledge for the next comparison.
     */
    private void setPledgesRank(List<Pledge> pledges, int rank, GetCompareDate getCompareDate) {
        if (!pledges.isEmpty()) {
            Pledge prev = pledges.get(0);
            if (prev.isActive() || prev.getSealDate() != null) {
                prev.setRank(BigDecimal.valueOf(rank));
            }
            for (int i = 1; i < pledges.size(); i++) {
                Pledge current = pledges.get(i);

                Date effDateCurrent = getCompareDate.getDate(current);

                Date effDatePrev = getCompareDate.getDate(prev);

                // The dates count as different when exactly one is null, or when both are non-null
                // and unequal. Two nulls count as equal, and the null check keeps compareTo from
                // being reached in that case.
                if (effDateCurrent == null ^ effDatePrev == null
                        || ((effDateCurrent != null || effDatePrev != null)
                        && effDateCurrent.compareTo(effDatePrev) != 0)) {
                    rank++;
                }
                if (current.isActive() || current.getSealDate() != null) {
                    current.setRank(BigDecimal.valueOf(rank));
                }

                prev = current;
            }

        }
    }
    
    /**
     * Assigns eligibility ranks to non-terminated, first-rank-relevant collaterals and to
     * third-party pledges still valid today. Pledges filtered out are not touched here.
     */
    public CollateralAsset refreshEligibilityRank(CollateralAsset parmAsset) {
        CollateralAsset asset = fetchAssetRankProperties(parmAsset);

        List<Pledge> pledges = Lists.newArrayList();
        pledges.addAll(getNonTerminatedCollaterals(asset));
        pledges.addAll(getValidThirdPartyPledges(asset));

        // Sort keys, in order: effectiveness date (forced if set), then seal date, with null dates
        // last for both. Next, internal pledges before external ones. Last, syndicated loans
        // before non-syndicated under the reversed Boolean order.
        pledges.sort(Comparator.comparing(Pledge::getNormalOrForcedEffectivenessDate, Comparator.nullsLast(Date::compareTo))
                .thenComparing(Pledge::getSealDate, Comparator.nullsLast(Date::compareTo))
                .thenComparing((pledge1, pledge2) -> this.isExternal(pledge1) ? this.isExternal(pledge2) ? 0 : 1 : this.isExternal(pledge2) ? -1 : 0)
                .thenComparing(Pledge::getSyndicatedLoan, Comparator.reverseOrder()));

        // the pledges are sorted, so let's assign eligibility ranks
        Pledge previousPledge = null;
        // A new rank starts whenever the previous or current pledge is external or a syndicated
        // loan. Consecutive plain internal pledges share a rank whatever their dates. For example,
        // internal A, internal B, external C gives 1, 1, 2.
        int eligibilityRank = 0;
        for (Pledge currentPledge: pledges) {
            if (previousPledge == null || // this is the first pledge
                    this.isExternal(previousPledge) || Boolean.TRUE.equals(previousPledge.getSyndicatedLoan()) || // previous pledge was external or was with syndicatedLoan, therefore it will be placed lower then current one
                    this.isExternal(currentPledge) || Boolean.TRUE.equals(currentPledge.getSyndicatedLoan()) // current pledge is external or it is with syndicateLoan flag, therefore it will be placed lower then the previous one
            ) {
                eligibilityRank++;
            }
            currentPledge.setEligibilityRank(new BigDecimal(eligibilityRank));
            previousPledge = currentPledge;
        }

        return asset;
    }

    /**
     * Keeps collaterals that are not terminated and are relevant for first rank, and clears their
     * eligibility rank. It then drops those that are neither activated nor preactivated and have
     * no seal date, so these stay with a null rank.
     */
    private Set<Collateral> getNonTerminatedCollaterals(CollateralAsset asset) {
        if (asset != null && !CollectionUtils.isEmpty(asset.getCollaterals())) {
            Set<Collateral> result = asset.getCollaterals().stream()
                    .filter(collateral -> !Collateral.States.TERMINATED.getText().equals(collateral.getState()) && collateral.isRelevantFor1stRank())
                    .collect(Collectors.toSet());
            result.forEach(collateral -> collateral.setEligibilityRank(null));

            result.removeIf(collateral ->
                        !Collateral.States.ACTIVATED.getText().equals(collateral.getState()) && !Collateral.States.PREACTIVATED.getText().equals(collateral.getState()) &&
                        collateral.getSealDate() == null
            );
            return result;
        }
        return new HashSet<>();
    }

    /**
     * A pledge stays valid when validTo is null or not before today, so a pledge ending today is
     * still ranked. Survivors have their eligibility rank cleared before the new ranks are
     * assigned.
     */
    private Set<ThirdPartyPledge> getValidThirdPartyPledges(CollateralAsset asset) {
        if (asset != null && !CollectionUtils.isEmpty(asset.getThirdPartyPledges())) {
            Set<ThirdPartyPledge> result = asset.getThirdPartyPledges().stream()
                    .filter(tpp -> tpp.getValidTo() == null || !tpp.getValidTo().before(collateralAssetBatchHelper.getToday()) )
                    .collect(Collectors.toSet());
            result.forEach(tpp -> tpp.setEligibilityRank(null));
            return result;
        }
        return new HashSet<>();
    }
    
    /**
     * Collaterals are always internal. A third-party pledge is internal only if its fetched
     * pledger has a partner cluid that maps to a client source system and is not on the excluded
     * list. Every other case is external. Each call performs a service lookup and a fetch,
     * including when called from the sort comparator.
     */
    private boolean isExternal(Pledge pledge) {
        // collaterals are always internal
        if (pledge instanceof Collateral) {
            return false;
        }

        ThirdPartyPledgeManager pledgeManager = EJBHelper.getInstance().getEjb(ThirdPartyPledgeManager.class);
        if (pledge instanceof ThirdPartyPledge) {
            // just to be sure that we have access to the pledger
            ThirdPartyPledge pledgeWithPledger = pledgeManager.fetchThirdPartyPledge((ThirdPartyPledge)pledge);
            ThirdPartyPledger pledger = pledgeWithPledger.getThirdPartyPledger();
            if (pledger != null &&
                    pledger.getPartner() != null && pledger.getPartner().getCluid() != null) {
                String pledgerCluid = pledger.getPartner().getCluid();
                // is the partner part of Erste group
                if (isErsteGroup(pledgerCluid)) {
                    if (isExcludedParty(pledgerCluid)) {
                        // external
                        return true;
                    }
                    return false; // == internal
                }
            }
        }
        // if no external flag is evident, we consider it external
        return true;
    }
    
    /**
     * Group membership is decided solely by whether a client source system mapping exists for the
     * cluid.
     */
    private boolean isErsteGroup(String cluid) {
        return allocationRunManager.getClientSourceSystemMappingByCluid(cluid) != null;
    }

    private boolean isExcludedParty(String cluid) {
        // The property is a single string. Matching is a substring test, so a cluid contained
        // within a longer entry also counts as excluded.
        String excludedParties = this.systemPropertyManager.getPropertyValueAsString("cscollateral", "Collateral", "excludedPartiesForElgbRankCalculation");
        if (StringUtils.isEmpty(excludedParties)) {
            return false;
        }
        return excludedParties.contains(cluid);
    }

    /**
     * Lets setPledgesRank compare by effectiveness date for active pledges and by seal date for
     * inactive ones.
     */
    interface GetCompareDate {
        Date getDate(Pledge pledge);
    }
}
