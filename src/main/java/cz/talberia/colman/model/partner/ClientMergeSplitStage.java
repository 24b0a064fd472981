/*
 * Persists staging rows for client merge and split, each holding a master and a slave unique
 * client id plus insert and update flags, all as free text up to 4000 characters. It implements
 * StageCommon and adds no logic of its own: values are stored and returned exactly as set, with no
 * link to Partner entities.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.StageCommon;
import javax.persistence.*;

@Entity
@Table(name = "CMS_CLIENT_MERGE_SPLIT_STAGE")
public class ClientMergeSplitStage extends CSDynamicBaseEntity implements StageCommon {

    private static final long serialVersionUID = 1L;

    @Column(name = "UNIQUE_CLIENT_ID_MASTER", length = 4000)
    private String uniqueClientIdMaster;

    @Column(name = "UNIQUE_CLIENT_ID_SLAVE", length = 4000)
    private String uniqueClientIdSlave;

    /**
     * These flags are strings, not booleans, so the stored value is whatever text is written, and
     * no check is made here.
     */
    @Column(name = "INSERT_FLAG", length = 4000)
    private String insertFlag;

    @Column(name = "UPDATE_FLAG", length = 4000)
    private String updateFlag;

    public String getUniqueClientIdMaster() {
        return uniqueClientIdMaster;
    }

    public void setUniqueClientIdMaster(String uniqueClientIdMaster) {
        this.uniqueClientIdMaster = uniqueClientIdMaster;
    }

    public String getUniqueClientIdSlave() {
        return uniqueClientIdSlave;
    }

    public void setUniqueClientIdSlave(String uniqueClientIdSlave) {
        this.uniqueClientIdSlave = uniqueClientIdSlave;
    }

    public String getInsertFlag() {
        return insertFlag;
    }

    public void setInsertFlag(String insertFlag) {
        this.insertFlag = insertFlag;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }
}
