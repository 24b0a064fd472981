/*
 * Entity subtype of Evaluation that adds no columns of its own.
 */
package cz.talberia.colman.model.valuation;

import javax.persistence.*;

@Entity
public class SecurityValuation extends Evaluation {

    private static final long serialVersionUID = 1L;
}
