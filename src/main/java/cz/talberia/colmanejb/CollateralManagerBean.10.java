package cz.talberia.colmanejb;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.CollateralBillOfExchange;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateContractsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSubordinateDetailsContainer;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingElementRelation;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.ColmanCgpServiceFault;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FinancialProductAgreement;
import cz.talberia.colman_scgp0001.services.colmancgpservice.v02_04.FullProductInstancePartyRelation;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanejb.esbintegration.converter.ColmanCgpServiceWrapper;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;
import javax.xml.ws.WebServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless service for collaterals: it loads related entities with fetch joins, finds related
 * collaterals through loans and partners, and keeps the electronic pledge erasure flag and the
 * ELNNV documents in line with agreement state.
 */
@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());


    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private CSBatchManager batchManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;

    @Override
    public Set<RealEstateAssetItem> fetchREAIs(final Collateral collateral) {
        if (collateral != null && collateral.getId() != null) {
            Set<RealEstateAssetItem> result = new HashSet<RealEstateAssetItem>();
            // The fetch joins load the asset and its items in one query, so the items can be read
            // after this call.
            Collateral c = (Collateral) runJPQLQueryWithSingleResult("select collateral from " + Collateral.class.getSimpleName() + " collateral "
                    + "left join fetch collateral.collateralAsset asset "
                    + "left join fetch asset.assetItems assetItems where collateral.id = ? ", new Object[]{collateral.getId()});
            if (c != null && c.getCollateralAsset() != null && c.getCollateralAsset().getAssetItems() != null) {
                for (CollateralAssetItem assetItem : c.getCollateralAsset().getAssetItems()) {
                    // The instanceof check already rejects null, so other item types and null
                    // entries are skipped.
                    if (assetItem != null && assetItem instanceof RealEstateAssetItem) {
                        result.add((RealEstateAssetItem) assetItem);
                    }
                }
                return result;
            }
            return result;
        }
        return null;
    }

    public BigDecimal getProductInstancePosition(final String collectionBankAccount) {
        FullProductInstancePartyRelation result = null;
        try {

            ColmanCgpServiceWrapper colmanCgpServiceWrapper = new ColmanCgpServiceWrapper();
            result = colmanCgpServiceWrapper.convertGetProductInstancePosition(collectionBankAccount);

        } catch (ColmanCgpServiceFault e) {
            logger.error("Error", e);

            // The service fault is logged here. Callers get a WebServiceException with no message
            // and no cause.
            throw new WebServiceException(null, (Throwable) null);
        }
        // A missing response, or a response without a product instance, is reported as "loan not
        // found".
        if (result == null || result.getProductInstance() == null) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                    "cscollateral/searchLoanInBackendNotFound", new Object[0]);
        }
        FinancialProductAgreement agreement = result.getProductInstance().getAgreement();
        FinancialProductAgreement masterAgreement = null;
        if (result.getProductInstance().getMaster() != null) {
            masterAgreement = result.getProductInstance().getMaster().getAgreement();
        }
        // The master agreement only decides whether the loan counts as found. The balance below is
        // read from the instance's own agreement.
        if (agreement == null && masterAgreement == null) {
            throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                    "cscollateral/searchLoanInBackendNotFound", new Object[0]);
        }
        if (agreement != null && agreement.getAccountPosition() != null) {
            return agreement.getAccountPosition().getAccountDisposableBalance();
        }
        // This is reached when only the master agreement exists, or when the agreement has no
        // account position.
        return null;
    }

    public PrnSubordinateDetailsContainer fetchPrnSubordinateContractsContainers(PrnSubordinateDetailsContainer prnSubordinateDetailsContainer) {
        // Swaps the container's collection for a fresh set loaded by id. Any unsaved changes to
        // that collection are dropped.
        List<PrnSubordinateContractsContainer> containers = runJPQLQuery(
                "select container.prnSubordinateContractsContainers from PrnSubordinateDetailsContainer container " + "where container.id = ? ",
                new Object[]{prnSubordinateDetailsContainer.getId()});
        prnSubordinateDetailsContainer.setPrnSubordinateContractsContainers(new HashSet<PrnSubordinateContractsContainer>(containers));
        return prnSubordinateDetailsContainer;
    }

    public Set<SyndicationPartner> fetchSyndicationPartners(final Collateral collateral) {
        if (collateral == null) {
            return null;
        } else if (collateral.getId() == null) {
            return collateral.getSyndicationPartners();
        } else {
            // A saved collateral is reloaded. Changes to the passed instance that are not yet
            // stored are not seen.
            Collateral c = (Collateral) runJPQLQueryWithSingleResult(
                    "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                            + "left join fetch collateral.syndicationPartners sp "
                            + "where collateral.id = ? ",
                    new Object[]{collateral.getId()});
            return c.getSyndicationPartners();
        }
    }

    public SyndicationPartner fetchSyndicationAgent(final Collateral collateral) {
        if (collateral == null) {
            return null;
        } else if (collateral.getId() == null) {
            // Same rule as for syndication partners: an unsaved collateral returns its in-memory
            // agent, and a saved one is reloaded.
            return collateral.getSyndicationAgent();
        } else {
            Collateral c = (Collateral) runJPQLQueryWithSingleResult("select collateral from " + Collateral.class.getSimpleName() + " collateral "
                    + "left join fetch collateral.syndicationAgent sa "
                    + "where collateral.id = ? ", new Object[]{collateral.getId()});
            return c.getSyndicationAgent();
        }
    }

    /**
     * Finds the other non-terminated collaterals that share a main debtor partner with this
     * collateral through active loans. Both loan collateral links and relation change items are
     * searched, in each direction.
     */
    public List<Collateral> getSynchronizationCollateralsForSyndication(Collateral collateral) {
        if (collateral == null) {
            return null;
        }
        Set<PartnerLoanRole> partnerRoles = new HashSet<PartnerLoanRole>();

        // Main debtors of active loans tied to this collateral through loan collateral links.
        List<PartnerLoanRole> linkResults = runJPQLQuery("SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN loan.loanCollateralLinks link1 "
                        + "WHERE loan.state = ? and link1.collateral=?",
                PartnerLoanRole.class, new Object[]{"active", collateral});
        if (CollectionUtils.isNotEmpty(linkResults)) {
            partnerRoles.addAll(linkResults);
        }

        // Main debtors of active loans tied to this collateral through relation change items.
        List<PartnerLoanRole> changeItemResults = runJPQLQuery("SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner "
                        + "LEFT JOIN loan.relationChangeItems link2 "
                        + "WHERE loan.state = ? and link2.collateral=?",
                PartnerLoanRole.class, new Object[]{"active", collateral});
        if (CollectionUtils.isNotEmpty(changeItemResults)) {
            partnerRoles.addAll(changeItemResults);
        }

        Set<Long> partnerIds = new HashSet<Long>();
        for (PartnerLoanRole p : partnerRoles) {
            if (p != null && p.getPartner() != null)
            {
                partnerIds.add(p.getPartner().getId());
            }
        }
        // With no partner ids there is nothing to match, and the IN list below would be empty.
        if (CollectionUtils.isEmpty(partnerIds)) {
            return new ArrayList<Collateral>();
        }

        // A set merges collaterals that both queries return.
        Set<Collateral> result = new HashSet<Collateral>();

        String jpql = "select distinct collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join fetch collateral.collateralAsset asset left join fetch asset.collateralTypeSettings "
                + "left join collateral.loanCollateralLinks links left join links.loan loan left join loan.mainDebtor debtor "
                + "left join debtor.partner partner where partner.id in :partnerIds and loan.state in :activatedLoanState "
                + "and collateral.state <> :terminatedCollateralState and collateral.id <> :currentCollateralId";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerIds", partnerIds);
        query.setParameter("activatedLoanState", "active");
        query.setParameter("terminatedCollateralState", Collateral.States.TERMINATED.getText());
        query.setParameter("currentCollateralId", collateral.getId());

        List<Collateral> result1 = query.getResultList();
        if (CollectionUtils.isNotEmpty(result1)) {
            result.addAll(result1);
        }

        // Same filters as the first query, but following relation change items to their loans.
        String jpql2 = "select distinct collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join fetch collateral.collateralAsset asset left join fetch asset.collateralTypeSettings "
                + "left join collateral.relationChangeItems links left join links.basicLoan loan left join loan.mainDebtor debtor "
                + "left join debtor.partner partner where partner.id in :partnerIds and loan.state in :activatedLoanState "
                + "and collateral.state <> :terminatedCollateralState and collateral.id <> :currentCollateralId";
        TypedQuery<Collateral> query2 = getEntityManager().createQuery(jpql2, Collateral.class);
        query2.setParameter("partnerIds", partnerIds);
        query2.setParameter("activatedLoanState", "active");
        query2.setParameter("terminatedCollateralState", Collateral.States.TERMINATED.getText());
        query2.setParameter("currentCollateralId", collateral.getId());

        List<Collateral> result2 = query2.getResultList();
        if (CollectionUtils.isNotEmpty(result2)) {
            result.addAll(result2);
        }
        return new ArrayList<Collateral>(result);
    }

    public boolean validateCountryOfJurisdiction(final Collateral collateral) {
        // A collateral with no country has nothing to conflict with and counts as valid.
        if (collateral == null || collateral.getCountryOfJurisdiction() == null) {
            return true;
        }
        CollateralAsset asset = collateral.getCollateralAsset();
        // For a saved collateral, the asset and all its collaterals are reloaded from the
        // database.
        if (collateral.getId() != null) {
            Collateral c = (Collateral) runJPQLQueryWithSingleResult("select distinct c from Collateral c "
                    + "left join fetch c.collateralAsset asset "
                    + "left join fetch asset.collaterals "
                    + "where c.id = ?", Collateral.class, new Object[]{collateral.getId()});
            asset = c.getCollateralAsset();
        }
        for (Collateral coll : asset.getCollaterals()) {
            // The collateral is never compared with itself. An unsaved one is compared with every
            // collateral of the asset.
            if (collateral.getId() == null || !collateral.getId().equals(coll.getId())) {
                // Other collaterals with no country are ignored. Any differing country makes the
                // result false.
                if (coll.getCountryOfJurisdiction() != null && !StringUtils.isEqual(collateral.getCountryOfJurisdiction(), coll.getCountryOfJurisdiction())) {
                    return false;
                }
            }
        }
        return true;
    }

    public void deleteOrphanCollateral(Collateral collateral, MethodExecutionContext executionContext) {
        if (collateral == null || collateral.getId() == null) {
            return;
        }
        // Returns if the collateral no longer exists in the database. The relations below are
        // still read from the passed instance.
        Collateral collateral1 = crudManager.find(Collateral.class, collateral.getId());
        if (collateral1 == null) {
            return;
        }
        if (CollectionUtils.isEmpty(collateral.getModelingCollateralRelations())) {
            return;
        }

        // Distinct modeling entities that this collateral is attached to.
        Set<ModelingEntity> modelingEntities = collateral.getModelingCollateralRelations().stream()
                .map(ModelingElementRelation::getModelingEntity)
                .collect(Collectors.toSet());

        // The node is deleted once, using whichever entity the set yields first.
        modelingManager.onDeleteNode((AttachableToModel) collateral, modelingEntities.iterator().next(), executionContext);
        // delete the asset nodes if the asset has no collateral in activated, preactivated or terminated state
        if (!collateralAssetManager.hasCollateralWithStates(collateral.getCollateralAsset(),
                new String[]{Collateral.States.ACTIVATED.getText(), Collateral.States.PREACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText()})) {
            for (ModelingEntity modelingEntity : modelingEntities) {
                modelingManager.onDeleteAssetNodeForOrphanCollateral(collateral.getCollateralAsset(), modelingEntity, executionContext);
            }
        }
    }

    @Override
    public Set<Collateral> getCollaterals(Partner partner, Set<String> states) {
        // Always returns a set, never null. An unknown partner gives an empty set.
        Set<Collateral> result = new HashSet<>();
        if (partner == null || partner.getId() == null) {
            return result;
        }
        if (states == null) {
            states = new HashSet<>();
        }
        // The partner can match as syndication partner, collateral provider or syndication agent.
        // Left joins with OR can repeat a collateral, and the set removes the repeats.
        String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join collateral.syndicationPartners sp "
                + "left join collateral.collateralProviders cp "
                + "left join collateral.syndicationAgent sa "
                + "where collateral.state in :states and (sp.partner.id = :partnerId or cp.partner.id = :partnerId or sa.partner.id = :partnerId)";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());
        return result;
    }

    /**
     * Like getCollaterals, but only the collateral provider role matches.
     */
    public Set<Collateral> getCollateralsByProvider(Partner partner, Set<String> states) {
        Set<Collateral> result = new HashSet<>();
        if (partner == null || partner.getId() == null) {
            return result;
        }
        if (states == null) {
            states = new HashSet<>();
        }
        String jpql = "select collateral from " + Collateral.class.getSimpleName() + " collateral "
                + "left join collateral.collateralProviders cp "
                + "where collateral.state in :states and cp.partner.id = :partnerId";
        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("partnerId", partner.getId());
        query.setParameter("states", states);
        result.addAll(query.getResultList());
        return result;
    }

    private void refreshElectronicPledgeErasure(Collateral collateral, MethodExecutionContext context) {
        if (collateral == null) {
            return;
        }
        AgreementDocumentManager agreementDocumentManager = (AgreementDocumentManager) EJBHelper.getInstance().getEjb(AgreementDocumentManager.class);
        Boolean electronicPledgeErasureValue = false;
        for (CollateralProvider provider : collateral.getCollateralProviders()) {
            if (provider == null || provider.getPartner() == null) {
                continue;
            }
            String state = agreementDocumentManager.getActualGeneralAgreementState(provider.getPartner());
            if (state == null || AgreementDocument.States.CREATED.equals(state) || AgreementDocument.States.UNDER_PROCESSING.equals(state)) {
                electronicPledgeErasureValue = null;
            } else if (AgreementDocument.States.ACCEPTED.equals(state)) {
                electronicPledgeErasureValue = true;
                break;
            }
        }
        if (electronicPledgeErasureValue == null) {
            return;
        }
        refreshDeliverElectronically(true, collateral, context);
        collateral.setElectronicPledgeErasure(electronicPledgeErasureValue);
    }

    @Override
    public void refreshElectronicPledgeErasure(final AgreementDocument agreementDocument, final MethodExecutionContext context) {
        if (agreementDocument == null) {
            return;
        }
        // While the agreement is created or under processing, nothing changes.
        if (AgreementDocument.States.CREATED.equals(agreementDocument.getState()) || AgreementDocument.States.UNDER_PROCESSING.equals(agreementDocument.getState())) {
            return;
        }
        // Only ACCEPTED sets the flag. Every other final state clears it.
        final boolean electronicPledgeErasureValue =
                AgreementDocument.States.ACCEPTED.equals(agreementDocument.getState());
        // The document is reloaded so the owner is read from the stored entity.
        AgreementDocument agreementDocument2 = find(AgreementDocument.class, agreementDocument.getId());
        Set<Collateral> collaterals = getCollateralsByProvider(agreementDocument2.getOwnerInDms(), new HashSet<String>(Arrays
                .asList(Collateral.States.APPROVED.getText(), Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText(),
                        Collateral.States.TERMINATED.getText())));
        for (Collateral collateral : collaterals) {
            // Collaterals that pass this check get the flag on their ELNNV documents and on
            // themselves, and each one is saved.
            if (!Collateral.States.TERMINATED.equals(collateral.getState()) || isInTimeForElectronicPledgeErasure(collateral)) {
                refreshDeliverElectronically(electronicPledgeErasureValue, collateral, context);
                collateral.setElectronicPledgeErasure(electronicPledgeErasureValue);
                save(collateral, context);
            }
        }
    }

    /**
     * Sets deliverElectronically on every ELNNV document of a saved collateral and saves each
     * document. An unsaved collateral has no documents to change.
     */
    private void refreshDeliverElectronically(boolean electronicPledgeErasureValue, Collateral collateral, MethodExecutionContext context) {
        if (collateral == null || collateral.getId() == null) {
            return;
        }
        for (Document document : getAllCollateralELNNVDocuments(collateral.getId())) {
            if (document != null && document instanceof ELNNV) {
                final ELNNV elnnv = (ELNNV) document;
                elnnv.setDeliverElectronically(electronicPledgeErasureValue);
                save((AuditedEntity) elnnv, context);
            }
        }
    }

    /**
     * True when validTo is strictly after the system date minus the configured number of months.
     */
    private boolean isInTimeForElectronicPledgeErasure(final Collateral collateral) {
        if (collateral == null || collateral.getValidTo() == null) {
            return false;
        }
        Date currentDate = batchManager.getSystemDate();
        // Falls back to the server clock when the batch system date is missing.
        if (currentDate == null) {
            currentDate = new Date();
        }
        Calendar lastPossibleDate = Calendar.getInstance();
        lastPossibleDate.setTime(currentDate);
        SystemPropertyManager systemPropertyManager = (SystemPropertyManager) EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
        Integer interval = systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Collateral",
                "calculateElectronicPledgeErasureForTerminatedCollateralInterval");
        if (interval == null) {
            // With no interval configured, the cut-off is the current date itself.
            interval = 0;
        }
        // Example: with an interval of 3, the cut-off is the same day three months earlier. A 31st
        // moved into a 30-day month lands on the 30th.
        lastPossibleDate.add(Calendar.MONTH, -interval);
        return collateral.getValidTo().after(lastPossibleDate.getTime());
    }

    @Override
    public void saveCollateral(final Collateral collateral, final Map<Document, CollateralActivationDocumentSettings> activationStuff, final MethodExecutionContext ctx) {
        if (collateral == null) {
            return;
        }
        Collateral managedCollateral = find(Collateral.class, collateral.getId());
        // Old settings are removed first, so only the map's entries remain. An empty map leaves
        // the collateral with none.
        managedCollateral.getCollateralActivationDocumentSettings().clear();

        for (Document document : activationStuff.keySet()) {
            if (document == null)
            {
                continue;
            }
            // The setting and the document are reloaded by id, so only stored state is linked.
            CollateralActivationDocumentSettings setting = find(CollateralActivationDocumentSettings.class, activationStuff.get(document).getId());
            Document doc = find(Document.class, document.getId());
            doc.setActualPrimaryOfCollateral(managedCollateral);
            doc.setCollateralActivationDocumentSetting(setting);
            managedCollateral.getCollateralActivationDocumentSettings().add(setting);
            // Each entry overwrites the creation method, so the last setting iterated wins. That
            // order follows the map's own iteration order.
            managedCollateral.setDocumentCreationMethod(setting.getDocumentCreationMethod());
            save((AuditedEntity) doc, ctx);
        }
        save(managedCollateral, ctx);
    }

    /**
     * True when some main debtor partner is in the CORPORATE category and has a non-empty client
     * rating.
     */
    private boolean hasCorporateLoan(final Collateral collateral) {
        if (collateral == null) {
            return false;
        }
        for (PartnerLoanRole mainDebtor : getMainDebtorsOfActiveLoans(collateral)) {
            if (mainDebtor != null && mainDebtor.getPartner() != null) {
                // The partner is reloaded to read its category and rating.
                Partner partner = find(Partner.class, mainDebtor.getPartner().getId());
                if (Partner.ClientCategories.CORPORATE.equals(partner.getClientCategory())
                        && (partner.getFscsClientRating() != null && !StringUtils.isEmpty(partner.getFscsClientRating().getClientRating()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the main debtors of loans linked to the collateral through loan collateral links,
     * with partner and sjmPartner fetched. This query applies no loan state filter. The result is
     * never null.
     */
    private List<PartnerLoanRole> getMainDebtorsOfActiveLoans(final Collateral collateral) {
        if (collateral == null) {
            return new ArrayList<>();
        }
        List<PartnerLoanRole> result = runJPQLQuery(
                "SELECT DISTINCT mainDebtor "
                        + "FROM BasicLoan loan JOIN loan.mainDebtor mainDebtor LEFT JOIN FETCH mainDebtor.partner LEFT JOIN FETCH mainDebtor.sjmPartner "
                        + "LEFT JOIN loan.loanCollateralLinks link1 "
                        + "WHERE link1.collateral=?",
                PartnerLoanRole.class,
                new Object[]{collateral});
        if (CollectionUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        return result;
    }

    @Override
    public boolean canStartReleaseOfCollateralWorkflow(final Collateral collateral) {
        if (collateral == null) {
            return false;
        }
        Collateral coll = find(Collateral.class, collateral.getId());
        // A null release setting counts as not enabled.
        if (!Boolean.TRUE.equals(coll.getCollateralAsset().getCollateralTypeSettings().getReleaseOfCollateral())) {
            return false;
        }
        if (!hasCorporateLoan(coll)) {
            return false;
        }
        if (coll instanceof CollateralBillOfExchange) {
            String documentCreationMethod = collateralActivationSettingsManager.getCollateralActivationDocumentCreationMethod(coll);
            // A bill of exchange needs a known creation method other than EXTERNAL_OUTSIDE_CS, and
            // its documents must then pass the settings manager's check.
            if (StringUtils.isEmpty(documentCreationMethod) || Document.ActivationDocumentCreationMethods.EXTERNAL_OUTSIDE_CS.equals(documentCreationMethod)) {
                return false;
            }
            return collateralActivationSettingsManager.areDocumentsFineForStartReleaseOfCollateralWorkflow(coll);
        }
        return true;
    }

}
