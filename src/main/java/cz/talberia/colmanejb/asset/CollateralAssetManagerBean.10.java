package cz.talberia.colmanejb.asset;
import com.google.common.collect.Maps;
import cz.talberia.colman.model.audit.BusinessHistoryHolder;
import cz.talberia.colman.model.audit.BusinessHistoryInterface;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.collateralsandassets.deposit.AccountBlockage;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.PortfolioGurantee;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.daughtercompanies.DCCollateralAsset;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.history.CollateralAssetHistory;
import cz.talberia.colman.model.history.CollateralAssetItemHistory;
import cz.talberia.colman.model.history.CollateralHistory;
import cz.talberia.colman.model.history.InsuranceHistory;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.valuation.Evaluation;
import cz.talberia.colman.model.valuation.realestatevaluation.RealEstateEvaluation;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BeanUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {
    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private DescriptionManager descriptionManager;

    @Override
    public ModelingEntity.State getHighestModelStateConnectedToModification(final CollateralAsset asset,
        final boolean withMarkedForTerminationFilter) {

        // Finds the most advanced non-activated model among those that changed relations of this
        // asset's non-terminated collaterals. DECODE ranks approved 3, proposed 2 and CREATED 1,
        // so with models in proposed and approved the DESC order puts approved first and rownum =
        // 1 keeps it. With the flag set, only collaterals marked for termination count.
        String highestModelStateQuery =
            "WITH connected_modeling_id AS ( " +
                "    SELECT DISTINCT model_id " +
                "    FROM " +
                "      cms_change_item " +
                "    WHERE " +
                "      dtype = 'RelationChangeItem' " +
                "      AND collateral_relation_id IN " +
                "          ( " +
                "            SELECT ID " +
                "            FROM " +
                "              cms_collateral " +
                "            WHERE " +
                "              collateral_asset_id = :assetId " +
                "              AND state <> 'terminated' " +
                (withMarkedForTerminationFilter ? " and is_marked_for_termination = 1 " : "") +
                ") " +
                "), states AS ( " +
                "    SELECT m.state state " +
                "    FROM " +
                "      cms_modeling_entity m " +
                "    WHERE " +
                "      m.id IN " +
                "      ( " +
                "        SELECT model_id " +
                "        FROM " +
                "          connected_modeling_id) " +
                "      AND m.state <> 'activated' " +
                "    ORDER BY " +
                "      DECODE(m.state, 'CREATED', 1, 'proposed', 2, 'approved', 3, 'activated', -1) DESC " +
                ") " +
                "SELECT s.state " +
                "FROM " +
                "states s " +
                "WHERE rownum = 1";

        Query query = getEntityManager().createNativeQuery(highestModelStateQuery);
        query.setParameter("assetId", asset.getId());

        // getSingleResult throws NoResultException when no connected non-activated model exists,
        // so callers get an exception, not null. A null state column is caught by the assert
        // below.
        Object result = query.getSingleResult();

        Assert.notNull(result, "Never happens, data error.");

        // The stored text is passed unchanged, so its case must match what State.valueOf accepts.
        return ModelingEntity.State.valueOf(result.toString());
    }

    public List<MovableOwner> getMovableAssetOwners(Long movableAssetId) {
    	String jpql = "select owner from MovableAsset movableAsset " + "inner join movableAsset.assetOwners owner "
				+ "left join fetch owner.partner partner " + "left join fetch owner.sjmPartner "
				+ "where movableAsset.id = ? " + "order by movableAsset.id ";
        List<MovableOwner> owners = runJPQLQuery(jpql, MovableOwner.class, movableAssetId);
        return owners;
    }

	public List<OtherAssetOwner> getOtherAssetOwners(Long otherAssetId) {
		String jpql = "select owner from OtherAsset otherAsset " + "inner join otherAsset.otherAssetOwners owner "
				+ "left join fetch owner.partner partner " + "where otherAsset.id = ? " + "order by otherAsset.id ";
		List<OtherAssetOwner> owners = runJPQLQuery(jpql, OtherAssetOwner.class, otherAssetId);
		return owners;
	}

	public ReceivableOwner getReceivableAssetOwner(Long receivableAssetId) {
        String jpql = "select owner from ReceivableAsset receivableAsset " + "inner join receivableAsset.owner owner "
                + "where receivableAsset.id = ? ";
        ReceivableOwner owner = runJPQLQueryWithSingleResult(jpql, ReceivableOwner.class, receivableAssetId);
        return owner;
    }

    public List<SecurityOwner> getSecurityAssetOwners(Long securityAssetId) {
        // The join fetch on partner is an inner join, so owners without a partner are not
        // returned, unlike the left joins used for movable assets.
        String jpql = "select o from SecurityAsset a join a.owner o " + "join fetch o.partner p "
                + "left join fetch o.sjmPartner " + "where a.id = ?";
        return runJPQLQuery(jpql, SecurityOwner.class, securityAssetId);
    }

    public List<BoeAval> getBillOfExchangeAssetAvals(Long billOfExchangeAssetId) {
        // Avals come back ordered by seqOfAval.
        String jpql = "SELECT aval FROM BillOfExchangeAsset billOfExchangeAsset "
                + "INNER JOIN billOfExchangeAsset.avals aval " + "LEFT JOIN FETCH aval.partner partner "
                + "LEFT JOIN FETCH aval.sjmPartner sjmPartner " + "WHERE billOfExchangeAsset.id = ? "
                + "ORDER BY aval.seqOfAval ";
        List<BoeAval> owners = runJPQLQuery(jpql, BoeAval.class, billOfExchangeAssetId);
        return owners;
    }

    public FinancialGuaranteeIssuer copyIssuer(Long portfolioGuranteeId, FinancialGuaranteeIssuer issuer) {
        FinancialGuaranteeIssuer localIssuer = issuer == null ? new FinancialGuaranteeIssuer() : issuer;
        if (issuer == null) {
            cz.talberia.colmanejb.util.EntityUtil.setBaseFields(localIssuer);
            localIssuer.setPartnerRoleType("FIGIS");
        }
        String jpql = "select pg from PortfolioGurantee pg left join fetch pg.portfolioGuaranteeIssuer prole "
                + "left join fetch prole.partner p " + "where pg.id = ? ";
        PortfolioGurantee portfolioGurantee = runJPQLQueryWithSingleResult(jpql, PortfolioGurantee.class,
                portfolioGuranteeId);
        if (portfolioGurantee != null && portfolioGurantee.getPortfolioGuaranteeIssuer() != null
                && portfolioGurantee.getPortfolioGuaranteeIssuer().getPartner() != null) {
			localIssuer.setPartner(portfolioGurantee.getPortfolioGuaranteeIssuer().getPartner());
			descriptionManager.calculateDescription(localIssuer);
        } else {
            // When the guarantee has no issuer partner, the passed issuer is returned as is, so a
            // null input gives null and the newly built issuer is dropped. Otherwise the passed
            // issuer is changed in place.
            localIssuer = issuer;
        }
        return localIssuer;
    }

    public List<ValidationResult> assetFieldValidationsOnQuickEdit(BaseEntity entity,
                                                                   MethodExecutionContext executionContext,
                                                                   String language) {
        FlushModeType prevFlushMode = getEntityManager().getFlushMode();
        // COMMIT flush mode keeps the rule's queries from flushing pending changes during
        // validation. The rule also works on a deep clone, not on the passed entity.
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
        List<ValidationResult> result = (List) ruleExecutor.fireRule("assetFieldValidationsOnQuickEdit", (BusinessEntityHolder) BeanUtils.deepCloneBean(entity), ruleFiringContext);
        // clear() detaches every entity in the persistence context, including ones the caller
        // loaded earlier in the same transaction, so they must be read again before further
        // changes are tracked. The previous flush mode is restored afterwards.
        getEntityManager().clear();
        getEntityManager().setFlushMode(prevFlushMode);
        return result;
    }

    public List<BusinessHistoryInterface> getHistoryItems(BusinessHistoryHolder businessHistoryHolder) {
        List<BusinessHistoryInterface> result = new ArrayList<BusinessHistoryInterface>();
        if (businessHistoryHolder instanceof Collateral) {
            Collateral collateral = (Collateral) businessHistoryHolder;
            // Reading again by id gives a managed entity whose history set can be loaded. A holder
            // of any other type yields an empty list.
            collateral = find(Collateral.class, collateral.getId());
            final Set<CollateralHistory> collateralHistorySet = collateral.getHistory();
            result.addAll(collateralHistorySet);
        } else if (businessHistoryHolder instanceof CollateralAsset) {
            CollateralAsset collateralAsset = (CollateralAsset) businessHistoryHolder;
            collateralAsset = find(CollateralAsset.class, collateralAsset.getId());
            final Set<CollateralAssetHistory> collateralAssetHistorySet = collateralAsset.getHistory();
            result.addAll(collateralAssetHistorySet);
        } else if (businessHistoryHolder instanceof CollateralAssetItem) {
            CollateralAssetItem collateralAssetItem = (CollateralAssetItem) businessHistoryHolder;
            collateralAssetItem = find(CollateralAssetItem.class, collateralAssetItem.getId());
            final Set<CollateralAssetItemHistory> collateralAssetItemHistorySet = collateralAssetItem.getHistory();
            result.addAll(collateralAssetItemHistorySet);
        } else if (businessHistoryHolder instanceof Insurance) {
            Insurance insurance = (Insurance) businessHistoryHolder;
            insurance = find(Insurance.class, insurance.getId());
            final Set<InsuranceHistory> insuranceHistorySet = insurance.getHistory();
            result.addAll(insuranceHistorySet);
        }
        // Sorts oldest first by create time, and equal or missing times fall back to id order.
        // Entries that are not AuditedEntity compare equal, and because Collections.sort is stable
        // they keep their set iteration order.
        Collections.sort(result, new Comparator<BusinessHistoryInterface>() {
            @Override
            public int compare(BusinessHistoryInterface o1, BusinessHistoryInterface o2) {
                if (o1 instanceof AuditedEntity && o2 instanceof AuditedEntity) {
                    AuditedEntity a1 = (AuditedEntity) o1;
                    AuditedEntity a2 = (AuditedEntity) o2;
                    Date a1CreateTime = a1.getCreateTime();
                    Date a2CreateTime = a2.getCreateTime();
                    if (a1CreateTime != null && a2CreateTime != null) {
                        int result = a1CreateTime.compareTo(a2CreateTime);
                        if (result == 0) {
                            return (int) ((Long) a1.getId() - (Long) a2.getId());
                        } else {
                            return result;
                        }
                    } else {
                        return (int) ((Long) a1.getId() - (Long) a2.getId());
                    }
                } else {
                    return 0;
                }
            }
        });
        return result;
    }

    /**
	 * Checks whether the given Functional Unit contains any manually added items
	 * or any RealEstateAssetItem of a Physical Certificate other than the one
	 * being processed.
	 *
	 * @param functionalUnitId - ID of Functional Unit.
	 * @param pcId             - ID of Ph Cert that is actually processed
	 * @return true any manually added or RealEstateAssetItem of any non-processed
	 * Physical Certificate exist in the given Functional Unit.
	 */
    public boolean hasManuallyAddedOrOtherPCItems(Long functionalUnitId, Long pcId) {
        // Counts items whose descriptor id contains one of the four markers of manually added
        // items.
        String jpql1 = "select count(item) from CollateralAssetItem item " +
                "inner join item.asset asset where asset.id = ?" +
                " and  (item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ? " +
                "or item.businessEntityDescriptorId like ?)";
        // The count comes back as a number object, and toString with new Integer converts it.
        Integer manuallyAddedItemCount = new Integer(runJPQLQuery(jpql1, functionalUnitId, "%NonExistentBuildingREAI%", "%PlannedLot%", "%NonExistentBuildingUnitREAI%", "%NonRegisteredREAI%").get(0).toString());

        // The inner join on propertyCertificate leaves out items without a certificate, so only
        // items of some other certificate count.
        String jpql2 = "select count(item) from RealEstateAssetItem item " +
                "inner join item.asset asset  inner join item.propertyCertificate where asset.id = ? " +
                " and item.propertyCertificate.id != ?";
        Integer otherPCsItemCount = new Integer(runJPQLQuery(jpql2, functionalUnitId, pcId).get(0).toString());
        return (manuallyAddedItemCount != null && manuallyAddedItemCount.intValue() > 0) || (otherPCsItemCount != null && otherPCsItemCount.intValue() > 0);
    }

	@Override
	public String calculateApprovalState(CollateralAsset asset) {
		// Collaterals are read from the stored asset, while the fallback below uses the passed
		// asset's own state.
		Set<Collateral> collaterals = find(CollateralAsset.class, asset.getId()).getCollaterals();
		Map<String, Long> stateCount = Maps.newHashMap();
		stateCount.put("new", 0L);
		stateCount.put("proposed", 0L);
		stateCount.put("approved", 0L);
		stateCount.put("legal", 0L);
		stateCount.put("legalTerminated", 0L);
		for (Collateral collateral : collaterals) {
			if (collateral.getApprovalState() != null) {
				// Every non-null approval state must be one of the five keys filled in above. Any
				// other value has no entry, and unboxing the null count throws
				// NullPointerException. Collaterals with a null state still count in size, so they
				// keep the first two rules from matching.
				stateCount.put(collateral.getApprovalState(), stateCount.get(collateral.getApprovalState()) + 1);
			}
		}
		// With no collaterals the asset's current state is returned unchanged.
		String approvalState = asset.getApprovalState(); // default, if no Collaterals ...
		if (!collaterals.isEmpty()) {
			// Priority: all legalTerminated gives legalTerminated; only new and legalTerminated
			// gives new; otherwise the highest of legal, approved and proposed wins, and "new"
			// stays when none is present. Example: legalTerminated, new and proposed give 3 ≠ 1
			// and 3 ≠ 2, with no legal or approved, so the result is "proposed".
			approvalState = "new";
			if (collaterals.size() == stateCount.get("legalTerminated").intValue()) {
				approvalState = "legalTerminated";
			} else if (collaterals.size() == stateCount.get("new").intValue() + stateCount.get("legalTerminated").intValue()) {
				approvalState = "new";
			} else if (stateCount.get("legal") > 0) {
				approvalState = "legal";
			} else if (stateCount.get("approved") > 0) {
				approvalState = "approved";
			} else if (stateCount.get("proposed") > 0) {
				approvalState = "proposed";
			}
		}
		return approvalState;
	}


    public boolean hasValidValuationWithoutHType(CollateralAsset asset) {
        // An unsaved asset (null id), or one no longer stored, has no valid valuation. The state
        // match is exact and case-sensitive, and the type check excludes only exactly "H".
        if (asset.getId() != null) {
            asset = find(CollateralAsset.class, asset.getId());
            if (asset == null) {
                return false;
            }
            for (Evaluation evaluation : asset.getValuations()) {
                if (!"H".equals(evaluation.getEvaluationType()) &&
                        ("Valid".equals(evaluation.getState()) || "Active".equals(evaluation.getState())))
                    return true;
            }
            return false;
        }
        return false;
    }


	/**
	 * Returns list of {@link AccountBlockage} entities related to {@link DepositAsset}
	 *
	 * @param depositAssetId id of {@link DepositAsset}
	 * @return list of {@link AccountBlockage}
	 */
	@Override
	public List<AccountBlockage> getDepositAssetAccountBlockages(Long depositAssetId) {
		String jpql = "select accountBlockage from DepositAsset asset " + "inner join asset.accountBlockages accountBlockage "
				+ "where asset.id = ?";
		List<AccountBlockage> accountBlockages = runJPQLQuery(jpql, AccountBlockage.class, depositAssetId);
		return accountBlockages;
	}


    /**
     * Returns a boolean if the result of the query is CollateralSubtypeSettings has AssetItemType
     *
     * @param movableAssetId - id
     * @return true if the AssetItemType is no_item
     */
    public boolean isNoItemsKind (Long movableAssetId) {
        String jpql = "select setting from MovableAsset asset " +
				"inner join asset.collateralTypeSettings setting " +
				"where asset.id = ? ";

        final CollateralSubtypeSettings setting = runJPQLQueryWithSingleResult(jpql, CollateralSubtypeSettings.class, movableAssetId);
        String assetItemType = setting.getAssetItemType();
        // Matching "no_item" ignores case, and a null item type counts as not no-item.
        if ((assetItemType!=null) && (assetItemType.equalsIgnoreCase("no_item"))) {
            return true;
        }
        return false;
    }


    /**
     * Returns actual valuation as a REL subtype
     *
     * @param assetId id of the Asset
     * @return RealEstateEvaluation
     */
    public RealEstateEvaluation getFUActualValuation(Long assetId) {
        String jpql = "select valuation from CollateralAsset asset "
                + "inner join asset.actualValuation valuation where asset.id = ?";
        final Evaluation actualValuation = runJPQLQueryWithSingleResult(jpql, Evaluation.class, assetId);

        RealEstateEvaluation realEstateEvaluation = find(RealEstateEvaluation.class, actualValuation.getId());
        return realEstateEvaluation;
    }


    /**
     * Returns previous valuation as a REL subtype
     *
     * @param assetId id of the Asset
     * @return RealEstateEvaluation
     */
    @Override
    public RealEstateEvaluation getFUPreviousValuation(Long assetId) {
        // Substring matches drop every type containing H or W1. Results come newest finished
        // first, so index 1 is the second newest. With fewer than two matches there is no previous
        // valuation and null is returned.
        String jpql = "select valuation from CollateralAsset asset "
                + "inner join asset.valuations valuation where asset.id = ? and valuation.evaluationType not like '%H%' and valuation.evaluationType not like '%W1%' order by valuation.evaluationFinishedDate desc";
        final List<Evaluation> evaluations = runJPQLQuery(jpql, Evaluation.class, assetId);

        if (evaluations != null && evaluations.size() >= 2) {
            Evaluation previousValuation = evaluations.get(1);
            RealEstateEvaluation realEstateEvaluation = find(RealEstateEvaluation.class, previousValuation.getId());
            return realEstateEvaluation;
        } else {
            return null;
        }
    }


    public List<RealizationRevenue> getRealizations(CollateralAsset asset) {
        return runJPQLQuery("SELECT rr FROM RealizationRevenue rr WHERE rr.asset=?", RealizationRevenue.class, asset);
    }

    public List<DCRealizationRevenue> getDCRealizations(DCCollateralAsset asset) {
        return runJPQLQuery("SELECT rr FROM DCRealizationRevenue rr WHERE rr.asset=?", DCRealizationRevenue.class, asset);
    }

    @Override
    public PrnRealEstatePledgeContainer refreshPrnRealEstatePledgeContainer(PrnRealEstatePledgeContainer container) {
        // Filtering on c.id makes the left join to containers act as an inner join, so only
        // pledgers of this container are loaded, with item, certificate and partners fetched.
        List<RealEstatePledger> prnRealEstatePledgerLinks = runJPQLQuery(
                "SELECT l FROM RealEstatePledger l " +
                        "LEFT JOIN FETCH l.realEstateAssetItem reai " +
                        "LEFT JOIN FETCH reai.propertyCertificate pc " +
                        "LEFT JOIN l.containers c " +
                        "LEFT JOIN FETCH l.partner partner " +
                        "LEFT JOIN FETCH l.sjmPartner sjmPartner " +
                        "WHERE c.id=?", RealEstatePledger.class, container.getId());
        if (prnRealEstatePledgerLinks != null) {
            // The container's links are replaced by a new set of the loaded pledgers, and a null
            // result leaves the old links in place. The same container object is returned.
            container.setPrnRealEstatePledgerLinks(new HashSet<RealEstatePledger>(prnRealEstatePledgerLinks));
        }
        return container;
    }

    public Set<FunctionalUnit> findFunctionalUnitsByPC(String propertyCertificateNumber, String cadastreArea) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("propertyCertificateNumber", propertyCertificateNumber);
        params.put("cadastreArea", cadastreArea);
        List<FunctionalUnit> ret1 = runJPQLQuery("SELECT functionalUnit " +
                "FROM FunctionalUnit functionalUnit LEFT JOIN FETCH functionalUnit.actualValuation " +
                "actualValuation LEFT JOIN FETCH functionalUnit.collateralTypeSettings collateralTypeSettings " +
                "LEFT JOIN FETCH functionalUnit.propertyCertificates propertyCertificate " +
                "WHERE propertyCertificate.ownershipCertificateNumber=:propertyCertificateNumber AND " +
                "propertyCertificate.cadastreTerritory=:cadastreArea AND " +
                "functionalUnit.assetId<>'TEMP_FU'", FunctionalUnit.class, params);
        List<FunctionalUnit> ret2 = runJPQLQuery("SELECT functionalUnit " +
                "FROM FunctionalUnit functionalUnit LEFT JOIN FETCH functionalUnit.actualValuation " +
                "actualValuation LEFT JOIN FETCH functionalUnit.collateralTypeSettings collateralTypeSettings " +
                "LEFT JOIN FETCH functionalUnit.migratedPropertyCertificates propertyCertificate " +
                "WHERE propertyCertificate.ownershipCertificateNumber=:propertyCertificateNumber AND " +
                "propertyCertificate.cadastreTerritory=:cadastreArea AND " +
                "functionalUnit.assetId<>'TEMP_FU'", FunctionalUnit.class, params);

        // A unit can be found through both current and migrated certificates, and the set
        // collapses such duplicates according to the entity's equals. Units with assetId TEMP_FU
        // are excluded from both queries.
        Set<FunctionalUnit> ret = new HashSet<FunctionalUnit>(ret1.size() + ret2.size());
        ret.addAll(ret1);
        ret.addAll(ret2);

        return ret;
    }

    @Override
    public List<RealEstateBuildingNumber> fetchBuildingNumbers(Building building) {
        String jpql = "select buildingNumber from RealEstateBuildingNumber buildingNumber " +
                " where buildingNumber.realEstate = ? ";

        return runJPQLQuery(jpql, RealEstateBuildingNumber.class, building);
    }

    public Set<RealEstateRelationship> fetchRealEstateRelationshipFroms(Long reId) {
        // A null id gives null, not an empty set, so callers iterating the result must check for
        // it.
        if(reId == null) {
            return null;
        }

        // Fetching realEstateTo together with the relations lets callers read each target without
        // a further load.
        RealEstate re = runJPQLQueryWithSingleResult("select re " +
                "from " + RealEstate.class.getSimpleName() + " re left join fetch re.realEstateRelFrom relations left join fetch relations.realEstateTo " +
                "where re.id = ? ", reId);

        return re.getRealEstateRelFrom();
    }

    @Override
    public Set<Lot> getRelatedLots(RealEstate re) {
        // A null or unsaved real estate gives null rather than an empty set.
        if(re == null || re.getId() == null) {
            return null;
        }

        Set<Lot> result = new HashSet<Lot>();
        Set<RealEstateRelationship> relationships = fetchRealEstateRelationshipFroms(re.getId());

        for(RealEstateRelationship relationship : relationships) {
            // Only relationships whose target is a Lot are kept, and instanceof also rejects null
            // targets.
            if(relationship != null && relationship.getRealEstateTo() != null && relationship.getRealEstateTo() instanceof Lot) {
                result.add((Lot) relationship.getRealEstateTo());
            }
        }

        return result;
    }

    /**
     * Reduced Base Value = Base Value * (100% - reduction percentage)
     * @param asset
     * @return reduction result
     */
    @Override
    public BigDecimal calculateReducedBaseValue(CollateralAsset asset) {
        if (asset.getActualResult() == null ||
                asset.getActualResult().getBaseValue() == null ||
                asset.getReductionPercentage() == null) {
            return null;
        } else {
            // The reduction is used as a fraction, not a percent: a base of 1,000,000 with
            // reduction 0.25 gives 1,000,000 × 0.75 = 750,000. Any missing input gives null.
            return asset.getActualResult().getBaseValue().
                    multiply(BigDecimal.ONE.subtract(asset.getReductionPercentage()));
        }
    }

}
