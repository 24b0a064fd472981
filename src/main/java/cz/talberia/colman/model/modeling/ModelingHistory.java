/*
 * JPA entity for one history line of a modeling: the action and entity kind as text, when and by
 * whom it happened, a description, and the model state written as text. The two enums carry texts
 * equal to their constant names, matching the plain string columns. The setters accept any string,
 * so nothing ties a row to an enum value. The class exposes setters only.
 */
package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** A history line of a modeling. */
@Entity
@Table(name = "CMS_MODELING_HISTORY")
public class ModelingHistory extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    public enum EntityTypes {
        /**
         * Each text equals its constant's name, so getText() and name() return the same string.
         * valueOf on a stored entity text gives the constant back only while that holds.
         */
        MODEL("MODEL"), LOAN("LOAN"), MPL_LOAN("MPL_LOAN"), COLLATERAL("COLLATERAL"), ASSET("ASSET"), LOAN_COLLATERAL_LINK("LOAN_COLLATERAL_LINK"), LOAN_MPL_LINK("LOAN_MPL_LINK");

        private final String text;

        EntityTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public enum ActionTypes {
        /**
         * Texts again equal the names; for example, LOAN_RISK_VALUE_MODIFY.getText() returns
         * "LOAN_RISK_VALUE_MODIFY".
         */
        ADD("ADD"), DELETE("DELETE"), LOAN_REPLACE("LOAN_REPLACE"), LOAN_RISK_VALUE_MODIFY("LOAN_RISK_VALUE_MODIFY"), MODEL_STATUS_CHANGE("MODEL_STATUS_CHANGE");

        private final String text;

        ActionTypes(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    @Column(name = "ACTION")
    private String action;

    /**
     * TIMESTAMP keeps the time of day, so several lines written on one date can still be ordered.
     */
    @Column(name = "ACTION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date actionDate;

    @Column(name = "ACTION_USER")
    private String actionUser;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "ENTITY")
    private String entity;

    /**
     * Lazy link. ModelingEntity.modelingHistory maps this side with REMOVE cascade, so history
     * lines are removed along with their model through the entity manager.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MODELING_ENTITY_ID")
    private ModelingEntity modelingEntity;

    /**
     * Stored as text apart from the model's own fields, so it keeps the value written even after
     * the model's state changes.
     */
    @Column(name = "MODELING_ENTITY_STATE")
    private String modelingEntityState;

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public void setActionUser(String actionUser) {
        this.actionUser = actionUser;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setModelingEntity(ModelingEntity modelingEntity) {
        this.modelingEntity = modelingEntity;
    }

    public void setModelingEntityState(String modelingEntityState) {
        this.modelingEntityState = modelingEntityState;
    }
}
