/*
 * Collects loans through add and later detaches each of them from the entity manager given at
 * construction, so the manager stops tracking their changes.
 */
package cz.talberia.colmanejb.modeling;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.loan.BasicLoan;

import hu.appello.webdp.model.common.AuditedEntity;

import java.util.List;

import javax.persistence.EntityManager;

public class EntityDetachContext {
    private EntityManager em;
    private List<AuditedEntity<?>> entities = Lists.newArrayList();

    public EntityDetachContext(EntityManager em) {
        this.em = em;
    }

    public void add(BasicLoan entity){
        entities.add(entity);
    }

    /**
     * Unflushed changes to each loan are lost on detach; the list is kept, so calling this again
     * detaches the same loans once more.
     */
    public void detachEntities() {
        for (AuditedEntity<?> entity : entities) {
            em.detach(entity);
        }
    }
}
