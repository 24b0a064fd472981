/*
 * Local EJB business interface for including real estate items from a property certificate. It
 * covers saving a certificate under an execution context, setting a pledger on a functional unit,
 * and cancel and PDF actions that take no arguments and return nothing. A further save follows a
 * functional unit's refresh from the cadastre and takes problematic certificates, shares, changed
 * ownerships and accepted warnings.
 */
package cz.talberia.colmanapi.propertycertificate;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code IncludeRealEstateItemFromPCManagerBean}.
 */
@Local
public interface IncludeRealEstateItemFromPCManager {

    void saveAction(PropertyCertificate certificate, MethodExecutionContext executionContext);

    void setupPledger(FunctionalUnit functionalUnit, RealEstatePledger pledger);

    void cancelAction();

    void showPdfAction();

    void saveAfterRefreshFUFromCadastre(Set<PropertyCertificate> saveableProblematics, Map<PropertyCertificate, Set<RealEstateShare>> simples, Set<RealEstateAssetItem> ownershipsChanged, Map<Long, String> acceptedWarnings, MethodExecutionContext context);
}
