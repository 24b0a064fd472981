/*
 * Local EJB contract for validating a modeling: an allocation-run check in blocking and
 * asynchronous form, mandatory-field checks per entity type, and building activation signals for
 * collaterals. Results come back as ValidationResult, and the mandatory-field checks declare
 * IllegalAccessException, the checked exception Java reflection throws on field access.
 */
package cz.talberia.colmanapi.modeling;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.Local;

/**
 * Business interface of {@code ModelValidationBean}.
 */
@Local
public interface ModelValidation {

    /**
     * The Future lets a caller start the run and collect the ValidationResult later through get();
     * the method below is the blocking form.
     */
    Future<ValidationResult> validateAllocationRunAsynch(ModelingEntity modelingEntity);

    ValidationResult validateAllocationRun(ModelingEntity modelingEntity);

    /**
     * Takes any BusinessEntityHolder with a Long id; the additionalMandatoryFields overloads cover
     * collaterals, assets and asset items.
     */
    ValidationResult validateMandatoryFields(BusinessEntityHolder<Long> businessEntityHolder) throws IllegalAccessException;

    ValidationResult additionalMandatoryFields(Collateral collateral) throws IllegalAccessException;

    ValidationResult additionalMandatoryFields(CollateralAsset asset) throws IllegalAccessException;

    ValidationResult additionalMandatoryFields(CollateralAssetItem assetItem) throws IllegalAccessException;

    /**
     * ignoreWarrnings is passed through to decide how warnings count; the second overload drops
     * the ModelingEntity.
     */
    ValidationResult createActivationSignalList(List<Collateral> collaterals, ModelingEntity modelingEntity, boolean ignoreWarrnings);

    ValidationResult createActivationSignalList(List<Collateral> collaterals, boolean ignoreWarrnings);

    /**
     * Writes into a ValidationResult passed in instead of returning one, so a caller can gather
     * the signals of several collaterals in one result.
     */
    void createActivationSignalList(ValidationResult result, Collateral collateral, List<BasicLoan> connectedLoans, boolean ignoreWarrnings);
}
