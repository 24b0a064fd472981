package cz.talberia.colman.model.collateralsandassets.security;

import javax.persistence.*;

@Entity
public class Bonds extends cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem {

    private static final long serialVersionUID = 1L;

    private String bondType;

    private String securityName;

    public String getBondType() {
        return bondType;
    }

    public void setBondType(String bondType) {
        this.bondType = bondType;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }
}
