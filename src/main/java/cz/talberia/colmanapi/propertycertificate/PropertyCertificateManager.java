/*
 * Local EJB business interface for property certificates and their parts. It offers lookups of
 * real estates, shares, entries, pledgers, asset items and a certificate's partner. Other
 * operations give region names from a cadastre territory, upload documents, identify owners,
 * delete certificates, register a proposal from an ELNNV and handle downloading a new certificate
 * version. Overloads taking a PropertyCertificate or its Long id offer the same lookup in two
 * forms.
 */
package cz.talberia.colmanapi.propertycertificate;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.model.validation.ValidationResult;

import java.util.List;

import javax.ejb.Local;

/**
 * Business interface of {@code PropertyCertificateManagerBean}.
 */
@Local
public interface PropertyCertificateManager {

    String getRegionName(String cadastreTerritory);

    void uploadDocument(PropertyCertificateDocument document);

    List<RealEstate> getRealEstates(Long propertyCertificateId);

    List<RealEstateShare> getRealEstateShare(Long propertyCertificateId);

    void identifyRealEstateOwner(RealEstateShare realEstateShare, MethodExecutionContext executionContext);

    PropertyCertificate getPropertyCertificate(PropertyCertificate propertyCertificate);

    PropertyCertificate getPropertyCertificate(Long propertyCertificateId);

    List<PropertyCertificateEntry> getPropertyCertificateEntries(PropertyCertificate propertyCertificate);

    List<PropertyCertificateEntry> getPropertyCertificateEntries(Long propertyCertificateId);

    List<RealEstatePledger> getAllRealEstatePledgers(Long propertyCertificateId);

    PropertyCertificate getPropertyCertificateWithLoadedFU(PropertyCertificate propertyCertificate);

    Partner getPartnerForPC(Long propertyCertificateId);

    PropertyCertificate loadFunctionalUnit(PropertyCertificate pc);

    /**
     * Returns the classified changes of a new version as a DownloadNewVersionChanges;
     * getPropertyCertificateDocument takes the same six arguments, the last being the old
     * certificate's id.
     */
    DownloadNewVersionChanges getDownloadNewVersionChanges(String guid, FunctionalUnit fu, User user, String cadastreTerritory, Integer ownershipCertificateNumber, Long oldPCID);

    /**
     * Takes a DownloadNewVersionChanges, such as getDownloadNewVersionChanges returns, with the
     * acting user, and returns nothing.
     */
    void executeDownloadNewVersionChanges(DownloadNewVersionChanges changes, User user);

    PropertyCertificateDocument getPropertyCertificateDocument(String guid, FunctionalUnit fu, User user, String cadastreTerritory, Integer ownershipCertificateNumber, Long oldPCID);

    List<RealEstateAssetItem> getItemsStillOnOldPc(Long pcId);

    /**
     * Returns a list of ValidationResult for deleting a certificate, separate from the delete
     * methods below; the id form of deletePC adds a boolean isEOD.
     */
    List<ValidationResult> validateDeletePC(PropertyCertificate pc, MethodExecutionContext executionContext);

    void deletePC(PropertyCertificate pc, MethodExecutionContext executionContext);

    void deletePC(Long propertyCertificateId, MethodExecutionContext executionContext, boolean isEOD);

    void deletePCWithoutValidation(PropertyCertificate pc, MethodExecutionContext executionContext);

    List<RealEstateAssetItem> getRealEstateAssetItems(PropertyCertificate pc);

    void registerProposalAsync(ELNNV elnnv);
}
