/*
 * Adds two helpers to AbstractManager: a JPQL runner that splits a large list bound to one named
 * parameter into batches, and a recursive Hibernate initializer. The runner hands each batch to
 * the crud manager's query under paramName and concatenates the results in batch order. The
 * initializer walks an entity's association properties through Hibernate class metadata, descends
 * into the elements of collections, and tracks visited objects by identity so cycles end.
 */
package cz.talberia.colmanejb.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colmanapi.ejb.core.ColmanCrudManager;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every modul-specific abstract class should be derived from this class to have CRUD manager access.
 */

public abstract class ColmanAbstractManager extends AbstractManager implements ColmanCrudManager {
    private static final Logger logger = LoggerFactory.getLogger(ColmanAbstractManager.class);

    /** Maximum number of values bound to the IN parameter in one query. */
    public static final int SPLIT_AFTER_BINDING_COUNT = 100;
    
    /**
     * runJPQLQueryWithLargeInBinding is similar to runJPQLQuery except additional list parameter.
     * If number of list items is larger than {@link #SPLIT_AFTER_BINDING_COUNT} then query is processed in batches
     * and results are joined together.
     */
    
    public <E extends AuditedEntity<?>> List<E> runJPQLQueryWithLargeInBinding(String jpql, Class<E> clazz, String paramName,
            List<?> paramValues) {      
        List<E> result = new ArrayList<E>();
        
        // paramValues must not be null, because its size is read directly.
        int paramSize = paramValues.size();
        
        // A list of exactly 100 values still goes in a single query; only longer lists are split.
        if(paramSize  > SPLIT_AFTER_BINDING_COUNT ) {
            int counter = 0;
            List<Object> params = Lists.newArrayList();
            
            for(Object param : paramValues) {                
                counter++;
                
                params.add(param);
                
                // A batch runs when it reaches 100 values or at the last element; e.g. 250 values
                // run three queries with 100, 100 and 50 values. Duplicates across batches are not
                // removed.
                if(counter % SPLIT_AFTER_BINDING_COUNT == 0 || counter == paramSize) {                                   
                    Map<String, Object> bindParams = Maps.newHashMap();                   
                    
                    bindParams.put(paramName, params);
                    
                    result.addAll(getCrudManager().runJPQLQuery(jpql, clazz, bindParams));
                    
                    // The batch list is cleared and refilled rather than recreated, so each batch
                    // starts empty.
                    params.clear();
                }
            }
        }
        else {
            Map<String, Object> bindParams = Maps.newHashMap();
            bindParams.put(paramName, paramValues);
            
            // In this branch the crud manager's list is returned as it is, not the ArrayList
            // created above.
            result = getCrudManager().runJPQLQuery(jpql, clazz, bindParams);
        }        
        return result;
    }
    
    
    /**
     * Initializes the entity and all its associations; elements of collection associations
     * are initialized recursively.
     * 
     * @param sessionFactory
     * @param entity - entity to run initialize for
     */    
    public void initializeRecursively(SessionFactory sessionFactory, Object entity)
    {
        // An identity-based set treats objects that are equal by equals() but are different
        // instances as distinct, and stops only on a return to the same instance.
        initializeRecursively(sessionFactory, entity, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private void initializeRecursively(SessionFactory sessionFactory, Object entity, Set<Object> visited)
    {
        // add returns false for an instance already visited, which ends recursion on cycles.
        if (!visited.add(entity))
            return;
        try
        {
            if (!Hibernate.isInitialized(entity))
            {
                Hibernate.initialize(entity);
            }
            // A proxy's runtime class may have no metadata, so the lookup retries with the class
            // behind the proxy; an object with no metadata at all ends the walk.
            ClassMetadata classMetadata = sessionFactory.getClassMetadata(entity.getClass());
            if (classMetadata == null)
                classMetadata = sessionFactory.getClassMetadata(HibernateProxyHelper.getClassWithoutInitializingProxy(entity));
            if (classMetadata == null)
                return;

            Type[] types = classMetadata.getPropertyTypes();
            String[] names = classMetadata.getPropertyNames();
            for (int i = 0; i < types.length; i++)
            {
                Type type = types[i];
                // Only association properties are touched; to-one associations are initialized but
                // not descended into, and only collection elements recurse.
                if (type.isAssociationType())
                {
                    String name = names[i];

                    try
                    {
                        Object association = classMetadata.getPropertyValue(entity, name);

                        if (association != null)
                        {
                            if (!Hibernate.isInitialized(association))
                            {
                                Hibernate.initialize(association);
                            }
                            if (association instanceof Collection)
                            {
                                for (Object o : (Collection<?>) association)
                                {
                                    initializeRecursively(sessionFactory, o, visited);
                                }
                            }
                        }
                    }
                    catch (HibernateException he)
                    {
                        logger.error("Cant initialize entity [" + entity + "] association: " + name, he);
                    }
                }
            }
        }
        catch (HibernateException he)
        {
            logger.error("Cant initialize entity: " + entity, he);
        }

    }

}
