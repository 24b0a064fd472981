/*
 * Stateless EJB that reads and updates Insurance data: it loads an insurance's assets,
 * collaterals, documents, monitoring items and related parties with JPQL and fetch joins, resolves
 * the insurance company partner from a code element, recalculates adequacy and the covered risk
 * sum, computes the next monitoring date, and releases insurances. Several loads switch the shared
 * entity manager's flush mode to COMMIT while they run so the query does not first flush pending
 * changes, then set it back. Partner resolution tries the local database through PartnerManager
 * and only then loads client data. refreshInsurance runs the monitoring refresh before the risk
 * sum, and the sum may itself load missing assets through fetchCollateralAssets.
 */
package cz.talberia.colmanejb.insurance;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.CollateralAssetHistoryItem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.history.InsuranceHistoryManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.TransitionExecutionHelper;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;

/**
 * Implementation based on {@link InsuranceManager}
 */
@Stateless
public class InsuranceManagerBean extends AbstractManager implements InsuranceManager {

    /**
     * Reference to the Partner manager
     */
    @EJB
    private PartnerManager partnerManager;
    /**
     * Used to compute the description of an InsuranceCompany once its partner fields are set.
     */
    @EJB
    private DescriptionManager descriptionManager;
    /**
     * Supplies the working-day shift applied to a tentative next monitoring date.
     */
    @EJB
    private CSBatchManager batchManager;

    @Override
    public List<CollateralAsset> getInsuranceAssets(final Long insuranceId) {
        // A null id returns an empty mutable list without running a query.
        if (insuranceId == null) {
            return Lists.newArrayList();
        }
        String jpql = "select asset from Insurance insurance inner join insurance.assets asset where insurance.id = ? ";
        return runJPQLQuery(jpql, CollateralAsset.class, insuranceId);
    }

	@Override
	public List<Insurance> getInsurancesByAsset(CollateralAsset asset) {
		// The asset must be non-null because its id is read directly; distinct keeps each
		// insurance once even if the join returns it more than once.
		String jpql = "select distinct i from Insurance i inner join i.assets a where a.id = ?";
		return runJPQLQuery(jpql, Insurance.class, asset.getId());
	}

    /**
     * REQUIRES_NEW runs the lookup, including any client data load for a new partner, in its own
     * transaction, so it commits or rolls back apart from the caller's transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Partner getPartnerInNewTransaction(CodeElement insuranceCompanyCodeElement, MethodExecutionContext context) {
        return getPartner(insuranceCompanyCodeElement, context);
    }

    /**
     * Get {@link Partner} for insurance company by code element
     *
     * @param insuranceCompanyCodeElement -
     * @param context                     -
     * @return {@link Partner}
     */
    private Partner getPartner(CodeElement insuranceCompanyCodeElement, MethodExecutionContext context) {
        // The cluid is the text after the "CLUID:" marker in the code element's description, for
        // example a description "Company X CLUID:123" gives "123".
        String cluid = insuranceCompanyCodeElement.getDescription().substring(insuranceCompanyCodeElement.getDescription().indexOf("CLUID:") + 6);
        //query in database first
        Partner partner = partnerManager.getPartner(cluid);
        // When no stored partner has this cluid, a new Organization is built with its descriptor
        // id and cluid, and the partner returned by loadClientData replaces it.
        if (partner == null ) {
			if (cluid == null){
				throw new ValidationException("cscollateral/noInsuranceCompanyFound", false);
			}
            partner = new Organization();
            partner.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(Organization.class));
            ((Organization) partner).setCluid(cluid);
            partner = partnerManager.loadClientData(partner, context);
        }

