/*
 * Provides the save and delete operations that the platform runs for a real estate pledger entity,
 * plus a parser for pledge share fractions. Saving a new pledger fills a missing pledge share with
 * what is left on its asset item and derives its description. It then persists the pledger,
 * registers it on the asset item, rejects a partner already pledging that item, links it to a
 * functional unit and saves again before the duplicity check. Saving an existing pledger only
 * checks that its share parses. Deleting detaches the pledger from its asset item, functional unit
 * and cadastre share, and refuses when the item has one pledger or fewer.
 */
package cz.talberia.colmanejb.partnerrole.realestatepledger;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.functionalunit.FunctionalUnitManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;
import cz.talberia.colmanapi.propertycertificate.IncludeRealEstateItemFromPCManager;
import cz.talberia.colmanapi.realestateshare.RealEstateShareManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanapi.util.ColmanFraction;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.math3.fraction.BigFraction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(businessEntityClass = RealEstatePledger.class)
public class RealEstatePledgerBusinessMethods {

    private static final Logger logger = LoggerFactory.getLogger(RealEstatePledgerBusinessMethods.class);
    /**
     * Each manager is looked up through EJBHelper once, when the container object is created, and
     * is shared by every operation it returns.
     */
    private CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    private RealEstatePledgerManager realEstatePledgerManager = EJBHelper.getInstance().getEjb(RealEstatePledgerManager.class);
    private FunctionalUnitManager functionalUnitManager = EJBHelper.getInstance().getEjb(FunctionalUnitManager.class);
    private CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
    private DescriptionManager descriptionManager = EJBHelper.getInstance().getEjb(DescriptionManager.class);
    private RealEstateShareManager realEstateShareManager = EJBHelper.getInstance().getEjb(RealEstateShareManager.class);

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<RealEstatePledger, RealEstatePledger> save(){
        return new WebdpOperationMethod<RealEstatePledger, RealEstatePledger>("saveBusinessEntityMethod") {
            @Override
            protected RealEstatePledger doProcess(RealEstatePledger realEstatePledger) {
                    // Stores this call's execution context in a thread local before any manager is
                    // called, so code reached from here on the same thread can read it.
                    MethodExecutionContextTreadLocal.set(getExecutionContext());

                // A null id marks a pledger not yet persisted. Only this branch fills the share,
                // links the functional unit and creates collateral providers.
                if(realEstatePledger.getId() == null){
                    // PledgerRuleFunctions.autoIdentificationHasToRun reads this flag and resets
                    // it to false, so it returns true only on its first check after this save.
                    realEstatePledger.setAutoIdentifyInCRMHasToRun(true);
                    if(realEstatePledger.getPledgeShare() == null && realEstatePledger.getRealEstateAssetItem() != null){
                        // A missing share defaults to whatever the other pledgers of the asset
                        // item leave free. Example: if the others hold 1/2 and 1/3, this pledger
                        // gets "1/6". If they already hold 1/1 or more, the result is "0" and the
                        // save is rejected.
                        String pledgeShare = PledgerRuleFunctions.getPledgeShareRemaining(realEstatePledger);
                        if(PledgerRuleFunctions.fractionToString(ColmanFraction.ZERO).equals(pledgeShare)){
                            ValidationException validationException = new ValidationException("cscollateral/noPledgeShareLeft", false);
                            throw validationException;
                        }
                        realEstatePledger.setPledgeShare(pledgeShare);
                    }

                        IncludeRealEstateItemFromPCManager reItemManger = EJBHelper.getInstance()
                                .getEjb(IncludeRealEstateItemFromPCManager.class);

                    FunctionalUnit fu = null;
                    // The functional unit is looked up by asset item first and, when none is
                    // found, by the item's property certificate. Without an asset item, fu stays
                    // null and setupPledger is skipped.
                    if (realEstatePledger.getRealEstateAssetItem() != null) {
                            fu = functionalUnitManager.getFunctionalUnitForREAsset(realEstatePledger.getRealEstateAssetItem().getId());
                            if (fu == null)
                                fu = functionalUnitManager.getFunctionalUnitForPC(realEstatePledger.getRealEstateAssetItem().getPropertyCertificate().getId());
                        }
                    descriptionManager.calculateDescription(realEstatePledger.getRealEstateAssetItem());
                        // A non-empty partner description wins over the cadastre share's owner
                        // description. With neither, the pledger description is left as it was.
                        if(realEstatePledger.getPartnerDescription() != null && !"".equals(realEstatePledger.getPartnerDescription()))
                            realEstatePledger.setPledgerDescription(realEstatePledger.getPartnerDescription());
                        else if(realEstatePledger.getCadastreREShare() != null && realEstatePledger.getCadastreREShare().getOwnerDescription() != null)
                            realEstatePledger.setPledgerDescription(realEstatePledger.getCadastreREShare().getOwnerDescription());
                    // This is the first save. The pledger must be persisted before it is added to
                    // the asset item's pledger set and compared with the other pledgers.
                    realEstatePledger = savePledger(realEstatePledger, getExecutionContext());

                    // realEstatePledger je potrebne ulozit a opat nacitat z DB, aby bolo mozne porovnat vsetky
                    // informacie o zalozcoch. 
                        saveRealEstateAssetItem(realEstatePledger, crudManager, getExecutionContext());
                        // Throws when the same partner already pledges this asset item, which
                        // stops the rest of the save.
                        boolean alreadyAdded = realEstatePledgerManager.checkPartnerInExistingPledgers(
                                realEstatePledger, realEstatePledger.getRealEstateAssetItem());
                        if (alreadyAdded) {
                            ValidationException validationException = new ValidationException(
                                    "cscollateral/pledgerAlreadyAddedErrMsg", false);
                            throw validationException;
                    }

                    if (fu != null)
                        reItemManger.setupPledger(fu, realEstatePledger);

                    // The pledger is saved a second time so that the changes made by setupPledger
                    // are stored before the duplicity check flushes.
                    realEstatePledger = savePledger(realEstatePledger, getExecutionContext());
                    checkDuplicity(realEstatePledger, getExecutionContext());

                    // Collateral providers are created only for a pledger matched to a partner. fu
                    // may be null here.
                    if (realEstatePledger.getPartner() != null) {
                        collateralAssetManager.createCollateralProvidersForCollateralAsset(realEstatePledger, fu, getExecutionContext());
                    }

                    return realEstatePledger;
                }
                else {
                    // An existing pledger is only checked for a parseable share. A null or blank
                    // share parses to zero and passes, while "abc" or "1/0" gives null and is
                    // rejected. No range is checked here.
                    if (convertStringToFraction(realEstatePledger.getPledgeShare()) == null) {
                        throw new ValidationException("cscollateral/invalidFractionErrMsg", false);
                    }
                    descriptionManager.calculateDescription(realEstatePledger.getRealEstateAssetItem());
                    return crudManager.save(realEstatePledger, getExecutionContext());
                }
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, RealEstatePledger> delete(){
        return new WebdpOperationMethod<Void, RealEstatePledger>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(RealEstatePledger realEstatePledger) {
                        // The asset item is loaded by the pledger id rather than taken from the
                        // passed entity. A null pledger set is reported as a system change.
                        RealEstateAssetItem realEstateAssetItem = realEstatePledgerManager.getRealEstateAssetItem(realEstatePledger.getId());
                Set<RealEstatePledger> pledgers = realEstateAssetItem.getRealEstatePledgers();
                if (pledgers == null) {
                            ValidationException validationException = new ValidationException("cscollateral/systemChangedError", false);
                    throw validationException;
                } else {
                    // An asset item must keep at least one pledger, so deleting its only one is
                    // rejected.
                    if (pledgers.size() > 1) {
                                functionalUnitManager.fetchRealEstatePledger(realEstatePledger);
                                // The pledger is removed from every collection that holds it: the
                                // asset item, its functional unit (where the back reference is
                                // also cleared) and the cadastre share. The item and unit
                                // descriptions are recomputed because their pledger lists changed.
                                realEstateAssetItem.getRealEstatePledgers().remove(realEstatePledger);
                        FunctionalUnit fu = realEstatePledger.getFunctionalUnit();
                        if (fu != null) {
                            fu.getRealEstatePledgers().remove(realEstatePledger);
                            realEstatePledger.setFunctionalUnit(null);
                            descriptionManager.calculateDescription(realEstateAssetItem);
                            descriptionManager.calculateDescription(fu);
                            crudManager.save(fu, getExecutionContext());
                        }
                                RealEstateShare realEstateShare = realEstateShareManager.getRealEstateShareFromPledger(realEstatePledger.getId());
                                if (realEstateShare != null) {
                                    realEstateShare.getRealEstatePledgers().remove(realEstatePledger);
                                }

                        // Pushes the removals to the database so the duplicity check that follows
                        // validates the state without this pledger.
                        crudManager.getEntityManager().flush();

                                checkDuplicity(realEstatePledger, getExecutionContext());

                    } else {
                                ValidationException validationException = new ValidationException("cscollateral/pledgerDeleteErrMsg", false);
                        throw validationException;
                    }
                }
                return null;
            }
        };
    }


    /**
     * Flushes pending changes first, so the functional unit duplicity validation works on the
     * state written in this call. The manager returns the error rather than throwing it, so it is
     * thrown here to abort the operation.
     */
    private void checkDuplicity(RealEstatePledger realEstatePledger, MethodExecutionContext executionContext){
        crudManager.getEntityManager().flush();
        ValidationException error = functionalUnitManager.functionalUnitDuplicityValidation(realEstatePledger, executionContext);
        if (error != null) {
            throw error;
        }
    }



    /**
     * Private help method that operate with pledger.cadastrerShare transition. If cadastreShare is in PPC, only update
     * is allowed. If cadastreShare is in CPC, merge is allowed.
     * @param pledger
     * @param context
     * @return updated pledger (/savedPledger)
     */
    private RealEstatePledger savePledger(RealEstatePledger pledger,  MethodExecutionContext context){
        // This stays the passed pledger unless a save replaces it. Callers continue with the
        // returned instance.
        RealEstatePledger savedPledger = pledger;

        //Check if cadastreShare was changed / updated
        if (pledger.getCadastreREShare() != null){
            /**
             * CadastreShare is already in persistence context (e.g. become from SkDocument), or CadastreShare is in PPC
             * (e.g. become from attribute change on pledger), so object no needs to be merge.
             */
            if(!crudManager.getEntityManager().contains(pledger.getCadastreREShare())){
                /**
                 * Pledger contains id of corresponded CadastreShare (e.g. CadastreShare has become from attribute
                 * change on partner/sjm). CadastreShare with attributes from DB is set to pledger. Pledger is
                 * also in PPC. If attribute was correct updated, cascade will update also in DB. If wasn't it can't be
                 * updated and cascade will not occur.
                 */
                RealEstateShare cadastreShareFromDB = crudManager.find(RealEstateShare.class, pledger.getCadastreREShare().getId());
                // A cadastre share that the entity manager does not hold is swapped for the copy
                // loaded by its id. The pledger then references that loaded entity with its
                // database values.
                pledger.setCadastreREShare(cadastreShareFromDB);
            }
            // The pledger's sjm is copied from its cadastre share, or cleared when the lookup
            // above gave no share.
            pledger.setSjm(pledger.getCadastreREShare() != null ? pledger.getCadastreREShare().getSjm() : null);
            descriptionManager.calculateDescription(pledger);
            savedPledger = crudManager.save(pledger, context);
            // The cadastre share is saved after the pledger so that its own changes are written
            // too.
            crudManager.save(pledger.getCadastreREShare(), context);
        } else {
            descriptionManager.calculateDescription(pledger);
            savedPledger = crudManager.save(pledger, context);
        }
        return savedPledger;
    }


    /**
     * Adds the pledger to the freshly loaded asset item's pledger set and saves the item; a
     * pledger without an asset item is left untouched. Saving uses the crudManager parameter, not
     * the field.
     */
    private void saveRealEstateAssetItem(RealEstatePledger realEstatePledger, CrudManager crudManager, MethodExecutionContext executionContext){
       RealEstateAssetItem reAssetItem = realEstatePledger.getRealEstateAssetItem();
        CollateralAssetItemManager collManger = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
        if (reAssetItem != null) {
            reAssetItem = collManger.getPopulatedREAsset(reAssetItem.getId());
            Set<RealEstatePledger> existingAssetPledgers = reAssetItem.getRealEstatePledgers();
            if (existingAssetPledgers == null)
                existingAssetPledgers = new LinkedHashSet<RealEstatePledger>();

            if (!existingAssetPledgers.contains(realEstatePledger))
                existingAssetPledgers.add(realEstatePledger);
                                descriptionManager.calculateDescription(reAssetItem);
            crudManager.save(reAssetItem, executionContext);
        }
    }

    /**
     * Parses a share written as "numerator/denominator" into a reduced BigFraction. Spaces
     * anywhere are removed, so " 2 / 4 " gives 1/2. Null, empty and "0" give zero, and "1" gives
     * one. Any other text without a slash, or starting with one, gives null.
     */
    public static BigFraction convertStringToFraction(String number){
        if (number == null){
            return BigFraction.ZERO;
        }

        number = number.trim();
        number = number.replaceAll(" ", "");
        if ("".equals(number) || "0".equals(number)){
            return BigFraction.ZERO;
        }
        if(number.equals("1"))
            return BigFraction.ONE;

        int slashIndex = number.indexOf("/");
        if (slashIndex == -1 || slashIndex == 0){
            return null;
        }

        try{
            String numeratorStr = number.substring(0, slashIndex);
            // Commas become dots, which BigInteger cannot parse. A decimal such as "1,5/2"
            // therefore ends in the catch and returns null.
            numeratorStr = numeratorStr.replaceAll(",", ".");
            String denominatorStr = number.substring(slashIndex + 1);
            denominatorStr = denominatorStr.replaceAll(",", ".");
            // A zero denominator makes BigFraction throw, so "1/0" returns null here, whereas
            // PledgerRuleFunctions.convertStringToFraction returns zero for it. Signs are kept and
            // no range is checked, so "-1/2" parses.
            return new BigFraction(new BigInteger(numeratorStr), new BigInteger(denominatorStr));
        }catch(RuntimeException re){
            return null;
        }
    }


}
