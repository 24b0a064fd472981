/*
 * Stateless session bean with an empty post-construct hook and no business methods.
 */
package cz.talberia.colmanejb.valuation.realestatevaluation;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;

@Stateless
public class RealEstateEvaluationManagerBean {

    @PostConstruct
    public void init() {
    }
}
