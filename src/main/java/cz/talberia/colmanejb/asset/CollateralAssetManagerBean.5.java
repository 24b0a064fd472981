package cz.talberia.colmanejb.asset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.movable.MeanOfTransport;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanejb.rule.CSCollateralRuleContainer;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralAssetManagerBean extends AbstractManager implements CollateralAssetManager {

    private static final Logger logger = LoggerFactory.getLogger(CollateralAssetManagerBean.class);

    @EJB
    private CollateralManager collateralManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private DescriptionManager descriptionManager;

    public boolean hasCollaterals(CollateralAsset asset) {
        String jpql = "select count(collateral) from " + Collateral.class.getSimpleName() + " collateral WHERE collateral.collateralAsset = ?";
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            // COMMIT mode stops pending changes from being flushed just to run this count. The
            // count reflects stored rows, so unsaved collaterals may be missed. The caller's mode
            // is restored in finally.
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            Long result = runJPQLQueryWithSingleResult(jpql, asset);
            return result > 0;
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    @Override
    public List<Collateral> findCollateralsForAsset(CollateralAsset asset) {
        return findCollateralsForAsset(asset, false);
    }

    @Override
    public List<Collateral> findCollateralsForAsset(CollateralAsset asset, boolean notTerminated) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("asset", asset);
        String jpql = "FROM Collateral coll " +
                "WHERE coll.collateralAsset=:asset" + (notTerminated ? " and coll.state != 'terminated' " : "");
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            // Same flush-mode switch as in hasCollaterals. With notTerminated false, terminated
            // collaterals are included.
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            return runJPQLQuery(jpql, Collateral.class, params);
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    public List<Collateral> findCollateralsForAssetWithProviders(CollateralAsset asset, boolean notTerminated) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("asset", asset);
        // The providers are fetched with the collaterals so that later provider handling needs no
        // extra load per collateral.
        String jpql = "FROM Collateral coll left join fetch coll.collateralProviders " +
                "WHERE coll.collateralAsset=:asset" + (notTerminated ? " and coll.state != 'terminated' " : "");
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            return runJPQLQuery(jpql, Collateral.class, params);
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

    public boolean isIndependentOnRepayLoan(CollateralAsset collateralAsset) {
        // A null asset is reported as not independent.
        if (collateralAsset == null) {
            return false;
        }

        long result;

        // Counts preactivated or activated collaterals of the asset whose flag is not TRUE. The
        // result is true only when there are none. A null flag makes "<> TRUE" unknown, so such
        // collaterals are not counted.
        String jpql = "select count(collateral) from " + Collateral.class.getSimpleName() + " collateral " +
                "where " +
                "collateral.collateralAsset = :asset and " +
                "collateral.state in :states and " +
                "collateral.elgbIndependOnRepayLoan <> TRUE";
        TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
        query.setParameter("asset", collateralAsset);
        query.setParameter("states", Arrays.asList(Collateral.States.PREACTIVATED.getText(), Collateral.States.ACTIVATED.getText()));
        result = query.getSingleResult() == null ? 0 : query.getSingleResult();
        return result==0;
    }

    private Partner getLoanMainDebtor(BasicLoan basicLoan) {
        if (basicLoan != null) {
            // Unwraps a proxy so that getClass() below gives the entity class rather than the
            // proxy class.
            if (basicLoan instanceof HibernateProxy) {
                basicLoan = (BasicLoan) ((HibernateProxy) basicLoan).getHibernateLazyInitializer().getImplementation();
            }

            basicLoan = find(basicLoan.getClass(), basicLoan.getId());

            if (basicLoan.getMainDebtor() != null) {
                // The main debtor's id is matched against the partner role id, and the partner is
                // loaded with its roles.
                Partner partner = runJPQLQueryWithSingleResult("select p from Partner p left join fetch p.partnerRoles pr where pr.id = ?", Partner.class, basicLoan.getMainDebtor().getId());
                return CollateralAssetBatchHelper.getImplementation(partner);
            }
        }

        return null;
    }

    /*
     * Sets monitoring and revaluation frequencies of asset by the client category of the loan's main debtor
     */
    private void setAssetFrequencies(CollateralAsset asset, MethodExecutionContext executionContext) {
        Partner mainDebtor = getLoanMainDebtor(asset.getSelectedLoan());

        if (mainDebtor != null) {
            // fire ClientCategoryRule to determine the client category of the main debtor

            WebdpRule.RuleFiringContext ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext(executionContext);
            mainDebtor = (Partner) ruleExecutor.fireRule("ClientCategoryRule", (BusinessEntityHolder) mainDebtor, ruleFiringContext);

            if ("CORPORATE".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodCorp());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodCorp());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodCorp());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodCorp());
            } else if ("MSE".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodMSE());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodMSE());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodMSE());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodMSE());
            } else if ("RETAIL".equals(mainDebtor.getClientCategory())) {
                asset.setMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodRetail());
                asset.setCalculatedMonitoringFrequency(asset.getCollateralTypeSettings().getMonitoringPeriodRetail());
                asset.setRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodRetail());
                asset.setCalculatedRevaluationFrequency(asset.getCollateralTypeSettings().getRevaluationPeriodRetail());
            }
        }
    }


    @Override
    public void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset,
                                                            MethodExecutionContext executionContext) {
        createCollateralProvidersForCollateralAsset(partnerRole, asset, executionContext, true);
    }

    @Override
    public void createCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset,
                                                            MethodExecutionContext executionContext, boolean fetchCollaterals) {
        List<Collateral> collaterals = new ArrayList<>();
        // Without fetching, the asset's in-memory collaterals are used, terminated ones left out.
        // With fetching, the query also returns terminated collaterals.
        if (!fetchCollaterals) {
            for (Collateral coll : asset.getCollaterals()) {
                if(!"terminated".equals(coll.getState())) {
                    collaterals.add(coll);
                }
            }
        } else {
            collaterals = findCollateralsForAssetWithProviders(asset, false);
        }

        createCollateralProvidersForCollateralAssetInternal(partnerRole, collaterals, executionContext);

        // Removes duplicates left behind by the upsert. Every provider found here already matches
        // the role's partner and SJM partner, so only the first is kept. For example, three
        // matches keep one and delete two.
        for (Collateral collateral : collaterals) {
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral, partnerRole.getPartner(), partnerRole.getSjmPartner());
            Set<CollateralProvider> uniqueProviders = new HashSet<>();
            for (CollateralProvider provider : providers) {
                if (containsPartnerRoleByPartnerAndSjmPartner(uniqueProviders, provider)) {
                    // Unlinks both sides before deleting, so the collateral no longer holds the
                    // removed provider.
                    collateral.getCollateralProviders().remove(provider);
                    provider.setCollateral(null);
                    delete(provider, executionContext);
                } else {
                    uniqueProviders.add(provider);
                }
            }
        }
    }

    /**
     * Updates the first provider that matches the role's partner and SJM partner, or creates and
     * links one when there is none. Any further matches are left untouched here.
     */
    private void createCollateralProvidersForCollateralAssetInternal(PartnerRole partnerRole, List<Collateral> collateralList, MethodExecutionContext executionContext) {
        for (Collateral collateral : collateralList) {
            CollateralProvider collateralProvider = null;
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral,
                    partnerRole.getPartner(), partnerRole.getSjmPartner());
            if (!providers.isEmpty()) {
                collateralProvider = providers.get(0);
            }
            if (collateralProvider == null) {
                collateralProvider = new CollateralProvider();
                // The descriptor id is "<module>/<class name>", built from the WebdpModule
                // annotation on CollateralProvider.
                collateralProvider.setBusinessEntityDescriptorId(
                        collateralProvider.getClass().getAnnotation(WebdpModule.class).value() + "/" +
                        collateralProvider.getClass().getSimpleName());
                collateralProvider.setState(DefaultStateMachine.Status.CREATED.name());
                collateralProvider.setCollateral(collateral);
                collateral.getCollateralProviders().add(collateralProvider);
            }
            // Set again so that a reused provider also carries the descriptor id.
            collateralProvider.setBusinessEntityDescriptorId(
                    collateralProvider.getClass().getAnnotation(WebdpModule.class).value() + "/" +
                    collateralProvider.getClass().getSimpleName());
            collateralProvider.setOriginalPartnerRole(partnerRole);
            collateralProvider.setPartner(partnerRole.getPartner());
            collateralProvider.setSjmPartner(partnerRole.getSjmPartner());
            collateralProvider.setPartnerDescription(partnerRole.getPartnerDescription());
            collateralProvider.setPartnerRoleType("COLPR");
            descriptionManager.calculateDescription(collateralProvider);

            // A provider of an unsaved collateral is only added to the collateral's collection and
            // is not saved here.
            if (collateral.getId() != null) {
                // save returns the instance that is used from here on, so the result replaces the
                // local reference.
                collateralProvider = save(collateralProvider, executionContext);
                logger.debug("Collateral provider saved with id: " + collateralProvider.getId());
            } else {
                logger.debug("Collateral provider not saved yet because collateral is not saved.");
            }
        }
    }

    public void deleteCollateralProvidersForCollateralAsset(PartnerRole partnerRole, CollateralAsset asset, MethodExecutionContext executionContext) {
        // Terminated collaterals are included, so their providers are deleted too.
        for (Collateral collateral : findCollateralsForAsset(asset)) {
            List<CollateralProvider> providers = collateralManager.findCollateralProvidersByPartner(collateral,
                    partnerRole.getPartner(), partnerRole.getSjmPartner());
            delete(providers, executionContext);
        }
    }

    private void deleteRelatedCollateralProvidersForCollateralAsset(Set<? extends PartnerRole> ignoredOriginalPartnerRoles, CollateralAsset asset,
                                                                    MethodExecutionContext executionContext) {
        for (Collateral collateral : findCollateralsForAsset(asset)) {
            Iterator<CollateralProvider> collateralProviderIt = collateral.getCollateralProviders().iterator();
            while (collateralProviderIt.hasNext()) {
                CollateralProvider collateralProvider = collateralProviderIt.next();
                if ((collateralProvider.getOriginalPartnerRole() != null) &&! (ignoredOriginalPartnerRoles != null &&
                        containsPartnerRoleByPartnerAndSjmPartner(ignoredOriginalPartnerRoles, collateralProvider))) {
                    collateralProvider.setCollateral(null);
                    delete(collateralProvider, executionContext);
                    collateralProviderIt.remove();
                }
            }
        }
    }

    /**
     * Matches on both partner and SJM partner and ignores the role itself.
     */
    private boolean containsPartnerRoleByPartnerAndSjmPartner(Collection<? extends PartnerRole> partnerRoles, PartnerRole otherPartnerRole) {
        for (PartnerRole partnerRole : partnerRoles) {
            if (equalsPartner(partnerRole.getPartner(), otherPartnerRole.getPartner()) &&
                    equalsPartner(partnerRole.getSjmPartner(), otherPartnerRole.getSjmPartner())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null-safe equality: two nulls are equal, while null and a partner are not.
     */
    private boolean equalsPartner(Partner p1, Partner p2) {
        if (p1 == null) {
            return p2 == null;
        }
        return p1.equals(p2);
    }

    @Override
    public boolean validateHasItemSameAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset ) {
        // Checks the loaded items in memory first, since unsaved items are not seen by the query
        // below.
        if (validateHasItemSameAsset(movableAsset)) {
            return true;
        }
        if (collateralAssetItem instanceof MeanOfTransport) {
            MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
            List<MeanOfTransport> list;

            if (meanOfTransport.getRegistrationCertificate() == null) {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate is null and mot.asset = ? and mot.id <> ?",
                        MeanOfTransport.class,
                        movableAsset,
                        meanOfTransport.getId() == null ? -100L : meanOfTransport.getId());
            } else {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate = ? and mot.asset = ? and mot.id <> ?",
                        MeanOfTransport.class,
                        meanOfTransport.getRegistrationCertificate(),
                        movableAsset,
                        meanOfTransport.getId() == null ? -100L : meanOfTransport.getId());
            }
            return list.size() > 0;
        } else if (collateralAssetItem instanceof MovableAssetItem) {
            MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
            Object[] params = {
                    movableAssetItem.getMnfgNo(),
                    movableAssetItem.getYearOfManufacture(),
                    movableAsset,
                    movableAssetItem.getId() == null ? -100L : movableAssetItem.getId(),
                    "cscollateral/MovableAssetItem"
            };
            String whereMnfgNo = "mai.mnfgNo = ?";
            String whereYearOfManufacture = "mai.yearOfManufacture = ?";

            List<Object> newParams = Lists.newArrayList();
            // Index 0 (mnfgNo) and 1 (yearOfManufacture) are special: "= ?" never matches a null,
            // so a null value becomes "is null" and its parameter is dropped to keep the
            // positional order. For example, a null mnfgNo with year 2010 gives "mai.mnfgNo is
            // null and mai.yearOfManufacture = ?" and the parameters [2010, asset, id, descriptor
            // id].
            for (int i = 0; i < params.length; i++) {
                if (i==0 && params[i]==null) {
                    whereMnfgNo = "mai.mnfgNo is null";
                } else if (i==1 && params[i]==null) {
                    whereYearOfManufacture = "mai.yearOfManufacture is null";
                } else {
                    newParams.add(params[i]);
                }
            }

            List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE " +
                    whereMnfgNo + " and " +
                    whereYearOfManufacture +
                    " and mai.asset = ? and mai.id <> ? and mai.businessEntityDescriptorId = ? ",
                    MovableAssetItem.class,
                    newParams.toArray());
            return list.size() > 0;
        }
        return false;
    }

    /**
     * Validate if movableAsset has duplicate items - examine their keys in a hash set
     * @param movableAsset          movableAsset to validate
     * @return true if two of the loaded items share the same key
     */
    private boolean validateHasItemSameAsset(MovableAsset movableAsset) {
        boolean result = false;
        // Only an initialized collection is checked, so no lazy load is triggered here. An
        // uninitialized collection yields false without looking at any items.
        if (Hibernate.isInitialized( movableAsset.getAssetItems() ) && movableAsset.getAssetItems() != null) {
            Set<String> keys = Sets.newHashSet();
            for (CollateralAssetItem collateralAssetItem : movableAsset.getAssetItems()) {
                String key = null;
                if (collateralAssetItem instanceof MeanOfTransport) {
                    MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
                     // Items without a certificate all share the key "null", so two of them count
                     // as duplicates.
                     key = meanOfTransport.getRegistrationCertificate() == null ?
                            "null" : meanOfTransport.getRegistrationCertificate();
                } else if (collateralAssetItem instanceof MovableAssetItem) {
                    MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
                    // The key joins the two values with nothing between them, e.g. "AB12" and 2010
                    // give "AB122010". A null part becomes the text "null".
                    key = (movableAssetItem.getMnfgNo() == null ?
                                    "null":
                                    movableAssetItem.getMnfgNo()
                          )+
                          (movableAssetItem.getYearOfManufacture() == null ?
                                  "null":
                                  movableAssetItem.getYearOfManufacture().toString()
                          );
                }
                // Items of any other type get no key and are never compared.
                if (key != null) {
                    if (!keys.contains(key)) {
                        keys.add(key);
                    } else {
                        result = true;
                        break;
                    }
                }
            }
            // to java docs: public boolean add(E e)   - true if this set did not already contain the specified element
            //                                           false if this set already contains the specified element
        }
        return result;
    }

    @Override
    public boolean validateHasItemAnotherAsset(CollateralAssetItem collateralAssetItem, MovableAsset movableAsset ) {
        // Counts an item as a duplicate when an item with the same key belongs to any other asset.
        if (collateralAssetItem instanceof MeanOfTransport) {
            MeanOfTransport meanOfTransport = (MeanOfTransport) collateralAssetItem;
            List<MeanOfTransport> list;

            if (meanOfTransport.getRegistrationCertificate() == null) {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate is null and mot.asset != ?",
                        MeanOfTransport.class,
                        movableAsset);
            } else {
                list = runJPQLQuery("select mot FROM MeanOfTransport mot WHERE mot.registrationCertificate = ? and mot.asset != ?",
                        MeanOfTransport.class,
                        meanOfTransport.getRegistrationCertificate() == null ? "null" : meanOfTransport.getRegistrationCertificate(),
                        movableAsset);
            }
            return list.size() > 0;
        } else if (collateralAssetItem instanceof MovableAssetItem) {
            MovableAssetItem movableAssetItem = (MovableAssetItem) collateralAssetItem;
            Object[] params = {
                    movableAssetItem.getMnfgNo(),
                    movableAssetItem.getYearOfManufacture(),
                    movableAsset
            };
            String whereMnfgNo = "mai.mnfgNo = ?";
            String whereYearOfManufacture = "mai.yearOfManufacture = ?";

            List<Object> newParams = Lists.newArrayList();
            // Same null handling as in validateHasItemSameAsset, with only three parameters. No id
            // is excluded because only items of other assets are matched.
            for (int i = 0; i < params.length; i++) {
                if (i==0 && params[i]==null) {
                    whereMnfgNo = "mai.mnfgNo is null";
                } else if (i==1 && params[i]==null) {
                    whereYearOfManufacture = "mai.yearOfManufacture is null";
                } else {
                    newParams.add(params[i]);
                }
            }

            // No descriptor id filter here, unlike the same-asset check.
            List<MovableAssetItem> list = runJPQLQuery("select mai FROM MovableAssetItem mai WHERE " +
                    whereMnfgNo + " and " +
                    whereYearOfManufacture +
                    " and mai.asset != ?",
                    MovableAssetItem.class,
                    newParams.toArray());
            return list.size() > 0;
        }
        return false;
    }

    @Override
    public CollateralAsset refreshAsset(CollateralAsset asset) {
        // The asset is changed in place, and the same instance is returned.
        CSCollateralRuleContainer.refreshAsset(asset);
        return asset;
    }


    /**
     * A null item or an item without an id gives null without querying. The asset is join-fetched
     * so it comes back loaded.
     */
    public CollateralAsset getCollateralAssetByItem(CollateralAssetItem collateralAssetItem) {
        if (collateralAssetItem == null || collateralAssetItem.getId() == null) {
            return null;
        }
        CollateralAssetItem item = runJPQLQueryWithSingleResult("select distinct cai " +
                "FROM CollateralAssetItem cai " +
                "left join fetch cai.asset " +
                " WHERE cai.id = ?", CollateralAssetItem.class, collateralAssetItem.getId());
        return item != null ? item.getAsset() : null;
    }

    @Override
    public CollateralAsset getAssetByItem(CollateralAssetItem collateralAssetItem) {
        if (collateralAssetItem == null || collateralAssetItem.getId() == null) {
            return null;
        }
        // Same query as getCollateralAssetByItem, run under COMMIT flush mode so pending changes
        // are not flushed by it.
        FlushModeType flushModeType = getCrudManager().getEntityManager().getFlushMode();
        try{
            getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);
            CollateralAssetItem item = runJPQLQueryWithSingleResult("select distinct cai " +
                    "FROM CollateralAssetItem cai " +
                    "left join fetch cai.asset " +
                    " WHERE cai.id = ?", CollateralAssetItem.class, collateralAssetItem.getId());
            return item != null ? item.getAsset() : null;
        } finally {
            getCrudManager().getEntityManager().setFlushMode(flushModeType);
        }
    }

}
