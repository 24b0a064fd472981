package cz.talberia.colman.model.workout;

import cz.talberia.colman.model.partner.Partner;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_COST_AND_REVENUE")
@Inheritance(strategy = InheritanceType.JOINED)
public class CostAndRevenue extends cz.talberia.colman.model.CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    private BigDecimal amountBccy;

    private String description;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTime;

    private String lastUser;

    @ManyToOne(fetch = FetchType.LAZY)
    private Partner partner;

    public BigDecimal getAmountBccy() {
        return amountBccy;
    }

    public void setAmountBccy(BigDecimal amountBccy) {
        this.amountBccy = amountBccy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }
}
