/*
 * Declares the local EJB contract for cadastre synchronization, built around a
 * CadastreSynchronizationComparisonDTO: refreshing it, deriving the property certificates it
 * needs, and telling whether it is an exact match.
 */
package cz.talberia.colmanapi.functionalunit;

import cz.talberia.colman.model.ComparableToRealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.knproxy.CadastreSynchronizationComparisonDTO;

import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code CadastreSynchronizationManagerBean}.
 */
@Local
public interface CadastreSynchronizationManager {

    CadastreSynchronizationComparisonDTO refreshReais(CadastreSynchronizationComparisonDTO cadastreSyncData);

    Set<PropertyCertificate> prepareNecessaryPCs(CadastreSynchronizationComparisonDTO cadastreSyncData);

    /**
     * Compares two ComparableToRealEstate values, and the flag decides whether the OCID check is
     * part of the comparison.
     */
    boolean isSameREAI(ComparableToRealEstate property1, ComparableToRealEstate property2, boolean includeOCIDCheck);

    boolean isExactMatch(CadastreSynchronizationComparisonDTO cadastreSyncData);
}
