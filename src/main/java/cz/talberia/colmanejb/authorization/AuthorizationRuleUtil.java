package cz.talberia.colmanejb.authorization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.permission.PermissionManager;

import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.List;

/**
 * Static rule helpers registered under the "colman" rule function container. All state is static
 * and shared by every caller.
 */
@RuleFunctionContainer("colman")
public class AuthorizationRuleUtil {

    /**
     * Raw value of the "authorization_enabled" property. It is null until first read and then
     * cached for the life of the class, so later property changes are not picked up.
     */
    private static String authorizationEnabled = null;

    /**
     * Resolved once, when the class loads, and shared by all calls.
     */
    private static PermissionManager permissionManager = EJBHelper.getInstance()
            .getEjb(PermissionManager.class);

    private static ModelingManager modelingManager = EJBHelper.getInstance()
            .getEjb(ModelingManager.class);

    /**
     *  Private constructor
     */
    private AuthorizationRuleUtil() {}

    /**
     *  PermissionManager role check
     *
     * @param user - colman User
     * @param roleId - roleId
     * @return true if the roleId exist in user
     */
    public static Boolean exist(final ColmanUser user, final String roleId) {
        // A null user or an empty role id gives false instead of an exception.
        if (user == null || StringUtils.isEmpty(roleId)) {
            return false;
        }
        // Locks on the user because hasRight replaces the role list under the same monitor. A
        // check therefore never sees a half-replaced list.
        synchronized (user) {
            if (user.getCollateralRoleAssignmentIds() == null) {
                return false;
            }
            return user.getCollateralRoleAssignmentIds().contains(roleId);
        }
    }

    /**
     *  PermissionManager = roleDecision util
     *
     * @param user - colman User
     * @param roleId - roleId
     * @return true if the roleId exist in user
     */
    public static Boolean existRole(final ColmanUser user, final String roleId) {
        if (user == null || StringUtils.isEmpty(roleId)) {
            return false;
        }
        synchronized (user) {
            // A user that has never passed through hasRight may have no assignment-ids holder yet.
            // That case counts as not having the role.
            if (user.getCollateralRoleAssignmentIds() == null) {
                return false;
            }
            return user.getCollateralRoleAssignmentIds().contains(roleId);
        }
    }

