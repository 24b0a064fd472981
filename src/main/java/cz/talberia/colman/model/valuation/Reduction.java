package cz.talberia.colman.model.valuation;

import javax.persistence.*;

@Entity
public class Reduction extends cz.talberia.colman.model.valuation.ReductionGen {

    private static final long serialVersionUID = 1L;
}
