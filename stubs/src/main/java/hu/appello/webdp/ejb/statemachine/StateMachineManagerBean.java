/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.statemachine;

import javax.ejb.Stateless;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;

import org.hibernate.Hibernate;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.statemachine.FunctionExecutor;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.statemachine.TransitionExecutionContext;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.annotation.ModuleUtils;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.model.statemachine.EntityInfo;
import hu.appello.webdp.model.statemachine.StateMachine;
import hu.appello.webdp.model.statemachine.StateMachineTransition;
import hu.appello.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.appello.webdp.model.statemachine.config.Function;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.BeanUtils;

/** {@link StateMachineManager} over the state machine rows. */
@Stateless
public class StateMachineManagerBean implements StateMachineManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private FunctionExecutor functionExecutor;

    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    /** The machine of the entity's descriptor, else of the nearest entity superclass that has one, else the default machine. */
    @Override
    public StateMachine getStateMachine(BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext context) {
        if (entity.getBusinessEntityDescriptorId() != null) {
            DefaultStateMachine own = ownMachine(entity.getBusinessEntityDescriptorId());
            if (own != null) {
                return own;
            }
        }
        for (Class<?> c = Hibernate.getClass(entity); c != null && c != Object.class; c = c.getSuperclass()) {
            DefaultStateMachine own = ownMachine(ModuleUtils.getModulAndEntityUrlForEntity(c));
            if (own != null) {
                return own;
            }
        }
        return machineFor(null);
    }

    @Override
    public StateMachine getStateMachine(BusinessEntityDescriptor descriptor, WebdpRule.RuleFiringContext context) {
        return machineFor(descriptor.getId());
    }

    private DefaultStateMachine ownMachine(String descriptorId) {
        List<DefaultStateMachine> own = em.createQuery("select m from DefaultStateMachine m where m.entityDescriptorId = ?1", DefaultStateMachine.class)
                .setParameter(1, descriptorId).getResultList();
        return own.isEmpty() ? null : own.get(0);
    }

    /** The machine of the descriptor, else the default machine. */
    private DefaultStateMachine machineFor(String descriptorId) {
        DefaultStateMachine own = descriptorId == null ? null : ownMachine(descriptorId);
        if (own != null) {
            return own;
        }
        List<DefaultStateMachine> dflt = em.createQuery("select m from DefaultStateMachine m where m.entityDescriptorId is null", DefaultStateMachine.class)
                .getResultList();
        if (dflt.isEmpty()) {
            throw new BaseException("No state machine for " + descriptorId + " and no default state machine");
        }
        return dflt.get(0);
    }

    @Override
    public StateMachineTransitionInstance startTransition(BusinessEntityHolder<?> entity, String stateMachineEntityId, String transitionId,
            TransitionExecutionContext context, boolean composite) {
        StateMachineTransition transition = transition(stateMachineEntityId, transitionId);
        String state = entity.getId() == null ? null : entity.getState();
        if (transition.getFromState() == null ? entity.getId() != null && entity.getState() != null
                : !transition.getFromState().equals(state)) {
            throw new BaseException("Transition " + transition.getId() + " does not start from state " + state + " of " + entity);
        }
        StateMachineTransitionInstance instance = new StateMachineTransitionInstance(entity, stateMachineEntityId, transition.getReferenceName(),
                context == null ? null : context.getUserId());
        instance.setEntityInfo(new EntityInfo());
        instance.setComposite(composite);
        if (context != null) {
            context.setTransitionId(transition.getReferenceName());
            context.setBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
            context.setEntityId(entity.getId() == null ? null : entity.getId().toString());
            if (entity.getId() != null && context.getEntityBeforeSave() == null) {
                Object stored = em.find(Hibernate.getClass(entity), entity.getId());
                if (stored != null) {
                    context.setEntityBeforeSave((BusinessEntityHolder<?>) BeanUtils.cloneBean(stored));
                }
            }
        }
        return instance;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public StateMachineTransitionInstance finishTransition(StateMachineTransitionInstance instance, TransitionExecutionContext context) {
        StateMachineTransition transition = getTransitionDefinition(instance);
        BusinessEntityHolder<?> entity = instance.getEntity();
        enter(entity, transition);
        MergeHelper.getInstance().beforeMerge(instance, context == null ? null : context.getAssociationModificationInfo(), false);
        boolean saved = false;
        for (Function function : transition.getConfiguration().getPostFunctions()) {
            Object result = functionExecutor.executeFunction(function, instance, context);
            // the stored entity may be of another class of the input's entity hierarchy (a new Loan stored as an Overdraft)
            if (result instanceof BusinessEntityHolder && entityRoot(result).equals(entityRoot(instance.getEntity()))) {
                instance.setEntity((BusinessEntityHolder<?>) result);
            }
            // a save or delete function has stored the entity's fate: it is not saved again
            saved |= function.getMethodKey() != null && (function.getMethodKey().startsWith("save") || function.getMethodKey().startsWith("delete"));
        }
        if (!saved && entity instanceof AuditedEntity) {
            instance.setEntity((BusinessEntityHolder<?>) crudManager.save((AuditedEntity) instance.getEntity(), null));
        } else if (instance.getEntity() != entity) {
            // a save function that works on the stored entity returns that one: it takes the to-state too
            enter(instance.getEntity(), transition);
        }
        // an automatic transition ("...-auto") from the new state follows unless the rule of its name answers false
        for (StateMachineTransition auto : em.find(DefaultStateMachine.class, instance.getStateMachineEntityId()).getTransitions()) {
            if (auto.getReferenceName().endsWith("-auto") && auto.getFromState() != null && auto.getFromState().equals(transition.getToState())
                    && !Boolean.FALSE.equals(ruleExecutor.fireRule(auto.getReferenceName(), instance.getEntity(), null))) {
                if (context != null) {
                    context.setEntityBeforeSave(null);
                }
                StateMachineTransitionInstance next = startTransition(instance.getEntity(), instance.getStateMachineEntityId(), auto.getReferenceName(), context, false);
                next.setEntityInfo(instance.getEntityInfo());
                return finishTransition(next, context);
            }
        }
        return instance;
    }

    /** The topmost {@code @Entity} class of the object's class, else its own class. */
    private static Class<?> entityRoot(Object object) {
        Class<?> root = Hibernate.getClass(object);
        for (Class<?> c = root; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Entity.class)) {
                root = c;
            }
        }
        return root;
    }

    /** Puts the entity into the transition's to-state. */
    private static void enter(BusinessEntityHolder<?> entity, StateMachineTransition transition) {
        entity.setState(transition.getToState());
        if (entity instanceof AuditedEntity) {
            AuditedEntity<?> audited = (AuditedEntity<?>) entity;
            audited.setLastTransition(transition.getReferenceName());
            audited.setLastTime(new Date());
            if (audited.getBusinessEntityDescriptorId() == null) {
                audited.setBusinessEntityDescriptorId(ModuleUtils.getModulAndEntityUrlForEntity(Hibernate.getClass(entity)));
            }
        }
    }

    @Override
    public StateMachineTransition getTransitionDefinition(StateMachineTransitionInstance instance) {
        return transition(instance.getStateMachineEntityId(), instance.getTransitionId());
    }

    private StateMachineTransition transition(String stateMachineEntityId, String transitionId) {
        DefaultStateMachine machine = em.find(DefaultStateMachine.class, stateMachineEntityId);
        StateMachineTransition t = machine == null ? null : machine.getTransition(transitionId);
        if (t == null) {
            throw new BaseException("No transition " + transitionId + " in state machine " + stateMachineEntityId);
        }
        return t;
    }

    @Override
    public List<String> getEnabledTransitionIds(String businessEntityDescriptorId, Long entityId, WebdpRule.RuleFiringContext context) {
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        Object entity = descriptor == null || entityId == null ? null : em.find(descriptor.getJavaClass(), entityId);
        String state = entity instanceof BusinessEntityHolder ? ((BusinessEntityHolder<?>) entity).getState() : null;
        List<String> ids = new ArrayList<>();
        for (StateMachineTransition t : machineFor(businessEntityDescriptorId).getTransitions()) {
            if (t.getFromState() != null && t.getFromState().equals(state)) {
                ids.add(t.getId());
            }
        }
        return ids;
    }
}
