/*
 * Concrete JPA entity that takes all its mapped columns from OtherAgreementGen.
 */
package cz.talberia.colman.model.collateralsandassets;

import javax.persistence.*;

@Entity
public class OtherAgreement extends OtherAgreementGen {

    private static final long serialVersionUID = 1L;
}
