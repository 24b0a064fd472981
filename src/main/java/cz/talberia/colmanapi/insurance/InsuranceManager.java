/*
 * Declares the local EJB contract for insurances: finding them by asset, partner or id, and
 * reading their company, documents, collaterals, co-owners and monitorings. It also covers
 * deleting, refreshing or releasing them within an execution context. An insurance company is
 * reached either from an Insurance or from a CodeElement of the company code list.
 */
package cz.talberia.colmanapi.insurance;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.insurance.InsuranceMonitoring;
import cz.talberia.colman.model.partner.CoOwner;
import cz.talberia.colman.model.partner.InsuranceCompany;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code InsuranceManagerBean}.
 */
@Local
public interface InsuranceManager {

    List<CollateralAsset> getInsuranceAssets(Long insuranceId);

    List<Insurance> getInsurancesByAsset(CollateralAsset asset);

    /**
     * Resolves a company from a CodeElement and returns a Partner, while the next method resolves
     * one into an InsuranceCompany for the given insurance.
     */
    Partner getPartnerInNewTransaction(CodeElement insuranceCompanyCodeElement, MethodExecutionContext context);

    InsuranceCompany getInsuranceCompanyByInsuranceCompanyCodeElement(Insurance insurance, CodeElement insuranceCompanyCodeElement, MethodExecutionContext context);

    Insurance findInsuranceEagerly(Long insuranceId);

    List<Document> getDocumentsForInsurance(Insurance insurance);

    /**
     * withModeledStateFilter is the caller's choice of whether the modeled-state filter is applied
     * to the returned collaterals.
     */
    List<Collateral> getCollateralsForInsurance(Insurance insurance, boolean withModeledStateFilter);

    InsuranceCompany getInsuranceCompany(Insurance insurance);

    String getInsuranceCompanyCluid(Insurance insurance);

    Partner getInsuranceCompanyPartner(Insurance insurance);

    void deleteInsurances(CollateralAsset asset, MethodExecutionContext context);

    Set<CoOwner> fetchCoOwners(Long insuranceId);

    Set<CollateralAsset> fetchCollateralAssets(Insurance insurance);

    InsuranceMonitoring getActualInsuranceMonitoring(Insurance insurance);

    Set<InsuranceMonitoring> getInsuranceMonitorings(Insurance insurance);

    InsuranceMonitoring createInsuranceMonitoring(boolean isPassive);

    void refreshInsurance(Insurance insurance, boolean refreshMonitoring);

    /**
     * Takes a start date, a monitoring period code and the code base that holds periodicity codes,
     * and returns a Date.
     */
    Date calculateNextMonitoringDate(Date startDate, String monitoringPeriodCodeElement, CodeBase periodicityCodeBase);

    /**
     * Insurances can be looked up by a partner with a set of state strings, or by an asset in the
     * overload below.
     */
    Set<Insurance> getInsurances(Partner partner, Set<String> states);

    Set<Insurance> getInsurances(CollateralAsset asset);

    void releaseInsurance(Insurance insurance, String description, MethodExecutionContext ctx);
}
