package cz.talberia.colman.model.watchdog;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_WATCHDOG_ICO_COLMAN_CLUID_MAP")
public class WatchdogICOColmanCLUIDMap extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CLUID")
    private String cluid;

    @Column(name = "ICO")
    private String ico;

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getIco() {
        return ico;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }
}