        return partner;
    }

    @Override
    public InsuranceCompany getInsuranceCompanyByInsuranceCompanyCodeElement(Insurance insurance, CodeElement insuranceCompanyCodeElement, MethodExecutionContext context) {
        // Resolved first, so a ValidationException from getPartner stops the method before any
        // company object is built.
        Partner partner = getPartner(insuranceCompanyCodeElement, context);

        InsuranceCompany insuranceCompany = new InsuranceCompany();
        insuranceCompany.setState("CREATED");
        insuranceCompany.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(InsuranceCompany.class));

        // An existing company row for a saved insurance is reused and the fresh CREATED instance
        // is dropped; the fields set below overwrite whichever object is kept.
        InsuranceCompany insuranceCompanyDB = getInsuranceCompany(insurance);

        if (insuranceCompanyDB != null) {
            insuranceCompany = insuranceCompanyDB;
        }

        insuranceCompany.setInsuranceCompany(insuranceCompanyCodeElement.getReferenceName());

        insuranceCompany.setPartner(partner);
        insuranceCompany.setPartnerRoleType("INSCO");
        insuranceCompany.setPartnerDescription(partner.getDescription());
        // Calculate Partner description - String
        descriptionManager.calculateDescription(insuranceCompany);
        return insuranceCompany;
    }

    @Override
    public Insurance findInsuranceEagerly(Long insuranceId) {
        // With COMMIT mode the query does not flush pending changes first; afterwards the mode is
        // set to AUTO, whatever it was before.
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        // distinct is needed because the fetch joins on collections repeat the insurance row once
        // per joined element.
        Insurance insurance = runJPQLQueryWithSingleResult(
                "select distinct ins from Insurance ins "
                        + "left join fetch ins.documents "
                        + "left join fetch ins.insuranceIncome "
                        + "left join fetch ins.policyHolder policyHolder "
                        + "left join fetch policyHolder.partner policyHolderPartner where ins.id = ?", Insurance.class, insuranceId);
        getEntityManager().setFlushMode(FlushModeType.AUTO);
        return insurance;
    }

    @Override
    public List<Document> getDocumentsForInsurance(Insurance insurance) {
        // The fetch joins load each document's DMS owner, printing template, insurance and main
        // collateral in the same query.
        String jpql2 = "SELECT document FROM Document document " +
                "LEFT JOIN FETCH document.ownerInDms " +
                "LEFT JOIN FETCH document.printingTemplateDefinition " +
                "LEFT JOIN FETCH document.insurance insurance " +
                "LEFT JOIN FETCH document.mainCollateral coll " +
                "WHERE document.insurance = ?";
        return runJPQLQuery(jpql2, Document.class, insurance);
    }

    @Override
    public List<Collateral> getCollateralsForInsurance(Insurance insurance, final boolean withModeledStateFilter) {
        // When the flag is true, collaterals in state "modeled" are left out; otherwise all
        // collaterals on the insurance's assets are returned.
        if (withModeledStateFilter) {
            return runJPQLQuery("SELECT DISTINCT collateral FROM Insurance insurance " +
                    "JOIN insurance.assets asset " +
                    "JOIN asset.collaterals collateral " +
                    "LEFT JOIN FETCH collateral.documents document " +
                    "WHERE insurance = ? AND collateral.state<>?", Collateral.class, insurance, "modeled");
        } else {
            return runJPQLQuery("SELECT DISTINCT collateral FROM Insurance insurance " +
                    "JOIN insurance.assets asset " +
                    "JOIN asset.collaterals collateral " +
                    "LEFT JOIN FETCH collateral.documents document " +
                    "WHERE insurance = ?", Collateral.class, insurance);
        }

    }


    /**
     * Returns null for an unsaved insurance (no id) or when no company row exists; if several rows
     * exist, the first one the query returns is used.
     */
    public InsuranceCompany getInsuranceCompany(Insurance insurance) {
        InsuranceCompany insuranceCompany = null;
        if (insurance.getId() != null) {
            String jpql = "select i from InsuranceCompany i where i.insurance = ?";
            List<InsuranceCompany> insuranceCompanies = runJPQLQuery(jpql, InsuranceCompany.class, insurance);
            if (!CollectionUtils.isEmpty(insuranceCompanies)) {
                insuranceCompany = insuranceCompanies.get(0);
            }
        }
        return insuranceCompany;
    }

    /**
     * Returns null when the insurance has no company or the company has no partner.
     */
    public String getInsuranceCompanyCluid(Insurance insurance) {
        Partner company = getInsuranceCompanyPartner(insurance);
        if (company == null) {
            return null;
        }
        return company.getCluid();
    }

    /**
     * Returns Insurance company {@link Partner} or null if null
     *
     * @param insurance -
     * @return Partner
     */
    public Partner getInsuranceCompanyPartner(Insurance insurance) {
        Partner result = null;
        InsuranceCompany company = fetchInsuranceCompany(insurance);
        if (company != null) {
            result = company.getPartner();
        }
        return result;
    }

    /**
     * Gets insurance company with partner fetched from the DB
     *
     * @param insurance
     * @return Returns insurance company with partner fetched from the DB
     */
    private InsuranceCompany fetchInsuranceCompany(Insurance insurance) {
        // Hibernate.isInitialized also returns true for null, so a missing company counts as
        // loaded, and companyPartnerOk is true when there is no company.
        boolean companyOk = Hibernate.isInitialized(insurance.getInsuranceCompany());
        boolean companyPartnerOk = insurance.getInsuranceCompany() == null
                || Hibernate.isInitialized(insurance.getInsuranceCompany().getPartner());
        // An unsaved insurance, or one whose company and partner are already loaded, is answered
        // from the entity itself without a query.
        if (insurance.getId() == null || (companyOk && companyPartnerOk)) {
            return insurance.getInsuranceCompany();
        } else {
            final Expression filter = new OperationExpression(
                    new FieldExpression("id"),
                    new ParameterExpression("entityId"),
                    Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("entityId", insurance.getId());
            // Joins are added only for the parts still lazy, for example a loaded company with a
            // proxied partner adds only "insuranceCompany.partner".
            List<Join> joins = Lists.newArrayList();
            if (!companyOk) {
                joins.add(new Join("insuranceCompany"));
            }
            if (!companyPartnerOk) {
                joins.add(new Join("insuranceCompany.partner"));
            }
            // COMMIT mode keeps findByExpression from flushing pending changes; AUTO is set again
            // right after the call.
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            List<Insurance> entities = getCrudManager().findByExpression(Insurance.class, filter, null, params, joins, null, null, false);
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.AUTO);
            if (CollectionUtils.isNotEmpty(entities)) {
                return entities.get(0).getInsuranceCompany();
            } else {
                // If no insurance is found by that id, the company reference held by the given
                // instance is returned.
                return insurance.getInsuranceCompany();
            }
        }
    }


    /**
     * @param asset to delete insurances for
     */
    @Override
    public void deleteInsurances(CollateralAsset asset, MethodExecutionContext context) {
        // Removes the asset from each linked insurance, deletes any insurance left with no assets,
        // and finally clears the asset's side so both sides of the link stay in step.
        if (CollectionUtils.isNotEmpty(asset.getInsurances())) {
            for (Insurance insurance : asset.getInsurances()) {
                insurance.getAssets().remove(asset);
                if (CollectionUtils.isEmpty(insurance.getAssets())) {
                    delete(insurance, context);
                }
            }
            asset.getInsurances().clear();
        }
    }

    /**
     * Fetch-joins the co-owners in a single query by id; the result is used directly, so the id
     * must exist.
     */
    public Set<CoOwner> fetchCoOwners(Long insuranceId) {
        Insurance insurance = runJPQLQueryWithSingleResult("select insurance from " + Insurance.class.getSimpleName()
                + " insurance left join fetch insurance.coOwners where insurance.id = ? ", insuranceId);
        return insurance.getCoOwners();
    }

    /**
     * Fetches all collaterals for given insurance
     *
     * @param insurance - insurance to fetch assets for
     */
    @Override
    public Set<CollateralAsset> fetchCollateralAssets(Insurance insurance) {
        // A null insurance gives a new empty set; an unsaved one returns its own asset set as is,
        // without loading collaterals.
        if (insurance == null) {
            return new HashSet<>();
        } else if (insurance.getId() == null) {
            return insurance.getAssets();
        }

        // The previous flush mode is saved and restored at the end, unlike the methods above that
        // always set AUTO.
        FlushModeType flushModeType = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);

        Set<CollateralAsset> collateralAssets = insurance.getAssets();

        // The insurance is reloaded with its assets fetch-joined only when its asset collection is
        // still lazy.
        if (!Hibernate.isInitialized(insurance.getAssets())) {
            final Insurance entity = runJPQLQueryWithSingleResult("select insurance from " + Insurance.class.getSimpleName()
                    + " insurance left join fetch insurance.assets where insurance = ?", Insurance.class, insurance);
            collateralAssets = entity.getAssets();
        }

        // Each asset with unloaded collaterals gets them from its own query, and they are set on
        // the asset instance held in this set.
        for (CollateralAsset collateralAsset : collateralAssets) {
            if (Hibernate.isInitialized(collateralAsset.getCollaterals())) {
                continue;
            }
            final CollateralAsset entity = runJPQLQueryWithSingleResult("select asset from " + CollateralAsset.class.getSimpleName()
                    + " asset left join fetch asset.collaterals where asset = ?", CollateralAsset.class, collateralAsset);
            collateralAsset.setCollaterals(entity.getCollaterals());
        }
        getEntityManager().setFlushMode(flushModeType);

        // The caller receives a new HashSet holding the same asset instances.
        return new HashSet<>(collateralAssets);
    }

    /**
     * @param insurance of that we search monitoring
     * @return actual monitoring connected to insurance
     */
    public InsuranceMonitoring getActualInsuranceMonitoring(Insurance insurance) {
        // Null gives null; an unsaved insurance returns its in-memory monitoring; a saved one is
        // re-read by id with the actual monitoring fetch-joined.
        if (insurance == null) {
            return null;
        }
        if (insurance.getId() == null) {
            return insurance.getActualMonitoring();
        } else {
            Insurance fetchedInsurance = runJPQLQueryWithSingleResult("select insurance from " + Insurance.class.getSimpleName()
                    + " insurance left join fetch insurance.actualMonitoring where insurance.id = ? ", insurance.getId());
            return fetchedInsurance.getActualMonitoring();
        }
    }

    /**
     * @param insurance for which we get insurance monitoring items
     * @return insurance monitoring items
     */
    @Override
    public Set<InsuranceMonitoring> getInsuranceMonitorings(Insurance insurance) {
        // Same pattern as the actual monitoring lookup, but for the collection of monitoring
        // items.
        if (insurance == null) {
            return null;
        }
        if (insurance.getId() == null) {
            return insurance.getInsuranceMonitorings();
        } else {
            Insurance fetchedInsurance = runJPQLQueryWithSingleResult("select insurance from " + Insurance.class.getSimpleName()
                    + " insurance left join fetch insurance.insuranceMonitorings where insurance.id = ? ", insurance.getId());
            return fetchedInsurance.getInsuranceMonitorings();
        }
    }

    /**
     * Creates empty insurance monitoring item. Sets maker info from user who is logged in.
     *
     * @param isPassive {@code true} if is passive
     * @return empty insurance monitoring item
     */
    @Override
    public InsuranceMonitoring createInsuranceMonitoring(boolean isPassive) {
        // EntityUtil.setBaseFields fills the base fields; a passive item also starts as adequate
        // and dated now, while an active one leaves both unset.
        InsuranceMonitoring result = new InsuranceMonitoring();
        EntityUtil.setBaseFields(result);

        if (isPassive) {
            result.setAdequacy(true);
            result.setMonitoringDate(new Date());
        }

        return result;
    }

    /**
     * Refreshes insurance based on actual monitoring and active loans for collateral assets
     *
     * @param insurance         insurance
     * @param refreshMonitoring if monitoring should be refreshed too
     */
    @Override
    public void refreshInsurance(final Insurance insurance, boolean refreshMonitoring) {
        // An insurance without a monitoring type is left untouched, so neither adequacy nor the
        // risk sum is recalculated.
        if (insurance == null || insurance.getMonitoringType() == null) {
            return;
        }
        if (refreshMonitoring) {
        	refreshMonitoring(insurance);
        }
        // The covered risk sum is recalculated on every call that gets past the checks above,
        // whatever refreshMonitoring says.
        insurance.setSumCoveredRiskValueBCCY(calculateSumRiskValueBCCY(insurance));

    }
    
    private void refreshMonitoring(Insurance insurance) {
        if (insurance == null || insurance.getMonitoringType() == null) {
            return;
        }
        
        // Type "A" is adequate only if the actual monitoring exists and its next monitoring date
        // is not before now, for example a next date of yesterday gives false; type "P" is always
        // adequate; any other type leaves adequacy unchanged.
        switch (insurance.getMonitoringType()) {
        case "A":
            final Date today = new Date();                        
            // An uninitialized proxy is replaced by the monitoring loaded through
            // getActualInsuranceMonitoring before its dates are read.
            if (!Hibernate.isInitialized(insurance.getActualMonitoring())) {
                insurance.setActualMonitoring(getActualInsuranceMonitoring(insurance));
            }
            if (insurance.getActualMonitoring() == null
                    || insurance.getActualMonitoring().getNextMonitoringDate() == null
                    || insurance.getActualMonitoring().getNextMonitoringDate().compareTo(today) < 0) {
                insurance.setAdequacy(false);
            } else {
                insurance.setAdequacy(insurance.getActualMonitoring().getAdequacy());
            }
            break;
        case "P":
            insurance.setAdequacy(true);
            break;
        }
    }
    
    

    /**
     * Calculate sum of covered risk value in BCCY for loans based on valid insurance assets
     *
     * @param insurance of that we search sum of covered risk value in BCCY for loans
     * @return sum of covered risk value in BCCY for loans based on valid insurance assets
     */
    @SuppressWarnings("unchecked")
    private BigDecimal calculateSumRiskValueBCCY(Insurance insurance) {
        // An unsaved insurance has no stored links to loans, so its sum is zero.
        if (insurance == null || insurance.getId() == null) {
            return BigDecimal.ZERO;
        }
        if (!Hibernate.isInitialized(insurance.getAssets())) {
            insurance.setAssets(fetchCollateralAssets(insurance));
        }
        // With no assets the method returns zero before building the queries, which also avoids an
        // empty IN list.
        if (insurance.getAssets().size() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = BigDecimal.ZERO;

        // Sums riskValueBCCY over distinct active loans linked through loanCollateralLinks to
        // non-terminated collaterals on these assets; the id-in subquery counts each loan once
        // even if several collaterals link it.
        String jpql1 = "select SUM(l.riskValueBCCY) from " + BasicLoan.class.getSimpleName() + " l where id in "
                + "( select distinct loan.id from " + BasicLoan.class.getSimpleName() + " loan "
                + "left join loan.loanCollateralLinks link "
                + "left join link.collateral collateral "
                + "left join collateral.collateralAsset asset "
                + "where loan.state in :activatedLoanState and collateral.state not in :terminatedCollState and asset.id in (:assetIds) )";
        TypedQuery<BigDecimal> query1 = getEntityManager().createQuery(jpql1, BigDecimal.class);
        query1.setParameter("activatedLoanState", "active");
        query1.setParameter("terminatedCollState", Collateral.States.TERMINATED.getText());
        query1.setParameter("assetIds", insurance.getAssets().stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet()));
        List<BigDecimal> results1 = query1.getResultList();
        // SUM over no rows yields null, in which case the result stays zero.
        if (!results1.isEmpty() && results1.get(0) != null) {
            result = results1.get(0);
        }

        // The same sum over loans reached through relationChangeItems is added to the first, for
        // example 1000 from the first query and 250 from this one give 1250.
        String jpql2 = "select SUM(l.riskValueBCCY) from " + BasicLoan.class.getSimpleName() + " l where id in "
                + "( select distinct loan.id from " + BasicLoan.class.getSimpleName() + " loan "
                + "left join loan.relationChangeItems link "
                + "left join link.collateral collateral "
                + "left join collateral.collateralAsset asset "
                + "where loan.state in :activatedLoanState and collateral.state not in :terminatedCollState and asset.id in (:assetIds) )";
        TypedQuery<BigDecimal> query2 = getEntityManager().createQuery(jpql2, BigDecimal.class);
        query2.setParameter("activatedLoanState", "active");
        query2.setParameter("terminatedCollState", Collateral.States.TERMINATED.getText());
        query2.setParameter("assetIds", insurance.getAssets().stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet()));
        List<BigDecimal> results2 = query2.getResultList();
        if (!results2.isEmpty() && results2.get(0) != null) {
            result = result.add(results2.get(0));
        }
        return result;
    }

    /**
     * calculate nextMonitoringDate based on startDate and monitoringPeriodCodeElement
     *
     * @param startDate                   -
     * @param monitoringPeriodCodeElement -
     * @return result date
     */
    public Date calculateNextMonitoringDate(Date startDate, String monitoringPeriodCodeElement, CodeBase periodicityCodeBase) {
        // Returns null when there is no code base, the period code is empty, or the code is "NA".
        if (periodicityCodeBase == null || StringUtils.isEmpty(monitoringPeriodCodeElement) || "NA".equals(monitoringPeriodCodeElement)) {
            return null;
        }

        int monitoringPeriodDays = extractMonitoringPeriodCode(monitoringPeriodCodeElement, periodicityCodeBase.getCodeElements());
        // The tentative date is calculated relative to the current time, which is passed in as
        // today.
        Date tentativeMonitoringDate = getTentativeNextMonitoringDate(startDate, monitoringPeriodDays, new Date());

        if (tentativeMonitoringDate == null) {
            return null;
        }
        Date nextMonitoringDate = null;
        // Period code "D" moves a holiday forward to the next working day; any other code moves it
        // back to the previous working day.
        if (monitoringPeriodCodeElement.equalsIgnoreCase("D")) {
            nextMonitoringDate = batchManager.getNextWorkingDayIfHoliday(tentativeMonitoringDate, startDate);
        } else {
            nextMonitoringDate = batchManager.getPreviousWorkingDayIfHoliday(tentativeMonitoringDate, startDate);
        }
        return nextMonitoringDate;
    }

    /**
     * Extract monitoring period code element form description of given code element
     *
     * @param monitoringPeriodCode -
     * @param codeElements         -
     * @return extracted days
     */
    private int extractMonitoringPeriodCode(String monitoringPeriodCode, Set<CodeElement> codeElements) {
        // Finds the code element whose reference name matches ignoring case and reads the number
        // after "NoDays:" up to the next ";" or the end, for example "NoDays: 30;X" gives 30; with
        // no match the result is 0, which makes the caller return null.
        int noDays = 0;
        for (CodeElement codeElement : codeElements) {
            if (!codeElement.getReferenceName().equalsIgnoreCase(monitoringPeriodCode)) {
                continue;
            }

            String periodDesc = codeElement.getDescription();
            String noDaysTag = "NoDays:";
            // The search for ";" starts at the tag, so a semicolon earlier in the description is
            // ignored; text that is not a number makes parseInt throw NumberFormatException.
            int tagEndPos = periodDesc.indexOf(";", periodDesc.indexOf(noDaysTag));
            String daysAsString = periodDesc.substring(periodDesc.indexOf(noDaysTag) + noDaysTag.length(),
                    tagEndPos != -1 ? tagEndPos : periodDesc.length());
            if (StringUtils.isNotEmpty(daysAsString)) {
                daysAsString = daysAsString.trim();
            }
            noDays = Integer.parseInt(daysAsString);
            break;
        }
        return noDays;

    }

    /**
     * Gets tentative next monitoring date which can be modified to working days.
     *
     * @param date                     base date (actual monitoring date or insurance net date)
     * @param monitoringPeriodDays     monitoring period without working days calculation
     * @param today                    date used as today
     * @return next tentative monitoring date
     */
    private Date getTentativeNextMonitoringDate(Date date, int monitoringPeriodDays, Date today) {
        // A period shorter than one day gives no date.
        if (monitoringPeriodDays < 1) {
            return null;
        }

        Calendar monitoringDateCal = Calendar.getInstance();
        monitoringDateCal.setTime(date);

        // The period is added once and then repeatedly until the date is strictly after today, for
        // example a start 10 days ago with a 7-day period gives 3 days ago, then 4 days ahead.
        monitoringDateCal.add(Calendar.DAY_OF_MONTH, monitoringPeriodDays);

        while (!monitoringDateCal.getTime().after(today)) {
            monitoringDateCal.add(Calendar.DAY_OF_MONTH, monitoringPeriodDays);
        }

        return monitoringDateCal.getTime();
    }

    /**
     * Collects insurances in the given states where the partner is policy holder, insurer,
     * co-insurer, beneficiary or co-owner.
     */
    @Override
    /**
     * Get insurances for partner
     */
    public Set<Insurance> getInsurances(Partner partner, Set<String> states) {
        // A null or unsaved partner gives an empty set; null states become an empty set.
        Set<Insurance> result = new HashSet<>();
        if ((partner == null) || (partner.getId() == null)) {
            return result;
        }
        if (states == null) {
            states = new HashSet<>();
        }
        // The three separate queries cover different role joins, and their results are merged into
        // one HashSet, so an insurance matched by several roles is kept once according to its
        // equality.
        String jpql = "select insurance"
                + " from " + Insurance.class.getSimpleName() + " insurance"
                + " left join insurance.policyHolder ph"
                + " left join insurance.insuranceCompany ic"
                + " left join insurance.coInsurer ci"
                + " where insurance.state in :states and (ph.partner.id = :partnerId or ic.partner.id = :partnerId or ci.partner.id = :partnerId)";
        TypedQuery<Insurance> query = getEntityManager().createQuery(jpql, Insurance.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());

        jpql = "select insurance"
                + " from " + Insurance.class.getSimpleName() + " insurance"
                + " left join insurance.insBenefeiciaries insBenefeiciary"
                + " where insurance.state in :states and insBenefeiciary.partner.id = :partnerId";
        query = getEntityManager().createQuery(jpql, Insurance.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());

        jpql = "select insurance"
                + " from " + Insurance.class.getSimpleName() + " insurance"
                + " left join insurance.coOwners coOwner"
                + " where insurance.state in :states and coOwner.partner.id = :partnerId";
        query = getEntityManager().createQuery(jpql, Insurance.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());

        return result;
    }

    /**
     * Re-reads the asset by id and touches its insurances, their partners' cluids and monitoring
     * items so these lazy parts are loaded while the persistence context is open.
     */
    public Set<Insurance> getInsurances(CollateralAsset asset) {
        if (asset == null) {
            return new HashSet<>();
        }
        asset = find(CollateralAsset.class, asset.getId());
        asset.getInsurances().size();
        for (Insurance insurance : asset.getInsurances()) {
            if (insurance.getInsuranceCompany() != null && insurance.getInsuranceCompany().getPartner() != null) {
                insurance.getInsuranceCompany().getPartner().getCluid();
            }
            if (insurance.getPolicyHolder() != null && insurance.getPolicyHolder().getPartner() != null) {
                insurance.getPolicyHolder().getPartner().getCluid();
            }
            if (insurance.getCoInsurer() != null && insurance.getCoInsurer().getPartner() != null) {
                insurance.getCoInsurer().getPartner().getCluid();
            }
            Hibernate.initialize(insurance.getInsuranceMonitorings());
        }
        return asset.getInsurances();
    }

    /**
     * Releases an insurace making it editable again
     */
    public void releaseInsurance(Insurance insurance, String description, MethodExecutionContext ctx) {
        // The state transition runs only for an active insurance, but the MODIFY history entry is
        // written in every case.
        if (Insurance.States.ACTIVE.getText().equals(insurance.getState())) {
            TransitionExecutionHelper.executeTransition(insurance, "CREATED-to-released", ctx.getUserId(), false);
        }
        // The history manager is looked up through EJBHelper at call time instead of being
        // injected.
        InsuranceHistoryManager insuranceHistoryManager = EJBHelper.getInstance().getEjb(InsuranceHistoryManager.class);
        insuranceHistoryManager.createInsuranceHistory(insurance, CollateralAssetHistoryItem.TransitionsForHistory.MODIFY, description, ctx);
    }

}
