/*
 * Declares the local EJB contract for BasicLoan and its subtypes: saving, deleting, duplicating
 * and replacing loans, and searching for them in a backend. It also covers resolving main debtors
 * and partners, reading linked collaterals and realization revenues, and computing approval
 * states, exposure, currency exchange and the next review date. Many methods take a ModelingEntity
 * so that the same question can be asked within a modeling. Several generic methods return the
 * BasicLoan subtype the caller chooses.
 */
package cz.talberia.colmanapi.loan;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.daughtercompanies.DCLoan;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.GenPartnerWarnSignalsRepDTO;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.UpdateLoanDTO;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code BasicLoanManagerBean}.
 */
@Local
public interface BasicLoanManager {

    <E extends AuditedEntity<?>> void delete(BasicLoan loan, MethodExecutionContext executionContext);

    <E extends AuditedEntity<?>> void deleteWithFlush(BasicLoan loan, MethodExecutionContext executionContext);

    /**
     * Takes the loan together with its ModelingEntity and the context, and returns a BasicLoan.
     */
    BasicLoan save(BasicLoan loan, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    List<String> getAllLoanIds();

    boolean equalsPartners(ModelingEntity modelingEntity, BasicLoan loan);

    boolean equalsMainDebtors(BasicLoan loan1, BasicLoan loan2);

    /**
     * directly chooses between direct and indirect security, and the next overload adds a
     * ModelingEntity.
     */
    boolean isSecured(BasicLoan selectedLoan, boolean directly);

    boolean isSecured(BasicLoan selectedLoan, boolean directly, ModelingEntity modelingEntity);

    boolean isSecuredByActiveCollateral(BasicLoan loan, boolean directly);

    /**
     * Despite the is- prefix, this returns a List of ModelingEntity. Because modelings is varargs,
     * a call with no modelings is also valid.
     */
    List<ModelingEntity> isSecuredByVirtualLink(BasicLoan loan, boolean directly, ModelingEntity... modelings);

    /**
     * The count and list variants take the same partners and varargs states, and the count comes
     * back as a Long.
     */
    Long getLoansByPartnersCount(List<Partner> partners, String... states);

    List<BasicLoan> getLoansByPartners(List<Partner> partners, String... states);

    /**
     * eodMode is a flag passed alongside the modeling and the context.
     */
    void refreshLoan(BasicLoan loan, ModelingEntity modelingEntity, boolean eodMode, MethodExecutionContext executionContext);

    BasicLoan findEagerly(BasicLoan basicLoan);

    BasicLoan findLoanByIdFetchActualResult(Long loanId);

    String getPartnerCluidByLoan(BasicLoan param);

    String getMainDebtorPartnerDescriptionByLoan(BasicLoan loanParam);

    List<Collateral> getConnectedCollaterals(BasicLoan basicLoan);

    /**
     * This is the varargs overload, while the one-argument form above takes no modeling.
     */
    List<Collateral> getConnectedCollaterals(BasicLoan basicLoan, ModelingEntity... modelingEntity);

    List<Long> getConnectedCollateralIds(BasicLoan basicLoan, ModelingEntity modelingEntity);

    List<BasicLoan> findActiveLoansByMainDebtors(Set<Partner> differentMainDebtors);

    boolean existsActiveLoanForCluid(String cluid);

    /**
     * Builds a loan from an UpdateLoanDTO and a HasPartner, and unlike save it takes the context
     * before the modeling.
     */
    BasicLoan createLoan(UpdateLoanDTO updateLoan, HasPartner hasPartner, MethodExecutionContext ctx, ModelingEntity modelingEntity);

    <T extends BasicLoan> T findLoanByEvidenceNumber(String evidenceName, Class<T> loanType);

    List<GenPartnerWarnSignalsRepDTO> getGeneratePartnerWarningSignals(BasicLoan loan);

    List<BasicLoan> getMplLoans(BasicLoan basicLoan);

    BasicLoan findLoanByLoanId(Long id);

    BasicLoan findLoanByLoanIdFetchMpl(Long id);

    <T extends BasicLoan> T findLoanBySourceSystemAndEvidenceNumber(String sourceSystem, String evidenceName, Class<T> loanType);

    <E extends BasicLoan> E loadWithRealType(BasicLoan basicLoan);

    /**
     * Both this and replaceLoan take the target first and the source second, and return a set of
     * ModelingEntity. replaceLoanInModeling works on one given modeling and returns nothing.
     */
    Set<ModelingEntity> duplicateLoan(BasicLoan targetParam, BasicLoan sourceParam, MethodExecutionContext ctx);

    Set<ModelingEntity> replaceLoan(BasicLoan targetParam, BasicLoan sourceParam, MethodExecutionContext ctx);

    void replaceLoanInModeling(BasicLoan targetParam, BasicLoan sourceParam, ModelingEntity modelingEntity, MethodExecutionContext executionContext);

    /**
     * Searches for a loan number in a backend, taking the modeling, a default main debtor Partner
     * and the context; the next method has the same parameters.
     */
    BasicLoan searchLoanInBackend(String loanNumber, ModelingEntity modelingEntity, Partner defaultMainDebtor, MethodExecutionContext executionContext);

    BasicLoan searchLoanInBackendForCPS(String loanNumber, ModelingEntity modelingEntity, Partner defaultMainDebtor, MethodExecutionContext executionContext);

    CSEmployee getPrimaryPositionForMainDebtorClientServicing(BasicLoan loan, MethodExecutionContext methodExecutionContext);

    Partner getMainDebtorByLoan(BasicLoan loan);

    List<BasicLoan> getLoansToAssetNotEodMode(CollateralAsset collateralAsset);

    /**
     * Takes a partner and a currency string and returns a BigDecimal total.
     */
    BigDecimal getTotalExposureOfMainDebtor(Partner partner, String currency);

    List<BasicLoan> getActiveLoansWithCollateralsOfMainDebtor(Partner partner);

    List<BasicLoan> getMainDebtorsOfPartner(Long partnerId);

    String calculateApprovalState(BasicLoan loan);

    /**
     * Takes an amount and a currency string and returns a BigDecimal.
     */
    BigDecimal exchange(BigDecimal currentLimit, String currency);

    Partner getLoanMainDebtorPartner(Long loanId);

    String calculateCurrentLimitApprovalState(BasicLoan basicLoan);

    MultiPurposeLine getMplParent(BasicLoan loan, ModelingEntity modelingEntity);

    List<RealizationRevenue> getRealizationRevenues(BasicLoan basicLoan);

    List<DCRealizationRevenue> getDcRealizationRevenues(DCLoan basicLoan);

    Set<BasicLoan> findAllActiveLoanByCollateralAsset(CollateralAsset asset);

    /**
     * Returns an Iterable rather than a List. showTerminated is a boxed Boolean, so null can be
     * passed.
     */
    Iterable<BasicLoan> getAllLoans(ModelingEntity modeling, Boolean showTerminated);

    <E extends CSDynamicBaseEntity> List<E> fetchAllEntities(Class<E> clazz);

    /**
     * Takes the stage ids as BigDecimal values rather than Long.
     */
    List<BasicLoan> findLoansByStageIds(List<BigDecimal> stageIds);

    /**
     * Returns a Date for the given loan.
     */
    Date getNextReviewDate(BasicLoan basicLoan);
}
