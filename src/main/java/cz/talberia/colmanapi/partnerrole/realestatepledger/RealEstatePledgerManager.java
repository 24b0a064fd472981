/*
 * Local EJB business interface for real estate pledgers. It finds a pledger's asset item, creates
 * pledgers from shares or items, sets them up on functional units, identifies them, and checks
 * links to existing pledgers and to ELNNV.
 */
package cz.talberia.colmanapi.partnerrole.realestatepledger;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;

import java.util.Collection;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code RealEstatePledgerManagerBean}.
 */
@Local
public interface RealEstatePledgerManager {

    RealEstateAssetItem getRealEstateAssetItem(Long realEstatePledgerId);

    RealEstatePledger loadPledgerWithPartners(Long realEstatePledgerId);

    boolean checkPartnerInExistingPledgers(RealEstatePledger newPledger, RealEstateAssetItem realEstateAssetItem);

    void setPledger(RealEstateAssetItem item);

    /**
     * The set it returns has the same type as the second parameter of
     * createPledgersAfterRefreshFromCadastre, so it can be passed straight on with the same
     * certificate.
     */
    Set<RealEstateShare> getPledgerCandidates(PropertyCertificate propertyCertificate);

    void createPledgersAfterRefreshFromCadastre(PropertyCertificate propertyCertificate, Set<RealEstateShare> pledgerCandidates);

    /**
     * createPledger has three overloads: one share gives one pledger, a collection of shares gives
     * a collection of pledgers, and an asset item gives no return value.
     */
    RealEstatePledger createPledger(RealEstateShare reShare);

    Collection<RealEstatePledger> createPledger(Collection<RealEstateShare> reShare);

    void createPledger(RealEstateAssetItem item);

    void setupPledger(FunctionalUnit functionalUnit, RealEstatePledger pledger);

    void initPladgerOwnerTypePledger(RealEstatePledger pledger);

    void identifyPledgers(FunctionalUnit fu);

    boolean identifyPledger(RealEstatePledger pledger);

    boolean identifyPledgerWithoutSave(RealEstatePledger pledger);

    boolean identifyPledgerWithoutShare(RealEstatePledger pledger);

    boolean isConnectedToELNNV(RealEstateAssetItem realEstateAssetItem);
}
