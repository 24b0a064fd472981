/*
 * Local EJB contract for generating test data: a functional unit for a new asset id, its asset
 * items, its Pladgers, and a functional-unit merge case for a new asset id.
 */
package cz.talberia.colmanapi.valuation.realestatevaluation;

import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;

import javax.ejb.Local;

/**
 * Business interface of {@code EvaluationTestDataGeneratorManagerBean}.
 */
@Local
public interface EvaluationTestDataGeneratorManager {

    FunctionalUnit generateFunctionalUnit(String newAssetId);

    void setFunctionalUnitAssetItems(FunctionalUnit functionalUnit);

    void createPladgers(FunctionalUnit functionalUnit);

    void generateFunctionalUnitFunctionalUnitMerge(String newAssetId);
}
