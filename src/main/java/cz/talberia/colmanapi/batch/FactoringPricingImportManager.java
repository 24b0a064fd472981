/*
 * Local EJB contract that processes one factoring receivables price stage row by id and returns
 * that row.
 */
package cz.talberia.colmanapi.batch;

import cz.talberia.colman.model.valuation.FactoringReceivablesPriceStage;

import javax.ejb.Local;

/**
 * Business interface of {@code FactoringPricingImportManagerBean}.
 */
@Local
public interface FactoringPricingImportManager {

    FactoringReceivablesPriceStage processFactoringReceivablesPrice (Long id);
}
