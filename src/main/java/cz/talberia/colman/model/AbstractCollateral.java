package cz.talberia.colman.model;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import java.util.Date;
import javax.persistence.*;

/** Common view of a collateral and an other agreement (the watchdog works on both). */
@MappedSuperclass
public abstract class AbstractCollateral extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public abstract String getAgreementNumber();

    /** The collateral this agreement belongs to (a collateral is its own). */
    public abstract Collateral getCollateral();

    public abstract Date getExtRegistrationFrom();

    public abstract void setExtRegistrationFrom(Date extRegistrationFrom);

    public abstract String getPledgeRegistrarEntryNo();

    public abstract void setPledgeRegistrarEntryNo(String pledgeRegistrarEntryNo);

    public abstract Date getSealDate();

    public abstract void setSealDate(Date sealDate);
}
