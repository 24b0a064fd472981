/*
 * Local EJB contract that computes descriptions for many entity kinds: collaterals, loans, assets
 * and items, insurances, real estate records and shares, partners, roles, contacts, bank accounts
 * and documents. Most methods return nothing, so the description can only appear as a side effect.
 * getDescription and calculateRealEstateDescription return text.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableBankAccount;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;

import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.Local;

/**
 * Business interface of {@code DescriptionManagerBean}.
 */
@Local
public interface DescriptionManager {

    /**
     * Has the same signature as the next method; its name says the asset calculation is left out.
     */
    void calculateDescriptionWithoutAssetCalc(Collateral collateral);

    void calculateDescription(Collateral collateral);

    void calculateDescription(BasicLoan loan);

    void calculateDescription(CollateralAsset asset);

    void calculateDescription(CollateralAssetItem assetItem);

    /**
     * Temporary counterpart of the method above, for one asset item.
     */
    void calculateTempDescription(CollateralAssetItem assetItem);

    /**
     * Takes the raw AuditedEntity type, so any audited entity can be passed.
     */
    String getDescription(AuditedEntity auditedEntity);

    void calculateDescription(Insurance insurance);

    void calculateDescription(PropertyCertificate propertyCertificate);

    void calculateDescription(PartnerRole partnerRole);

    void calculateDescription(RealEstate realEstate);

    void calculateDescription(RealEstateShare realEstateShare);

    void calculateDescription(CadastreRealEstateShareOwner owner);

    void calculateConcatDescription(Partner partner);

    void calculateContactDescription(Contact contact);

    void calculateDescription(ReceivableBankAccount receivableBankAccount);

    void calculateDescription(ThirdPartyPledge thirdPartyPledge);

    void calculateDescription(InternalDocument internalDocument);

    Collateral fetchCollateral(Collateral collateral);

    /**
     * Loan partner descriptions come in a collateral form and an asset form.
     */
    void calculateLoanPartnersDescription(Collateral collateral);

    void calculateLoanPartnersDescription(CollateralAsset asset);

    /**
     * Same signature as the method of this name in AssetItemDescriptionManager.
     */
    String calculateRealEstateDescription(RealEstateAssetItem assetItem);
}
