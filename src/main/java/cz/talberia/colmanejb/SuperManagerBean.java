/*
 * Loads one entity by id, fetching the chosen associations in the same JPQL query.
 */
package cz.talberia.colmanejb;

import cz.talberia.colmanapi.SuperManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class SuperManagerBean extends AbstractManager implements SuperManager{

    private static final Logger logger = LoggerFactory.getLogger(SuperManagerBean.class);

    @EJB BusinessEntityManager businessEntityManager;
    
    public <E extends AuditedEntity<?>> E superFetch(Long entityId, Class<E> entityClass, String... fetchables) {
        // With fetchables owner and items, this builds "select distinct x from Foo x left join
        // fetch x.owner ownery left join fetch x.items itemsy where x.id = ?". The distinct
        // keyword removes the duplicate roots that collection fetch joins produce, and with no
        // fetchables only the where clause is added.
        String query = "select distinct x from " + entityClass.getSimpleName() + " x ";
        for (String field : fetchables) {
             query += "left join fetch x."+ field +" " + field +"y ";
        }
        query += "where x.id = ?";
        return runJPQLQueryWithSingleResult(query, entityClass, entityId);        
    }
}
