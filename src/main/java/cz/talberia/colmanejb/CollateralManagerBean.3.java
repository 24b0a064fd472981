package cz.talberia.colmanejb;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.allocation.AllocationCluster;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.AssetChangeItem;
import cz.talberia.colman.model.modeling.ChangeItem;
import cz.talberia.colman.model.modeling.CollateralChangeItem;
import cz.talberia.colman.model.modeling.LoanMplChangeItem;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.modeling.RelationChangeItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationClusterManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.link.LoanCollateralLinkManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanejb.notification.NotificationRuleUtil;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.systemproperty.SysDateUtil;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.Query;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {

    public final static ConcurrentSimpleDateFormat dateFormat = new ConcurrentSimpleDateFormat("dd.MM.yyyy");
    private static final Logger logger = LoggerFactory.getLogger(CollateralManagerBean.class.getName());
    @EJB
    private AllocationClusterManager clusterManager;
    @EJB
    private ChangeItemManager changeItemManager;
    @EJB
    private LoanCollateralLinkManager linkManager;
    @EJB
    private CollateralAssetManager collateralAssetManager;
    @EJB
    private ModelingManager modelingManager;
    @EJB
    private CSBatchManager batchManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB
    private BasicLoanManager loanManager;
    @EJB
    private CSNotificationManager notificationManager;
    @EJB
    private PartnerRoleManager partnerRoleManager;
    @EJB
    private CollateralActivationDocumentSettingsManager collateralActivationSettingsManager;


    @Override
    public List<CollateralProvider> findCollateralProvidersByPartner(Collateral collateral, Partner partner, Partner sjmPartner) {
        List<CollateralProvider> list = Lists.newArrayList();
        List<CollateralProvider> collateralProviders;
        PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
        // An uninitialized provider collection on a persisted collateral is loaded by collateral
        // id instead, so the lazy collection is never touched. Otherwise the collection is copied,
        // so the loop never iterates the entity's own set.
        if (!Hibernate.isInitialized(collateral.getCollateralProviders()) && collateral.getId() != null) {
            collateralProviders = getCollateralProvidersByCollateral(collateral.getId());
        } else {
            collateralProviders = new ArrayList<>(collateral.getCollateralProviders());
        }
        for (CollateralProvider elem : collateralProviders) {
            if (partnerComparator.equals(elem.getPartner(), partner)) {
                if (partnerComparator.equals(elem.getSjmPartner(), sjmPartner)) {
                    // A matching provider whose partner or SJM partner is still an uninitialized
                    // proxy is looked up again by id before it is added.
                    if (!(Hibernate.isInitialized(elem.getPartner())) || !Hibernate.isInitialized(elem.getSjmPartner())) {
                        elem = EJBHelper.getInstance().getEjb(CrudManager.class).find(CollateralProvider.class, elem.getId());
                    }
                    list.add(elem);
                }
            }
        }
        return list;
    }

    /**
     * Throws when the collateral's asset is floating and findCollateralsForAsset already returns a
     * collateral for it. A non-empty primary document set is stored on the collateral as temp
     * primary documents. An empty set that comes with a validation result throws all its errors
     * together. A null pair, or an empty set without a result, passes unchanged.
     */
    private Collateral validateReactivation(Collateral collateral) {
        if (collateral.getCollateralAsset() != null) {
            CollateralAsset asset = find(CollateralAsset.class, collateral.getCollateralAsset().getId());
            if (asset.isFloatingAsset() && !collateralAssetManager.findCollateralsForAsset(asset, true).isEmpty()) {
                throw new ValidationException(new ValidationResult("cscollateral/floatingAssetsCannotHaveMoreCollaterals"));
            }
        }
        Pair<Set<Document>, cz.talberia.colmanapi.modeling.validation.ValidationResult> primaryDocument = collateralActivationSettingsManager.getPrimaryDocumentsForCollateralReActivation(collateral, new cz.talberia.colmanapi.modeling.validation.ValidationResult());
        if (primaryDocument != null) {
            if (!CollectionUtils.isEmpty(primaryDocument.getFirst())) {
                collateral.setTempPrimaryDocuments(primaryDocument.getFirst());
            } else if (primaryDocument.getSecond() != null) {
                ValidationException validationException = new ValidationException();
                for (ValidationEntry entry : primaryDocument.getSecond().getErrors()) {
                    // Messages containing EMSG477, EMSG483 or EMSG486 are kept as they are,
                    // without an entity id. Every other message gets "1" appended to its key and
                    // carries the visible entity id.
                    validationException.addValidationResult(entry.getMessageUniv().contains("EMSG477") || entry.getMessageUniv().contains("EMSG483") || entry.getMessageUniv().contains("EMSG486")
                            ? new ValidationResult(entry.getMessageUniv(), entry.getErrorMessage()) : new ValidationResult(entry.getMessageUniv() + "1", entry.getVisibleEntityId(), entry.getErrorMessage()));
                }
                throw validationException;
            }
        }
        return collateral;
    }

    @Override
    public Collateral reactivateCollateral(Collateral collateral, MethodExecutionContext ctx) {
        // The collateral is reloaded by id, so only its id is taken from the argument.
        collateral = find(Collateral.class, collateral.getId());
        collateral = validateReactivation(collateral);
        Map<Document, CollateralActivationDocumentSettings> activationStuff = new HashMap<>();
        // Reads the temp primary documents that validateReactivation stored on the collateral.
        for (Document document : collateral.getTempPrimaryDocuments()) {
            activationStuff.put(document, document.getTempCollateralActivationDocumentSetting());
        }
        // The collateral is saved with activation settings only when at least one primary document
        // was found.
        if (!activationStuff.isEmpty()) {
            collateralManager.saveCollateral(collateral, activationStuff, ctx);
        }
        CollateralAsset collateralAsset = collateral.getCollateralAsset();
        collateralAsset.setState("modeled");
        collateralAsset.setApprovalState("legal");
        collateralAsset.setReactivation(true);
        // The asset gets a new cluster if it has none, and the collateral then shares that same
        // cluster.
        if (collateralAsset.getAllocationCluster() == null) {
            collateralAsset.setAllocationCluster(save(new AllocationCluster(), ctx));
        }
        collateral.setAllocationCluster(collateralAsset.getAllocationCluster());
        collateral.setApprovalState("legal");
        collateral.setValidTo(null);
        collateral.setGracePeriodDate(null);
        collateral.setReleaseOfCollateralByUser(null);
        collateral.setCollateralTerminationMethod(null);
        collateral.setNotificationoOfTerminationSent(false);
        // The previous eligible-guarantor flag is kept before it is forced to true.
        collateral.setElgbGEligibleGuarantorBeforeModification(collateral.getElgbGEligibleGuarantor());
        collateral.setElgbGEligibleGuarantor(true);
        save(collateralAsset, ctx);
        save(collateral, ctx);
        // Flushed so the link processing below works on the saved asset and collateral state.
        getEntityManager().flush();
        // A set, so a modeling related to several loans is updated only once, after all links are
        // joined.
        Set<ModelingEntity> relatedModeling = Sets.newHashSet();


        for (LoanCollateralLink link : collateral.getLoanCollateralLinks()) {
            BasicLoan loan = link.getLoan();
            // A multi-purpose line cannot be reactivated against if any non-terminated child loan
            // is already secured. A child loan cannot be reactivated against if its non-terminated
            // parent line is secured.
            if (loan.isMultiPurposeLine()) {
                Set<BasicLoan> loans = Sets.newHashSet(loan.getLoans());
                for (BasicLoan basicLoan : loans) {
                    if (!basicLoan.isTerminated() && loanManager.isSecured(basicLoan, true)) {
                        throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                                "cscollateral/thereAreCoveredIndividualLoan", new Object[0]);
                    }
                }
            } else if(loan.getMpl() != null && !loan.getMpl().isTerminated()
                    && loanManager.isSecured(loan.getMpl(), true)){
                throw new hu.appello.webdp.api.exception.ValidationException(null, null,
                        "cscollateral/parentLoanIsCovered", new Object[0]);
            }

            // updateClusterOnJoin needs the loan to have a cluster, so a new one is saved and
            // flushed first.
            if (loan.getAllocationCluster() == null) {
                loan.setAllocationCluster(save(new AllocationCluster(), ctx));
                getEntityManager().flush();
            }
            clusterManager.updateClusterOnJoin(link);

            getEntityManager().flush();
            // After the join, the loan, asset and collateral are reread, so the next link sees the
            // cluster state written by updateClusterOnJoin.
            loan = getCrudManager().find(BasicLoan.class, loan.getId());
            refresh(loan);
            refresh(collateralAsset);
            refresh(collateral);
            relatedModeling.addAll( modelingManager.getRelatedModelings(loan));
        }
        for (ModelingEntity modelingEntity : relatedModeling) {
            modelingManager.updateConnectedElement(modelingEntity, ctx);
        }
        partnerRoleManager.reActivatePartnerRoles(collateral, ctx);
        partnerRoleManager.reActivatePartnerRoles(collateralAsset, ctx);
        return save(collateral, ctx);
    }

    @Override
    public List<Pair<BasicLoan, Collateral>> replaceAndDefineClusters(Collateral collateral, MethodExecutionContext ctx) {
        // Modeling and workflow flag are read before the persistence context is cleared. The
        // collateral is reloaded later and the flag is put back on the fresh instance.
        ModelingEntity currentModeling = collateral.getCurrentModeling();
        Boolean startWf = collateral.getStartExternalWorkflow();
        List<RelationChangeItem> createdRelations = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "created");
        List<RelationChangeItem> deletedRelations = changeItemManager.getRelationChangeItemsByCollateral(collateral, currentModeling, "deleted");

        List<Pair<BasicLoan, Collateral>> createdLegalRelations = Lists.newArrayList();
        List<Pair<BasicLoan, Collateral>> deletedLegalRelations = Lists.newArrayList();

        for (RelationChangeItem createdRelation : createdRelations) {
            LoanCollateralLink loanCollateralLink = new LoanCollateralLink();
            Long basicLoanId = createdRelation.getBasicLoan().getId();
            Long collateralId = createdRelation.getCollateral().getId();
            // The loan and collateral are reloaded so the new link refers to managed instances.
            Collateral reloadedCollateral = find(Collateral.class, collateralId);
            BasicLoan basicLoan = find(BasicLoan.class, basicLoanId);
            loanCollateralLink.setLoan(basicLoan);
            loanCollateralLink.setCollateral(reloadedCollateral);
            loanCollateralLink.setState("activated");

            // The cluster is joined before the link itself is saved.
            clusterManager.updateClusterOnJoin(loanCollateralLink);
            LoanCollateralLink link = save(loanCollateralLink, ctx);

            // The pair holds the collateral passed in, not the reloaded one. The delete query
            // below matches on it.
            createdLegalRelations.add(new Pair<BasicLoan, Collateral>(basicLoan, collateral));


            delete(createdRelation, ctx);
            if (basicLoan.isMultiPurposeLine()) {
                List<LoanMplChangeItem> loanMplChangeItems = changeItemManager.getConnectedLoanMplChangeItem(basicLoan);
                for (LoanMplChangeItem loanMplChangeItem : loanMplChangeItems) {
                    loanMplChangeItem = find(LoanMplChangeItem.class, loanMplChangeItem.getId());
                    // A null check, because an item found earlier may already be gone. Only
                    // virtual child loans are deleted.
                    if (loanMplChangeItem != null && loanMplChangeItem.getChildLoan().isVirtual()) {
                        delete(loanMplChangeItem.getChildLoan(), ctx);
                        getEntityManager().flush();
                    }
                }
            }

            getEntityManager().flush();
            // The loop's entities are detached, so each iteration starts without them in the
            // persistence context.
            getEntityManager().detach(basicLoan);
            getEntityManager().detach(link);
            getEntityManager().detach(reloadedCollateral);
            getEntityManager().detach(reloadedCollateral.getCollateralAsset());
        }
        getEntityManager().flush();
        getCrudManager().clear();

        collateral = find(Collateral.class, collateral.getId());
        collateral.setStartExternalWorkflow(startWf);

        boolean notificationAlreadySent = false;

        // The termination notice goes out early when the collateral is not marked for termination,
        // no relation is being created and every existing link is being deleted. The flag stops it
        // being sent again at the end.
        if (!collateral.isMarkedForTermination() && createdRelations.isEmpty() && deletedRelations.size() == collateral.getLoanCollateralLinks().size()) {
            sendNotifOnTermination(collateral, ctx);
            notificationAlreadySent = true;
        }

        for (RelationChangeItem deletedRelation : deletedRelations) {
            BasicLoan basicLoan = deletedRelation.getBasicLoan();
            Collateral relatedCollateral = deletedRelation.getCollateral();

            LoanCollateralLink connection = linkManager.findConnection(basicLoan, relatedCollateral);
            // A collateral marked for termination keeps its links and only has its cluster split.
            // Only links actually deleted are collected, and that list is the return value.
            if(connection != null && !collateral.isMarkedForTermination()) {
                linkManager.deleteLoanCollateralLink(connection, ctx);
                deletedLegalRelations.add(new Pair<BasicLoan, Collateral>(basicLoan, relatedCollateral));
            }

            if(connection != null && collateral.isMarkedForTermination()) {
                clusterManager.updateClusterOnSplit(find(BasicLoan.class, basicLoan.getId()), find(Collateral.class, relatedCollateral.getId()));
            }
            delete(deletedRelation, ctx);
        }

        getEntityManager().flush();

        refresh(collateral);
        save(collateral, ctx);
        CollateralAsset collateralAsset = collateral.getCollateralAsset();
        // The asset is set to the collateral's cluster as it stands after the relation changes.
        collateralAsset.setAllocationCluster(collateral.getAllocationCluster());
        save(collateralAsset, ctx);

        List<CollateralChangeItem> changeItemByElementAndModel = changeItemManager.getChangeItemByElementAndModel(collateral, currentModeling, "new");
        for (CollateralChangeItem collateralChangeItem : changeItemByElementAndModel) {
            // For a "new" collateral change item, its synch parent is deleted instead when one
            // exists.
            if(collateralChangeItem.getSynchParentChangeItem() != null) {
                delete(collateralChangeItem.getSynchParentChangeItem(), ctx);
            } else {
                delete(collateralChangeItem, ctx);
            }
        }
        delete(changeItemManager.getChangeItemByElementAndModel(collateral, currentModeling, "added"), ctx);
        getEntityManager().flush();
        getCrudManager().clear();

        List<AssetChangeItem> assetChangeItems = changeItemManager.getChangeItemByElementAndModel(collateralAsset, currentModeling, "new", "added");

        for (AssetChangeItem assetChangeItem : assetChangeItems) {
            // Items that can no longer be found, for example after an earlier delete, are skipped.
            if (find(AssetChangeItem.class, assetChangeItem.getId()) != null) {
                if ("new".equals(assetChangeItem.getChangeType())) {
                    if (assetChangeItem.getSynchParentChangeItem() != null) {
                        ChangeItem item =  assetChangeItem.getSynchParentChangeItem();
                        delete(item, ctx);
                    } else {
                        if(assetChangeItem.getCollateralChangeItem() != null) {
                            // The two-way reference to the collateral change item is cleared on
                            // both sides before the delete.
                            assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                            save(assetChangeItem.getCollateralChangeItem(), ctx);
                        }
                        assetChangeItem.setCollateralChangeItem(null);
                        delete(assetChangeItem, ctx);
                    }
                } else {
                    // For "added" items, children are unhooked from the parent. Synch children
                    // lose their synch parent and become "added" themselves.
                    Set<ChangeItem> childChangeItems = assetChangeItem.getChildChangeItems();
                    for (Iterator<ChangeItem> iterator = childChangeItems.iterator(); iterator.hasNext(); ) {
                        ChangeItem changeItem = iterator.next();
                        iterator.remove();
                        changeItem.setParentChangeItem(null);
                    }
                    if(assetChangeItem.getCollateralChangeItem() != null) {
                        assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                        save(assetChangeItem.getCollateralChangeItem(), ctx);
                    }
                    assetChangeItem.setCollateralChangeItem(null);

                    Set<ChangeItem> synchChildChangeItems = assetChangeItem.getSynchChildChangeItems();
                    for (Iterator<ChangeItem> iterator = synchChildChangeItems.iterator(); iterator.hasNext(); ) {
                        ChangeItem changeItem = iterator.next();
                        iterator.remove();
                        changeItem.setSynchParentChangeItem(null);
                        changeItem.setChangeType("added");
                    }
                }
            }
        }
        getEntityManager().flush();
        // Reread after the flush. Whatever still matches "new" or "added" is unlinked from its
        // collateral change item and deleted.
        List<AssetChangeItem> assetChangeItemsToDelete = changeItemManager.getChangeItemByElementAndModel(collateralAsset, currentModeling, "new", "added");
        for (AssetChangeItem assetChangeItem : assetChangeItemsToDelete) {
            if(assetChangeItem.getCollateralChangeItem() != null) {
                assetChangeItem.getCollateralChangeItem().setAssetChangeItem(null);
                save(assetChangeItem.getCollateralChangeItem(), ctx);
            }
            assetChangeItem.setCollateralChangeItem(null);
        }
        delete(assetChangeItemsToDelete, ctx);

        // One bulk delete query is reused for each pair. All three parameters are set again on
        // every run.
        Query query = getEntityManager().createQuery("delete from RelationChangeItem r where r.basicLoan = :loan and r.collateral = :collateral and r.changeType = :changeType");
        for (Pair<BasicLoan, Collateral> pair : createdLegalRelations) {
            query.setParameter("loan", pair.getFirst());
            query.setParameter("collateral", pair.getSecond());
            query.setParameter("changeType", "created");
            query.executeUpdate();
        }
        for (Pair<BasicLoan, Collateral> pair : deletedLegalRelations) {
            query.setParameter("loan", pair.getFirst());
            query.setParameter("collateral", pair.getSecond());
            query.setParameter("changeType", "deleted");
            query.executeUpdate();
        }
        getEntityManager().flush();

        collateral = find(collateral.getClass(), collateral.getId());

        // Terminates when the collateral is marked for termination, or when it has no links, no
        // relation change items and validToTermination agrees.
        if (collateral.isMarkedForTermination() ||
                (collateral.getLoanCollateralLinks().isEmpty() && collateral.getRelationChangeItems().isEmpty() && validToTermination(collateral))) {
            Collateral oldCollateral;
            try {
                // The snapshot taken before the state changes is what releaseCollateralAsset
                // receives as the old collateral.
                oldCollateral = (Collateral) BeanUtils.cloneBean(collateral);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            collateral.setState("terminated");
            modelingManager.activateTermination(collateral, ctx);
            releaseCollateralAsset(collateral, oldCollateral, ctx);
            // validTo is the batch system date, not the wall clock.
            collateral.setValidTo(batchManager.getSystemDate());
            terminateOtherAgreements(collateral, ctx);
            setSynchronizationCollateralToFalse(collateral, ctx);
            collateral = save(collateral, ctx);

            getCrudManager().save(collateral, ctx);

            if(!notificationAlreadySent) {
                sendNotifOnTermination(collateral, ctx);
            }
        }
        return deletedLegalRelations;
    }

    /**
     * The collateral-expiry flag is checked first, so when both flags are set only the expiry
     * document is generated.
     */
    public void send3026Notification(Collateral input, MethodExecutionContext executionContext) {

        Document terminationDocument = null;

        if (batchManager.hasProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_COLL_EXPIRY", input)) {
            logger.info(
                    "Generating collateral termination document for collateral expiry: "
                            + input.getCollateralID());
            terminationDocument = generateTerminationDocument(input,
                    "CollateralTermination-CollateralExpiry", executionContext);
        } else if (batchManager.hasProcessingFlag("GENERATE_TERMINATION_DOCUMENT_FOR_LOAN_TERMINATION", input)) {
            logger.info("Generating collateral termination document for loan termination: "
                    + input.getCollateralID());
            terminationDocument = generateTerminationDocument(input,
                    "CollateralTermination-LoanTermination", executionContext);
        }

        logger.info(
                "Sending notification 3026 for collateral: " + input.getCollateralID());


        Map<String, Object> param = new HashMap<>();
        param.put("sysdate", dateFormat.format(SysDateUtil.getSysDate()));
        // documentUrl is always present, and is null without a document. documentFilename is added
        // only when a document exists.
        param.put("documentUrl", null);
        if (terminationDocument != null) {
            param.put("documentUrl", NotificationRuleUtil.url(terminationDocument));
            param.put("documentFilename", terminationDocument.getFilename());
        }

        notificationManager.fireNotification("3026", input, param, executionContext);

        if (needsLegacyTerminationNotification(input)) {
            Map<String, Object> customAttrs = new HashMap<>();
            // The legacy notice uses a year-first, slash-separated date, unlike the day.month.year
            // format used for 3026.
            customAttrs.put("sysdate", new ConcurrentSimpleDateFormat("yyyy/MM/dd").format(SysDateUtil.getSysDate()));
            CollateralAsset asset = input.getCollateralAsset();
            // An empty collateral code is sent when the asset has no type settings.
            customAttrs.put("collateralCode", (asset.getCollateralTypeSettings() != null) ?
                    asset.getCollateralTypeSettings().getCollateralCode() : "");
            logger.info(
                    "Sending notification 3036 for collateral: " + input.getCollateralID());
            notificationManager.fireNotification("3036", input, customAttrs, executionContext);
        }
    }


}
