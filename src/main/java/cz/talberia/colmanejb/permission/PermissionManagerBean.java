/*
 * Answers permission checks by combining a global on/off switch, user-level transition
 * authorization and rule-based checks on partner attributes. Every check first lazily reads the
 * authorization_enabled property into a static string shared by all bean instances, and returns
 * true unless that string parses as true. When enabled, web-method checks ask the user
 * authorization manager about a transition named from the business entity id and method name.
 * Field checks consult white and black field lists, and attribute checks fire a named rule per
 * deserialized PartnerAttributes entry.
 */
package cz.talberia.colmanejb.permission;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.partner.PartnerAttributes;
import cz.talberia.colmanapi.permission.PermissionManager;
import cz.talberia.colmanapi.permission.PermissionUtil;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.authorization.AuthorizationData;
import hu.appello.webdp.api.authorization.UserAuthorizationManager;
import hu.appello.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.rule.WebdpRule;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class PermissionManagerBean extends AbstractManager implements PermissionManager {

    private static final Logger logger = LoggerFactory.getLogger(PermissionManagerBean.class);

    @EJB
    RuleExecutor ruleExecutor;

    @EJB
    UserAuthorizationManager userAuthorizationManager;

    @EJB
    BusinessEntityManager businessEntityManager;

    /**
     * Name of the rule fired for each PartnerAttributes entry; its result is cast to Boolean, so
     * the rule has to return one.
     */
    private static final String  partnerAttributesRight = "partnerAttributesRight";
    /**
     * Cached property value, filled by whichever check runs first and never reset, so later
     * changes to the property are not picked up here.
     */
    private static String authorizationEnabled;
    /**
     *
     * @param aggregatedAttributesXml (must contain XML list of PartnerAttributes class )
     * @return Boolean
     */
    @Override
    public Boolean hasRightAggregatedXML(String aggregatedAttributesXml, RuleFiringContextImpl ruleFiringContext){
        if (authorizationEnabled == null){
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled","false");
        }
        if (Boolean.parseBoolean(authorizationEnabled)){
            // A null XML is treated as one default PartnerAttributes, so the rule still fires
            // once; otherwise the XML is deserialized and cast to a list of PartnerAttributes.
            List<PartnerAttributes> partnerAttributes = new ArrayList<>();
            if (aggregatedAttributesXml == null){
                partnerAttributes.add(new PartnerAttributes());
            }else{
                partnerAttributes =  (List<PartnerAttributes>)EntityUtils.fromXml(aggregatedAttributesXml);
            }
            Boolean hasRight = false;
            // an empty list is evaluated with default attributes
            if (partnerAttributes.size() == 0){
                partnerAttributes.add(new PartnerAttributes());
            }
            // Access is granted if any entry passes, and the loop stops at the first true result:
            // with entries giving false, true, false only two rules fire and true is returned,
            // while if all fail the last result, false, is returned.
            for(PartnerAttributes attributes : partnerAttributes){
                hasRight = (Boolean)ruleExecutor.fireRule(partnerAttributesRight,attributes, ruleFiringContext);
                if (hasRight){
                    break;
                }
            }
            return hasRight;
        }else{
            return true;
        }
    }

    @Override
    public Boolean hasRightField(Class businessEntityClass, String fieldName, String aggregatedAttributesXml, RuleFiringContextImpl ruleFiringContext) {
        if (authorizationEnabled == null){
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled","false");
        }
        if (Boolean.parseBoolean(authorizationEnabled)){
            // Both lists are looked up by the business entity id of the class; a field visible
            // according to them is allowed without firing any rule, while a hidden field falls
            // back to the partner-attribute check on the given XML.
            List<String> permissionWhiteFieldList = PermissionUtil.getPermissionFieldList(Boolean.TRUE,businessEntityManager.getBusinessEntity(businessEntityClass).getId());
            List<String> permissionBlackFieldList = PermissionUtil.getPermissionFieldList(Boolean.FALSE,businessEntityManager.getBusinessEntity(businessEntityClass).getId());
            if (!PermissionUtil.isVisible(fieldName, permissionWhiteFieldList, permissionBlackFieldList)){
                return hasRightAggregatedXML(aggregatedAttributesXml,ruleFiringContext);
            }
        }
        return true;
    }

    /**
     *
     * @param businessEntityClass
     * @param webMethodName
     * @return Boolean - if is over authorization manager
     */
    @Override
    public Boolean hasRightWebMethod(Class businessEntityClass, String webMethodName){
        if (authorizationEnabled == null){
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled","false");
        }
        if(Boolean.parseBoolean(authorizationEnabled)){
            // The user id comes from the thread-local execution context, which must be set for the
            // current thread. The transition name is the entity id, a slash and the method name,
            // so id 12 and method save give 12/save; any non-null AuthorizationData counts as
            // permission.
            return userAuthorizationManager.authorize(MethodExecutionContextTreadLocal.get().getUserId(),
                        new TransitionAccessAuthorizable(businessEntityManager.getBusinessEntity(businessEntityClass).getId() +
                            "/" + webMethodName)) != null;
        }else{
            return true;
        }
    }

    /**
     *
     * @param businessEntityClass
     * @param webMethodName
     * @param aggregatedAttributesXml - list of instances
     * @return Boolean
     */
    @Override
    public Boolean hasRightWebMethodAndAggregatedXML(Class businessEntityClass, String webMethodName, String aggregatedAttributesXml,RuleFiringContextImpl ruleFiringContext){
        if (authorizationEnabled == null){
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled","false");
        }
        if(Boolean.parseBoolean(authorizationEnabled)){
            // The && short-circuits, so the attribute rules fire only after the web-method
            // transition is authorized.
            return this.hasRightWebMethod(businessEntityClass,webMethodName) && this.hasRightAggregatedXML(aggregatedAttributesXml,ruleFiringContext);
        }else{
            return true;
        }
    }

    public Boolean authorizationEnabled(){
        if (authorizationEnabled == null){
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled","false");
        }
        return Boolean.parseBoolean(authorizationEnabled);
    }

    /**
     *
     * @param businessEntityClass
     * @param entity
     * @param webMethodName
     * @param context
     * @return false if user is not permitted
     */
    public Boolean hasRightWebMethod(Class businessEntityClass,BusinessEntityHolder entity, String webMethodName,WebdpRule.RuleFiringContext context) {

        // A holder without a descriptor id gets one derived from its runtime class; this runs
        // before the switch is read, so it happens even when authorization is disabled.
        if (entity != null && entity.getBusinessEntityDescriptorId() == null) {
            entity.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(entity.getClass()));
        }

        if (authorizationEnabled == null) {
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled", "false");
        }
        if (Boolean.parseBoolean(authorizationEnabled)) {
            AuthorizationData authorize = userAuthorizationManager
                    .authorize(MethodExecutionContextTreadLocal.get().getUserId(),
                            new TransitionAccessAuthorizable(businessEntityManager.getBusinessEntity(businessEntityClass)
                                    .getId() + "/" + webMethodName));
            if (authorize != null) {
                // Without a rule firing context only the transition is checked and the entity
                // itself is not examined.
                if (context == null){
                    return true;
                }else{
                    try {
                        // The entity-level check goes through an EJBHelper lookup rather than the
                        // injected field and signals refusal by throwing
                        // UnauthorizedAccessException, which is logged at trace level and ends in
                        // false below.
                        EJBHelper.getInstance().getEjb(UserAuthorizationManager.class).authorizeBusinessEntity(authorize, entity, context);
                        return true;
                    } catch (UnauthorizedAccessException e) {
                        logger.trace("user does not have to check entiy :" + e.getMessage());
                    }
                }
            }
            // Reached when the transition is not authorized or the entity check threw.
            return false;
        } else {
            return true;
        }
    }

}
