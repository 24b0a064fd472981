/*
 * Concrete reduction entity, whose columns all come from ReductionGen.
 */
package cz.talberia.colman.model.valuation;

import javax.persistence.*;

@Entity
public class Reduction extends ReductionGen {

    private static final long serialVersionUID = 1L;
}
