/*
 * Declares the local EJB contract around functional units and the real-estate asset items,
 * pledgers, collateral providers and property certificates tied to them. It covers lookups by
 * entity or by Long id, deletions and removals of items, providers and pledgers, and duplicity
 * validations. Those validations hand back a ValidationException as their return value. It also
 * covers cadastre calls that return a CadastreSynchronization for a set of pledge registry entry
 * numbers.
 */
package cz.talberia.colmanapi.functionalunit;

import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreSynchronization;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnitSharedItemsImp;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.validation.ValidationException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code FunctionalUnitManagerBean}.
 */
@Local
public interface FunctionalUnitManager {

    /**
     * Takes the functional unit entity, while the next overload takes only its Long id.
     */
    Collection<CollateralAssetItem> getAssetItems(FunctionalUnit functionalUnit);

    Collection<CollateralAssetItem> getAssetItems(Long functionalUnitId);

    /**
     * Collects string keys for a functional unit, and the next overload does the same for a
     * property certificate.
     */
    Collection<String> getRealEstatesItemsTechnikalKeys(FunctionalUnit functionalUnit);

    Collection<String> getRealEstatesItemsTechnikalKeys(PropertyCertificate propertyCertificate);

    /**
     * This method takes a functional unit id, while getCrossCollaterals below takes a real-estate
     * asset item id; both return functional units.
     */
    Collection<FunctionalUnit> getAllCrossCollaterals(Long functionalUnitId);

    Collection<FunctionalUnit> getCrossCollaterals(Long realEstateAssetItemId);

    Collection<RealEstateAssetItem> getRealEstateAssetItemsByRealEstateId(Long realEstateAssetItemId);

    boolean hasCrossCollateral(RealEstateAssetItem item);

    boolean hasSamePledgers(RealEstateAssetItem item1, RealEstateAssetItem item2);

    /**
     * The delete methods take a whole set, while the remove methods take a single item, provider
     * or pledger.
     */
    void deleteRealEstateAssetItems(Set<RealEstateAssetItem> reais);

    void removeRealEstateItems(FunctionalUnit functionalUnit);

    /**
     * This form takes only the item and has no history flag.
     */
    void removeRealEstateItemInNewTransaction(RealEstateAssetItem item);

    /**
     * This form takes only the history flag, while the four-argument overload below also says
     * whether to remove the collateral provider and whether the call is part of a refresh from the
     * cadastre.
     */
    void removeRealEstateItem(RealEstateAssetItem item, boolean createHistory);

    void removeRealEstateItem(RealEstateAssetItem item, boolean createHistory, boolean removeCollateralProvider, boolean isRefreshFromCadastre);

    void deleteCollateralProviders(Set<CollateralProvider> collateralProviders);

    void removeCollateralProvider(CollateralProvider collateralProvider, boolean createHistroy);

    void deleteRealEstatePledgers(Set<RealEstatePledger> pledgers);

    void removeRealEstatePledger(RealEstatePledger pledger);

    void removeRealEstatePledgers(Set<RealEstatePledger> pledgers);

    FunctionalUnit getFunctionalUnitForPC(Long propertyCertificateId);

    FunctionalUnit getFunctionalUnitForREAsset(Long reAssetId);

    List<RealEstatePledger> getPledgers(Long functionalUnitId);

    /**
     * Same lookup as the one-argument form, but it also takes a pledger state string.
     */
    List<RealEstatePledger> getPledgers(Long functionalUnitId, String pledgerState);

    FunctionalUnit findFunctionalUnit(Long functionalUnitId);

    /**
     * Takes a FunctionalUnit instance rather than an id and returns a FunctionalUnit.
     */
    FunctionalUnit findFunctionalUnitWithPledgers(FunctionalUnit functionalUnit);

    FunctionalUnit findFunctionalUnitWithPC(Long functionalUnitId);

    FunctionalUnit findFunctionalUnitForDuplicityCheck(Long functionalUnitId);

    FunctionalUnitSharedItemsImp loadFunctionalUnitSharedItemsImp(Long functionalUnitSharedItemsImpId);

    Set<FunctionalUnitSharedItemsImp> getFUImpactsTo(Long functionalUnitId);

    Set<FunctionalUnitSharedItemsImp> getFUImpactsFrom(Long functionalUnitId);

    /**
     * There are three overloads of this validation, taking a collateral asset item, a functional
     * unit or a pledger, each together with the execution context.
     */
    ValidationException functionalUnitDuplicityValidation(CollateralAssetItem item, MethodExecutionContext executionContext);

    ValidationException functionalUnitDuplicityValidation(FunctionalUnit fu, MethodExecutionContext executionContext);

    Set<FunctionalUnit> functionalUnitDuplicityCheckList(FunctionalUnit fu);

    /**
     * colman and rev are the two units compared, and legacy is a boxed Boolean, so null is a value
     * a caller can pass besides true and false.
     */
    boolean functionalUnitMatching(FunctionalUnit colman, FunctionalUnit rev, Boolean legacy);

    List<RealEstatePledger> fetchRealEstatePledgerForREAI(RealEstateAssetItem reai);

    List<RealEstatePledger> fetchRealEstatePledgerWithPartnerForREAI(RealEstateAssetItem reai);

    RealEstatePledger fetchRealEstatePledger(RealEstatePledger pledger);

    ValidationException functionalUnitDuplicityValidation(RealEstatePledger pledger, MethodExecutionContext executionContext);

    List<String> getCadastreTerritoriesForFU(Long functionalUnitId);

    /**
     * alsoMigratedPC is a flag that widens the district lookup to migrated property certificates
     * as well.
     */
    Set<String> getCadastreDistrictsForFU(Long functionalUnitId, boolean alsoMigratedPC);

    /**
     * Returns a String-to-String map for the unit, and excludedCollateralStates lists the
     * collateral state codes to leave out.
     */
    Map<String, String> getPledgeRegistryEntryNumbers(FunctionalUnit functionalUnit, List<String> excludedCollateralStates);

    /**
     * This cadastre call takes entry numbers to exclude, while the next one takes the entry
     * numbers to query.
     */
    CadastreSynchronization callGetREByRegistrarEntryNumberWithExclusions(FunctionalUnit functionalUnit, Set<String> excludedPledgeRegistryEntryNumbers);

    CadastreSynchronization callGetREByRegistrarEntryNumber(FunctionalUnit functionalUnit, Set<String> pledgeRegistryEntryNumbers);

    Set<RealEstateAssetItem> getRealEstateAssetItems(FunctionalUnit functionalUnit);

    /**
     * Returns a map keyed by property certificate, with a set of asset items as each value.
     */
    Map<PropertyCertificate, Set<RealEstateAssetItem>> filterRealEstateAssetItemsByExistingRealEstates(FunctionalUnit functionalUnit, Set<RealEstateAssetItem> reais);

    void setCadastreSynchronizationAsUsed(CadastreSynchronization cadastreSynchronization, MethodExecutionContext context);

    Set<RealEstate> getRealEstates(FunctionalUnit functionalUnit);
}
