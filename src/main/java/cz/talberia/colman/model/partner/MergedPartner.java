/*
 * Keeps one merge as a pair of cluid strings in CMS_MERGED_PARTNER. Both values are plain text
 * rather than references to Partner, so nothing in this mapping ties either of them to an existing
 * Partner row.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Records that the CRM merged a slave client into a master client. */
@Entity
@Table(name = "CMS_MERGED_PARTNER")
public class MergedPartner extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "MASTER_CLUID", length = 4000)
    private String masterCluid;

    @Column(name = "SLAVE_CLUID", length = 4000)
    private String slaveCluid;

    public String getMasterCluid() {
        return masterCluid;
    }

    public void setMasterCluid(String masterCluid) {
        this.masterCluid = masterCluid;
    }

    public String getSlaveCluid() {
        return slaveCluid;
    }

    public void setSlaveCluid(String slaveCluid) {
        this.slaveCluid = slaveCluid;
    }
}
