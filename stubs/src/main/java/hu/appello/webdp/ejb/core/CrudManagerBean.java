/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.proxy.HibernateProxyHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.model.filter.OrderBy;

/** {@link CrudManager} on the container's entity manager of the persistence unit {@code webdp-ejb}. */
@Stateless
public class CrudManagerBean implements CrudManager {

    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    @Override
    public EntityManager getEntityManager() {
        return numbering(em, EntityManager.class);
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        return numbering(em.getEntityManagerFactory(), EntityManagerFactory.class);
    }

    /**
     * The entity manager or factory as handed out: JPQL given to createQuery may use plain ? placeholders, as
     * runJPQLQuery's does, and they are numbered the same way; the managers a factory creates, and the factory
     * of a manager, are handed out likewise.
     */
    static <T> T numbering(T target, Class<T> type) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if ("createQuery".equals(method.getName()) && args[0] instanceof String) {
                args[0] = numbered((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
            if ("createEntityManager".equals(method.getName())) {
                return numbering((EntityManager) result, EntityManager.class);
            }
            if ("getEntityManagerFactory".equals(method.getName())) {
                return numbering((EntityManagerFactory) result, EntityManagerFactory.class);
            }
            return result;
        }));
    }

    @Override
    public <ID extends Serializable, E> E find(Class<E> clazz, ID id) {
        if (id == null) {
            return null;
        }
        return em.find(clazz, id);
    }

    @Override
    public boolean contains(Object entity) {
        return em.contains(entity);
    }

    @Override
    public <E> List<E> findAll(Class<E> clazz) {
        return em.createQuery("select e from " + em.getMetamodel().entity(clazz).getName() + " e", clazz).getResultList();
    }

    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext) {
        return saveObject(entity);
    }

    /**
     * Persists a new entity (no id yet) or merges one with an id; returns the managed instance. An entity whose
     * row exists is stamped with its last time first: the audit interceptor reads an entity with an id and no last
     * time as a new record, and its merge would insert the row again.
     */
    private <E> E saveObject(E entity) {
        if (entity == null) {
            return null;
        }
        if (em.contains(entity)) {
            return entity;
        }
        Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        if (id == null) {
            em.persist(entity);
            return entity;
        }
        if (entity instanceof AuditedEntity && ((AuditedEntity<?>) entity).getLastTime() == null
                && em.find(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), id) != null) {
            ((AuditedEntity<?>) entity).setLastTime(new java.util.Date());
        }
        return em.merge(entity);
    }

    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean flush, boolean refresh) {
        E saved = save(entity, executionContext);
        if (flush) {
            em.flush();
        }
        if (refresh && saved != null) {
            em.refresh(saved);
        }
        return saved;
    }

    @Override
    public <E> List<E> save(Collection<E> entities, MethodExecutionContext executionContext) {
        return saveBatch(entities, executionContext, false);
    }

    @Override
    public <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext) {
        return saveBatch(entities, executionContext, false);
    }

    @Override
    public <E> List<E> saveBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush) {
        List<E> result = new ArrayList<>();
        if (entities != null) {
            for (E e : entities) {
                result.add(saveObject(e));
            }
        }
        if (flush) {
            em.flush();
        }
        return result;
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext) {
        if (entity == null) {
            return;
        }
        Object managed = em.contains(entity) ? entity
                : (entity.getId() == null ? null : em.find(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), entity.getId()));
        if (managed != null) {
            em.remove(managed);
        }
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(Collection<E> entities, MethodExecutionContext executionContext) {
        if (entities != null) {
            for (E e : new ArrayList<>(entities)) {
                delete(e, executionContext);
            }
        }
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext, boolean flush, boolean clear) {
        delete(entity, executionContext);
        // a clear drops what is not flushed: the removal is written first
        if (flush || clear) {
            em.flush();
        }
        if (clear) {
            em.clear();
        }
    }

    @Override
    public <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext) {
        delete(entities, executionContext);
    }

    @Override
    public <E extends AuditedEntity<?>> void deleteBatch(Collection<E> entities, MethodExecutionContext executionContext, boolean flush) {
        delete(entities, executionContext);
        if (flush) {
            em.flush();
        }
    }

    @Override
    public <E> E merge(E entity) {
        return em.merge(entity);
    }

    @Override
    public void refresh(Object entity) {
        em.refresh(entity);
    }

    @Override
    public void flush() {
        em.flush();
    }

    @Override
    public void clear() {
        em.clear();
    }

    @Override
    public int executeUpdate(String jpql, Object... params) {
        return bind(em.createQuery(numbered(jpql)), params).executeUpdate();
    }

    @Override
    public int executeNativeSql(String sql) {
        return em.createNativeQuery(sql).executeUpdate();
    }

    @Override
    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params) {
        return bind(em.createQuery(numbered(jpql), clazz), params).getResultList();
    }

    @Override
    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params) {
        return bindNamed(em.createQuery(jpql, clazz), params).getResultList();
    }

    @Override
    public <E> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params, int firstResult, int maxResults) {
        TypedQuery<E> q = bindNamed(em.createQuery(jpql, clazz), params);
        q.setFirstResult(firstResult);
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        return q.getResultList();
    }

    @Override
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, int firstResult, int numberOfResults, Class<E> clazz, Object... params) {
        TypedQuery<E> q = bind(em.createQuery(numbered(jpql), clazz), params);
        q.setFirstResult(firstResult);
        if (numberOfResults > 0) {
            q.setMaxResults(numberOfResults);
        }
        return q.getResultList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> runJPQLQuery(String jpql, Object... params) {
        return bind(em.createQuery(numbered(jpql)), params).getResultList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> runJPQLQuery(String jpql, Map<String, Object> params) {
        return bindNamed(em.createQuery(jpql), params).getResultList();
    }

    @Override
    public <E> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Object... params) {
        List<E> result = runJPQLQuery(jpql, clazz, params);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public <E> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Map<String, Object> params) {
        List<E> result = runJPQLQuery(jpql, clazz, params);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public <T> T runJPQLQueryWithSingleResult(String jpql, Object... params) {
        List<T> result = runJPQLQuery(jpql, params);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> runSQLQuery(String sql, Object... params) {
        Query q = em.createNativeQuery(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
        }
        return q.getResultList();
    }

    @Override
    public <E> List<E> findByExpression(Class<?> clazz, Expression filter, List<OrderBy> orderBy, Map<String, Object> params,
            List<Join> joins, Integer firstResult, Integer maxResults, boolean distinct) {
        StringBuilder jpql = new StringBuilder("select ").append(distinct ? "distinct " : "").append("e from ")
                .append(em.getMetamodel().entity(clazz).getName()).append(" e");
        if (joins != null) {
            Map<String, String> aliases = new HashMap<>();
            int i = 0;
            List<Join> expanded = new ArrayList<>();
            for (Join join : joins) {
                // A path through a collection needs a join of each step first (a.b.c: a, a.b, a.b.c).
                for (int d = join.getPropertyId().indexOf('.'); d >= 0; d = join.getPropertyId().indexOf('.', d + 1)) {
                    String prefix = join.getPropertyId().substring(0, d);
                    if (expanded.stream().noneMatch(j -> j.getPropertyId().equals(prefix))) {
                        expanded.add(new Join(prefix, join.getJoinType(), join.isFetch()));
                    }
                }
                if (expanded.stream().noneMatch(j -> j.getPropertyId().equals(join.getPropertyId()))) {
                    expanded.add(join);
                }
            }
            for (Join join : expanded) {
                String path = join.getPropertyId();
                int dot = path.lastIndexOf('.');
                String owner = dot < 0 ? "e" : aliases.getOrDefault(path.substring(0, dot), "e." + path.substring(0, dot));
                String alias = "j" + i++;
                aliases.put(path, alias);
                jpql.append(join.getJoinType() == Join.JoinType.INNER ? " join " : " left join ")
                        .append(join.isFetch() ? "fetch " : "")
                        .append(owner).append('.').append(dot < 0 ? path : path.substring(dot + 1)).append(' ').append(alias);
            }
        }
        if (filter != null) {
            jpql.append(" where ").append(filter.toJpql("e"));
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            jpql.append(" order by ");
            for (int i = 0; i < orderBy.size(); i++) {
                jpql.append(i > 0 ? ", " : "").append("e.").append(orderBy.get(i).getPropertyId())
                        .append(orderBy.get(i).isAscending() ? " asc" : " desc");
            }
        }
        @SuppressWarnings("unchecked")
        TypedQuery<E> q = bindNamed(em.createQuery(jpql.toString(), (Class<E>) clazz), params);
        if (firstResult != null) {
            q.setFirstResult(firstResult);
        }
        if (maxResults != null) {
            q.setMaxResults(maxResults);
        }
        return q.getResultList();
    }

    /** Numbers the plain {@code ?} placeholders outside string literals: {@code ?1, ?2, ...}. */
    static String numbered(String jpql) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        boolean inString = false;
        for (int i = 0; i < jpql.length(); i++) {
            char c = jpql.charAt(i);
            if (c == '\'') {
                inString = !inString;
            }
            sb.append(c);
            if (c == '?' && !inString && (i + 1 >= jpql.length() || !Character.isDigit(jpql.charAt(i + 1)))) {
                sb.append(++n);
            }
        }
        return sb.toString();
    }

    private static <Q extends Query> Q bind(Q q, Object... params) {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
        }
        return q;
    }

    private static <Q extends Query> Q bindNamed(Q q, Map<String, Object> params) {
        if (params != null) {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                q.setParameter(p.getKey(), p.getValue());
            }
        }
        return q;
    }
}
