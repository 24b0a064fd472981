package cz.talberia.colman.model.modeling;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.HasPartner;
import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.persistence.*;

/** A modeling of a partner's loans, collaterals and assets; its change items are applied when it is activated. */
@Entity
@Table(name = "CMS_MODELING_ENTITY")
public class ModelingEntity extends CSDynamicBaseEntity implements ConvertibleToGraph, HasPartner {

    private static final long serialVersionUID = 1L;

    /** Model states in approval order; the priority ranks them (CREATED lowest). */
    public enum State {
        CREATED(1), proposed(2), approved(3), activated(4);

        private final int priority;

        State(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        /** The state a model reaches after this one, or null after activation. */
        public State getNextState() {
            return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
        }
    }

    /**
     * For a model in the key state, the states of the partner's other models that take over its
     * change items: changes flow from a model to the models behind it in the approval order.
     */
    public static final Map<State, List<State>> synchronizedStates;

    static {
        Map<State, List<State>> map = new EnumMap<>(State.class);
        for (State state : State.values()) {
            List<State> behind = new ArrayList<>();
            for (State other : State.values()) {
                if (other.getPriority() < state.getPriority()) {
                    behind.add(other);
                }
            }
            map.put(state, Collections.unmodifiableList(behind));
        }
        synchronizedStates = Collections.unmodifiableMap(map);
    }

    @Column(name = "APPLICATION_NUMBER")
    private String applicationNumber;

    // Deleting a model (newModelFromProposed, discardProposedModel) removes what still points at it; its
    // change items go in the database (ChangeItem.model), so their copies in other models stay.
    @OneToMany(mappedBy = "model")
    private Set<ChangeItem> changeItems = new HashSet<>();

    /** The model's collateral ids as text; ModelingManagerBean's SQL matches a collateral id in it. */
    @Column(name = "COLLATERALS", length = 4000)
    private String collaterals;

    @Transient
    private List<String> forcedToViewLoanIds = new ArrayList<>();

    @Column(name = "IT_A_MODEL_BY_SELECTED_PARTNER")
    private boolean itAModelBySelectedPartner;

    @Column(name = "MODEL_NAME")
    private String modelName;

    @OneToMany(mappedBy = "modelingEntity", cascade = CascadeType.REMOVE)
    private Set<ModelingElementRelation> modelingElementRelations = new HashSet<>();

    @OneToMany(mappedBy = "modelingEntity", cascade = CascadeType.REMOVE)
    private Set<ModelingHistory> modelingHistory = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Transient
    private Set<BasicLoan> selectedActiveLoansInModeling = new HashSet<>();

    @Column(name = "SOURCE_SYSTEM_ID")
    private String sourceSystemID;

    @Column(name = "STATE_CHANGE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date stateChangeDate;

    public String getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(String applicationNumber) {
        this.applicationNumber = applicationNumber;
    }

    public Set<ChangeItem> getChangeItems() {
        return changeItems;
    }

    public List<String> getForcedToViewLoanIds() {
        return forcedToViewLoanIds;
    }

    public boolean isItAModelBySelectedPartner() {
        return itAModelBySelectedPartner;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Set<ModelingElementRelation> getModelingElementRelations() {
        return modelingElementRelations;
    }

    public void setModelingElementRelations(Set<ModelingElementRelation> modelingElementRelations) {
        this.modelingElementRelations = modelingElementRelations;
    }

    public Set<ModelingHistory> getModelingHistory() {
        return modelingHistory;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public Set<BasicLoan> getSelectedActiveLoansInModeling() {
        return selectedActiveLoansInModeling;
    }

    public void setSourceSystemID(String sourceSystemID) {
        this.sourceSystemID = sourceSystemID;
    }

    public Date getStateChangeDate() {
        return stateChangeDate;
    }

    public void setStateChangeDate(Date stateChangeDate) {
        this.stateChangeDate = stateChangeDate;
    }
}
