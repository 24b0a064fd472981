package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Maps a CRM client (cluid) to its trading partner id in a source system; the allocation reads it by name in JPQL. */
@Entity
@Table(name = "CMS_CLIENT_SOURCE_SYSTEM_MAP")
public class ClientSourceSystemMapping extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CLUID", length = 4000)
    private String cluid;

    @Column(name = "TRADING_PARTNER_ID", length = 4000)
    private String tradingPartnerId;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getTradingPartnerId() {
        return tradingPartnerId;
    }

    public void setTradingPartnerId(String tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }
}
