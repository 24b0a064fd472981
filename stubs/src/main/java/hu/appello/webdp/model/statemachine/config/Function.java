/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine.config;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.appello.webdp.model.statemachine.StateMachineTransition;

/**
 * A function run by a transition: the business method whose key ends its reference id
 * ({@code <entity descriptor id>/<method key>}), run on the transition's entity.
 */
@Entity(name = "WdpFunction")
@Table(name = "WDP_FUNCTION")
@WebdpModule("wdp")
public class Function extends ModuleSpecificEntityWithGenId {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TRANSITION_ID")
    private StateMachineTransition transition;

    @Column(name = "REFERENCE_ID")
    private String referenceId;

    @Column(name = "ORDER_NO")
    private Integer orderNo;

    public StateMachineTransition getTransition() {
        return transition;
    }

    public void setTransition(StateMachineTransition transition) {
        this.transition = transition;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The business method key: the part of the reference id after its last slash. */
    public String getMethodKey() {
        return referenceId == null ? null : referenceId.substring(referenceId.lastIndexOf('/') + 1);
    }

    public Integer getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(Integer orderNo) {
        this.orderNo = orderNo;
    }
}
