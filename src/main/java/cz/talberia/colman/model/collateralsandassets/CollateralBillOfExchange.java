package cz.talberia.colman.model.collateralsandassets;

import javax.persistence.*;

@Entity
public class CollateralBillOfExchange extends Collateral {

    private static final long serialVersionUID = 1L;
}
