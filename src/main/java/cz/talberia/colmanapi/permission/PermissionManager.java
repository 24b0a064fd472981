/*
 * Local EJB business interface for permission checks, each answered as a Boolean: rights given by
 * aggregated attributes XML under a rule firing context, and rights to a field or a web method of
 * a business entity class. Other checks cover a web method combined with aggregated XML, a web
 * method on a held entity, and whether authorization is enabled at all.
 */
package cz.talberia.colmanapi.permission;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.rule.WebdpRule;

import javax.ejb.Local;

/**
 * Business interface of {@code PermissionManagerBean}.
 */
@Local
public interface PermissionManager {

    Boolean hasRightAggregatedXML(String aggregatedAttributesXml, RuleFiringContextImpl ruleFiringContext);

    Boolean hasRightField(Class businessEntityClass, String fieldName, String aggregatedAttributesXml, RuleFiringContextImpl ruleFiringContext);

    Boolean hasRightWebMethod(Class businessEntityClass, String webMethodName);

    Boolean hasRightWebMethodAndAggregatedXML(Class businessEntityClass, String webMethodName, String aggregatedAttributesXml,RuleFiringContextImpl ruleFiringContext);

    Boolean authorizationEnabled();

    Boolean hasRightWebMethod(Class businessEntityClass,BusinessEntityHolder entity, String webMethodName,WebdpRule.RuleFiringContext context);
}
