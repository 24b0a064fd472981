package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_MODELING_HISTORY")
public class ModelingHistory extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public enum EntityTypes { MODEL, LOAN, MPL_LOAN, COLLATERAL, ASSET, LOAN_COLLATERAL_LINK, LOAN_MPL_LINK }

    public enum ActionTypes { ADD, DELETE, LOAN_REPLACE, LOAN_RISK_VALUE_MODIFY, MODEL_STATUS_CHANGE }

    @Column(name = "ACTION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date actionDate;

    @Column(name = "ACTION_USER")
    private String actionUser;

    @Column(name = "DESCRIPTION")
    private String description;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    private ModelingEntity modelingEntity;

    @Column(name = "MODELING_ENTITY_STATE")
    private String modelingEntityState;

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public String getActionUser() {
        return actionUser;
    }

    public void setActionUser(String actionUser) {
        this.actionUser = actionUser;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ModelingEntity getModelingEntity() {
        return modelingEntity;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    public String getModelingEntityState() {
        return modelingEntityState;
    }

    public void setModelingEntityState(String modelingEntityState) {
        this.modelingEntityState = modelingEntityState;
    }
}
