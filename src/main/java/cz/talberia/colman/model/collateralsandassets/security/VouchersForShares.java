package cz.talberia.colman.model.collateralsandassets.security;

import javax.persistence.*;

@Entity
public class VouchersForShares extends SecurityAssetItem {

    private static final long serialVersionUID = 1L;
}
