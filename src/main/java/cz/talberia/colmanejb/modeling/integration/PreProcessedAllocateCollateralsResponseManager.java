/*
 * Local EJB contract for preprocessed allocation responses. It offers generic entity lookup and
 * save, lookup by id with the partner loaded, and lookup by client CLUID that returns the stored
 * response as a service response object.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.colman.model.partner.PreProcessedAllocateCollateralsResponse;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.annotation.CustomEJBLookup;

import java.io.Serializable;
import java.util.List;

import javax.ejb.Local;

@Local
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public interface PreProcessedAllocateCollateralsResponseManager {

    <E extends AuditedEntity<?>> List<E> findAll(Class<E> entityClass);

    <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> entityClass, ID id);

    /**
     * Loads the partner together with the response in the same query.
     */
    PreProcessedAllocateCollateralsResponse findWithPartner(Long responseId);

    <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext ctx);

    /**
     * Returns null when no stored response matches the CLUID. XML parsing errors propagate to the
     * caller.
     */
    AllocateCollateralsResponse findByCluid(String cluid) throws Throwable;

}