    /**
     *  Tells whether the authorization is turned on or not
     *
     * @return verdict about it is enabled or not
     */
    public static Boolean authorizationEnabled() {
        // Missing property defaults to "false". Only "true" (any case) enables authorization, so
        // values such as "yes" or "1" leave it off.
        if (authorizationEnabled == null) {
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled", "false");
        }
        return Boolean.parseBoolean(authorizationEnabled);
    }
    /**
     *  Checks the right of the user to the entity
     *
     * @param entity - LOAN || COLLATERAL || INSURANCE || PARTNER || COLLATERAL_ASSET
     * @param colmanUser - colmanUser
     * @param user @WebdbUser
     * @param languageCode - language code
     * @return true - have right
     */
    public static Boolean hasRight(final AuditedEntity entity, final ColmanUser colmanUser, final User user, final String languageCode) {
        //check Config if it enabled
        if (authorizationEnabled == null) {
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled", "false");
        }
        //syncron synchronized for custom role id set
        synchronized (colmanUser) {

            // When authorization is off, nothing below runs and the method falls through to return
            // true.
            if (Boolean.parseBoolean(authorizationEnabled)) {
                // Roles are copied only when the user has at least one. With no roles, any ids
                // stored on the colmanUser by an earlier call are cleared.
                if (user.getUserRoles() != null && user.getUserRoles().size() != 0) {
                    List<String> roles = Lists.newArrayList();
                    //user role
                    for (String role : user.getUserRoles()) {
                        roles.add(role);
                    }
                    //colman user Collateral Role Assignment Ids null
                    if (colmanUser.getCollateralRoleAssignmentIds() == null) {
                        // Creates the holder so the role list can be set on it without a further
                        // null check.
                        colmanUser.setCollateralRoleAssignmentIds(new CSCollateralRoleAssignmentIds());
                    }
                    //set the new role
                    colmanUser.getCollateralRoleAssignmentIds().setRoleAssigmentIds(roles);
                } else if (colmanUser.getCollateralRoleAssignmentIds() != null) {
                    colmanUser.getCollateralRoleAssignmentIds().setRoleAssigmentIds(Lists.<String>newArrayList());
                }
                //use the system user when the user id is null
                Long userId = user.getId() == null ? User.SYSTEM_USER: user.getId();
                //create new fire context
                RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(userId);
                // Ensures the map exists before the colmanUser is put into it.
                if (ruleFiringContext.getCustomVariables() == null) {
                    ruleFiringContext.setCustomVariables(Maps.<String, Object>newHashMap());
                }
                //set object
                ruleFiringContext.getCustomVariables().put("colmanUser", colmanUser);
                //get the aggregated attributes xml of the entity
                String aggregatedAttributesXml = null;
                // Only these five entity types carry aggregated attributes. Any other type passes
                // a null xml to the permission manager.
                if (entity instanceof BasicLoan) {
                    aggregatedAttributesXml = ((BasicLoan)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Collateral) {
                    aggregatedAttributesXml = ((Collateral)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Insurance) {
                    aggregatedAttributesXml = ((Insurance)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Partner) {
                    aggregatedAttributesXml = ((Partner)entity).getAggregatedAttributesXml();
                } else if (entity instanceof CollateralAsset) {
                    aggregatedAttributesXml = ((CollateralAsset)entity).getAggregatedAttributesXml();
                }
                // The verdict comes from the permission manager evaluating the entity's xml with
                // the colmanUser in the context.
                return permissionManager.hasRightAggregatedXML(aggregatedAttributesXml, ruleFiringContext);
            }
        }
        // Reached only when authorization is disabled, so every entity is allowed.
        return true;
    }

    /**
    *  Checks the right of the WebdpUser to the entity

    * @param entity -  LOAN || COLLATERAL || INSURANCE || PARTNER || COLLATERAL_ASSET
    * @param user - webdpUser
    * @return true - have right to read
    */
    public static Boolean hasRight(final AuditedEntity entity, final User user) {
        //check config if it enabled
        if (authorizationEnabled == null) {
            authorizationEnabled = ApplicationProperties.getProperty("authorization_enabled", "false");
        }
        //get ColmanUserManager
        ColmanUserManager service = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
        //get colman User
        ColmanUser colmanUser = service.getColmanUser(user.getLoginName());
        //synchronized, customRole id set
        synchronized (colmanUser) {
            //if the authorization is enabled
            if (Boolean.parseBoolean(authorizationEnabled)) {
                //get language code
                String languageCode = "en";
                // Falls back to "en" when the user has no language code.
                if (user.getLanguageCode() != null) {
                    languageCode = user.getLanguageCode();
                }
                if (user.getUserRoles() != null && user.getUserRoles().size() != 0) {
                    List<String> roles = Lists.newArrayList();
                    //add roles to list
                    for (String role : user.getUserRoles()) {
                        roles.add(role);
                    }
                    //create the role assignment ids when missing
                    if (colmanUser.getCollateralRoleAssignmentIds() == null) {
                        colmanUser.setCollateralRoleAssignmentIds(new CSCollateralRoleAssignmentIds());
                    }
                    //set the list
                    colmanUser.getCollateralRoleAssignmentIds().setRoleAssigmentIds(roles);
                }
                //create context with  user id
                RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(user.getId());
                //set object
                if (ruleFiringContext.getCustomVariables() == null) {
                    ruleFiringContext.setCustomVariables(Maps.<String, Object>newHashMap());
                }

                ruleFiringContext.getCustomVariables().put("colmanUser", colmanUser);
                //get the aggregated attributes xml of the entity
                String aggregatedAttributesXml = null;
                if (entity instanceof BasicLoan) {
                    aggregatedAttributesXml = ((BasicLoan)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Collateral) {
                    aggregatedAttributesXml = ((Collateral)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Insurance) {
                    aggregatedAttributesXml = ((Insurance)entity).getAggregatedAttributesXml();
                } else if (entity instanceof Partner) {
                    aggregatedAttributesXml = ((Partner)entity).getAggregatedAttributesXml();
                } else if (entity instanceof CollateralAsset) {
                    aggregatedAttributesXml = ((CollateralAsset)entity).getAggregatedAttributesXml();
                }
                return permissionManager.hasRightAggregatedXML(aggregatedAttributesXml, ruleFiringContext);
            }
        }
        return true;
    }

    /**
     * Return Modeling Entity by id
     * @param modelingId - modeling id
     * @return the repository object
     */
    public static ModelingEntity getModelingEntityById(final Long modelingId) {
        // Loads the entity eagerly by id.
        return modelingManager.findEagerlyModelingEntityById(modelingId);
    }

}
