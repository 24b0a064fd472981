/*
 * Plain interface, with no EJB annotation, declaring a JPQL runner that binds a value list to one
 * named IN parameter, and a recursive initialization that takes a Hibernate SessionFactory.
 */
package cz.talberia.colmanapi.ejb.core;

import hu.appello.webdp.model.common.AuditedEntity;

import java.util.List;

import org.hibernate.SessionFactory;

/**
 * Methods the beans built on {@code ColmanAbstractManager} offer.
 */
public interface ColmanCrudManager {

    <E extends AuditedEntity<?>> List<E> runJPQLQueryWithLargeInBinding(String jpql, Class<E> clazz, String paramName, List<?> paramValues);

    void initializeRecursively(SessionFactory sessionFactory, Object entity);
}
