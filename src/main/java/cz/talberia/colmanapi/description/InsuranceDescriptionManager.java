/*
 * Local EJB contract with one void operation that calculates a description for a given Insurance
 * entity.
 */
package cz.talberia.colmanapi.description;

import cz.talberia.colman.model.insurance.Insurance;

import javax.ejb.Local;

/**
 * Business interface of {@code InsuranceDescriptionManagerBean}.
 */
@Local
public interface InsuranceDescriptionManager {

    void calculateDescription(Insurance insurance);
}
