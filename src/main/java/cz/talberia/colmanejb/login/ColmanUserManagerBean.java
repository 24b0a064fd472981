/*
 * Loads users from the IAM service wrapper, adds organisation-unit structure and role assignments
 * to the ColmanUser, maps those assignments through a configurable rule onto platform UserRole
 * entities, saves the results, and caches them by lower-case login name. getUserFromCache is the
 * main path: remote fetch, then the optional org structure from a shared cache cleared at most
 * hourly, then role assignments that are either cached or rebuilt through roleMapping,
 * executeRoleMappingRule and findWebdpUserRoles, then persistence and caching. getColmanUser
 * layers fallbacks over it: ColmanUser cache, full load, database, then a plain remote fetch. The
 * caches are only set in init, so every lookup depends on the container having run it.
 */
package cz.talberia.colmanejb.login;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.authorization.CSCollateralRoleAssignmentIds;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.Fault;
import cz.talberia.colman_siam0002.bom.v02.service.steering.party.UserId;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.ApplicationSystemModuleId;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.ApplicationSystemModuleIds;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsRequest;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.GetUserRoleAssignmentsResponse;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.ObjectFactory;
import cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.UserRoleAssignmentDomainId;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.IAMServiceWrapper;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.UserAuthorizationInfoServiceWrapper;

import hu.appello.webdp.api.authentication.exception.AuthenticationException;
import hu.appello.webdp.api.authorization.UserAuthorizationDataManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.menu.MenuManager;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.authorization.ModuleRole;
import hu.appello.webdp.model.authorization.UserRole;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ColmanUserManagerBean extends AbstractManager implements ColmanUserManager {

    private static final Logger logger = LoggerFactory.getLogger(ColmanUserManagerBean.class);

    /**
     * Names a system property whose value is the rule to fire; if the property is missing, the
     * rule name below is used instead.
     */
    private static final String ROLE_MAPPING_RULE_SYSTEM_PROPERTY_ID = "cscollateral/roleMappingRule/roleMappingRule";
    private static final String DEFAULT_ROLE_MAPPING_RULE_NAME = "roleMappingRule";

    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private UserAuthorizationDataManager userAuthorizationDataManager;
    @EJB
    private MenuManager menuManager;
    @EJB
    private UserManager userManager;
    @EJB
    private SystemPropertyManager systemPropertyManager;
    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private UniversalLanguageManager universalLanguageManager;

    /**
     * Platform User keyed by lower-case login name; filled by getUserFromCache and by the last
     * fallback of getColmanUser.
     */
    private WebdpCache<String, User> userCacheByName;
    /**
     * ColmanUser companion to the User cache, with the same keys, filled in the same places.
     */
    private WebdpCache<String, ColmanUser> colmanUserCacheByName;
    /**
     * Maps an org unit id to a pair of superordinated and subordinated unit lists; shared by all
     * users of that unit and cleared at most once an hour.
     */
    private WebdpCache<String, Pair<List<String>, List<String>>> organizationUnitStructure;
    /**
     * Role assignment ids keyed by lower-case login name; only read back when the caller asks for
     * cache use.
     */
    private WebdpCache<String, CSCollateralRoleAssignmentIds> roleAssignmentIds;
    
    private IAMServiceWrapper serviceWrapper;
    private UserAuthorizationInfoServiceWrapper authorizationInfoServiceWrapper;

    /**
     * Role reference names per platform user id; rewritten whenever executeRoleMappingRule
     * replaces a user's roles.
     */
    private WebdpCache<Long, Set<String>> userRolesCacheByUserId;
    
    /**
     * Caches are looked up here because cacheManager is injected only after the constructor has
     * run.
     */
    @PostConstruct
    public void init()
    {
    	serviceWrapper = new IAMServiceWrapper(); 
    	//this initialization can't be done in constructor, because constructor is called before cache manager initialization
    	authorizationInfoServiceWrapper = new UserAuthorizationInfoServiceWrapper();
    	userCacheByName = cacheManager.getCache("User By Name");
    	colmanUserCacheByName = cacheManager.getCache("User User By Name");
    	organizationUnitStructure = cacheManager.getCache("Organization Unit Structure");
    	roleAssignmentIds = cacheManager.getCache("Role Assignment Ids");
        userRolesCacheByUserId = cacheManager.getCache(USER_ROLES_CACHE_NAME);
    }
    
    /**
     * Time of the last clear of the org structure cache; null means it was never cleared, so the
     * first org-structure lookup clears it.
     */
    private Date organizationUnitStructureDeleteTime = null;
    public static final String USER_ROLES_CACHE_NAME = "UserData roles by user id";


    /**
     * With useCache false the User cache is ignored and the user is always fetched remotely; with
     * true a cached User is returned as is and the ColmanUser is neither loaded nor cached.
     */
    @Override
    public User getUserFromCache(String userName, boolean useCache) throws AuthenticationException {
        userName = userName.toLowerCase();
        Assert.notNull(userName, "The userId must be not null");
        // When authorization_enabled is true, roles come from the remote role service and the
        // mapping rule; otherwise the User is only saved.
        Boolean authEnabled = new Boolean(ApplicationProperties.getProperty("authorization_enabled","false"));
        User user = useCache ? userCacheByName.get(userName) : null;
        ColmanUser colmanUser = null;
        if (user == null){
            try {
                Pair<User, ColmanUser> userResponsePair = serviceWrapper.getUser(userName);
                user = userResponsePair.getFirst();
                colmanUser = userResponsePair.getSecond();
                synchronized (colmanUser){
                    String property = ApplicationProperties.getProperty("user_org_structure", "false");
                    if (Boolean.parseBoolean(property)){
                        // Clears when the last clear is more than one hour old: with a clear at
                        // 10:00 and now 11:05, 10:00 is before 10:05, so the cache is cleared;
                        // with a clear at 10:30 it is not.
                        if (organizationUnitStructureDeleteTime == null ||
                                organizationUnitStructureDeleteTime.before(new Date(System.currentTimeMillis() - (1000 * 60 * 60))) )
                        {
                            organizationUnitStructureDeleteTime = new Date();
                            organizationUnitStructure.clear();
                        }
                        // On a miss the service wrapper fills the user's org fragment and the pair
                        // stores those lists for the unit; on a hit the shared lists are copied
                        // onto this user.
                        Pair<List<String>, List<String>> orgUnitStructure = organizationUnitStructure.get(colmanUser.getOrgUnitId());
                        if (orgUnitStructure == null){
                            serviceWrapper.setColmanUserOrgStructureFragment(colmanUser);
        
                            orgUnitStructure = new Pair<List<String>,List<String>>(colmanUser.getSuperOrdinatedOrgUnits(), colmanUser.getSubOrdinatedOrgUnits());
                            organizationUnitStructure.put(colmanUser.getOrgUnitId(), orgUnitStructure);
                        }
                        else
                        {
                            colmanUser.setSuperOrdinatedOrgUnits(orgUnitStructure.getFirst());
                            colmanUser.setSubOrdinatedOrgUnits(orgUnitStructure.getSecond());
                        }
                        logger.info("Logged user subordinates: " +  StringUtils.collectionToCommaDelimitedString(colmanUser.getSubOrdinatedOrgUnits()));
                        logger.info("Logged user superordinates: " +  StringUtils.collectionToCommaDelimitedString(colmanUser.getSuperOrdinatedOrgUnits()));
                    }
             
                    CSCollateralRoleAssignmentIds csCollateralRoleAssignmentIds = roleAssignmentIds.get(userName);
                    // Cached assignments are reused only when cache use is requested, and they
                    // never replace assignments the user already carries; otherwise the mapping is
                    // rebuilt or the user is saved.
                    if (useCache && csCollateralRoleAssignmentIds != null){
                        if (colmanUser.getCollateralRoleAssignmentIds() == null){
                            colmanUser.setCollateralRoleAssignmentIds(csCollateralRoleAssignmentIds);
                        }
                    } else {
                        if (authEnabled){
                        	// roleMapping throws AuthenticationException when the rule yields no
                        	// roles; the catch below rewraps it, so nothing gets cached.
                        	colmanUser = roleMapping(colmanUser,user.getLoginName(),user);
                        	roleAssignmentIds.put(userName, colmanUser.getCollateralRoleAssignmentIds());
                        } else {
                            userManager.saveUser(user, new MethodExecutionContext(User.SYSTEM_USER));
                        }          
                        
                    }
                }
                // The ColmanUser from the remote response is saved under the system user context
                // on every remote fetch, whichever role branch ran.
                getCrudManager().save(userResponsePair.getSecond(), new MethodExecutionContext(User.SYSTEM_USER));
            }	catch (AuthenticationException e){
                throw new AuthenticationException("Authentication uncussess : " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("cannot get user information over IAMService userName: " +userName, e);
                throw new AuthenticationException("cannot get user information over IAMService userName: " +userName, e);
            }
            // Both caches are filled only after every step above has succeeded; any exception
            // leaves them untouched.
            if(user!=null){
            	userCacheByName.put(userName, user);
            	colmanUserCacheByName.put(userName, colmanUser);
            }
        } 
        
        return user;
    }
    
    /**
     * Always calls the remote service, with no cache use or persistence; a null name returns null,
     * and a remote Fault becomes a BaseException.
     */
    public ColmanUser getUserData(String userName)
    {
        if(userName == null) return null;
        userName = userName.toLowerCase();
        ColmanUser colmanUser = null;
        try {
            colmanUser = serviceWrapper.getUser(userName).getSecond();
            return colmanUser;
        } catch (Fault fault) {
            throw new BaseException(fault.getMessage(), fault);
        }
    }

    /**
     * Lookup order: ColmanUser cache, full load through getUserFromCache, database by username,
     * then a plain remote fetch without role mapping.
     */
    @Override
    public ColmanUser getColmanUser(String userName){
        Assert.notNull(userName, "The userId must be not null");
        userName = userName.toLowerCase();
        ColmanUser colmanUser = colmanUserCacheByName.get(userName);
        
        if (colmanUser == null){
        	
        	 try {
                 // Errors from the full load are logged and swallowed so that the database and
                 // remote fallbacks can still run.
                 getUserFromCache(userName,false);
                 colmanUser = colmanUserCacheByName.get(userName);
             } catch (Exception e) {
                 logger.error("cannot get user information over IAMService userName: " +userName, e);
             }     
            if (colmanUser == null){ //try the database
                colmanUser = this.findColmanUserByName(userName);
            }
            // The last fallback saves both objects under the thread-local execution context, so a
            // context must already be set on this thread.
            if (colmanUser == null){ // try the IAM service
            	Pair<User, ColmanUser> userResponsePair = null;
            	 try {
                     userResponsePair = serviceWrapper.getUser(userName);
                     User user = userResponsePair.getFirst();
                     colmanUser = userResponsePair.getSecond();
                     this.save(colmanUser, MethodExecutionContextTreadLocal.get());
                     userManager.saveUser(user, MethodExecutionContextTreadLocal.get());
                     colmanUserCacheByName.put(userName, colmanUser);
                     userCacheByName.put(userName, user);
                 } catch (Fault fault) {
                     throw new BaseException(fault.getMessage(), fault);
                 } 
            } else {
            	// A database hit is put into the cache so the next call skips the full load and
            	// the query.
            	colmanUserCacheByName.put(userName, colmanUser);
            }
        }
        return colmanUser;
    }
    
    @Override
    public ColmanUser findColmanUserByName(String username){
    	// The positional parameter is bound to username, which callers here pass already
    	// lower-cased.
    	return runJPQLQueryWithSingleResult("select distinct user from ColmanUser user where user.username = ?", ColmanUser.class, username);
	}
    
    public Collection<ModuleRole> getAllModuleRoles(){
    	// The fetch join loads each role's rights in the same query; distinct removes the
    	// duplicate rows that the join produces.
    	return runJPQLQuery("select distinct r from ModuleRole r left join fetch r.rights mr ", ModuleRole.class);
    }
    
    public ColmanUser findColmanUserByEmployeeNumber(String employeeNumber){
		return runJPQLQueryWithSingleResult("SELECT DISTINCT user FROM ColmanUser user WHERE user.employeeNumber = ?", ColmanUser.class, employeeNumber);
	}

    /**
     * The module id string is split on commas into one module entry per part, so "A,B" gives two
     * entries and an empty string gives one entry with an empty id.
     */
    private GetUserRoleAssignmentsRequest createGetUserRoleAssignmentsRequest(String moduleId,int domainId,String clientSegment,String userName)
    {
        ObjectFactory of = new ObjectFactory();
        ApplicationSystemModuleIds applicationSystemModuleIds = of.createApplicationSystemModuleIds();

        //we can set multiple moduleIds separated by ","
        String[] split = moduleId.split(",");

        for (String moduleIdPart:split)
        {
            ApplicationSystemModuleId applicationSystemModuleId = of.createApplicationSystemModuleId();
            applicationSystemModuleId.setModuleId(moduleIdPart);
            applicationSystemModuleIds.getApplicationModule().add(applicationSystemModuleId);
        }


        UserRoleAssignmentDomainId userRoleAssignmentDomainId = of.createUserRoleAssignmentDomainId();
        userRoleAssignmentDomainId.setDomainId(domainId);

        cz.talberia.colman_siam0002.bom.v02.service.steering.party.ObjectFactory of2 = new cz.talberia.colman_siam0002.bom.v02.service.steering.party.ObjectFactory();
        UserId userId = of2.createUserId();
        userId.setUsername(userName);

        GetUserRoleAssignmentsRequest getUserRoleAssignmentsRequest = of.createGetUserRoleAssignmentsRequest();
        getUserRoleAssignmentsRequest.setApplicationModules(applicationSystemModuleIds);
        getUserRoleAssignmentsRequest.setRoleAssignmentDomain(userRoleAssignmentDomainId);
        getUserRoleAssignmentsRequest.setUser(userId);

        return getUserRoleAssignmentsRequest;

    }
    
    private ColmanUser roleMapping(ColmanUser colmanUser, String userName,User webdpUser)
            throws cz.talberia.colman_siam0002.services.userauthorizationinfoservice.v02_01.Fault, AuthenticationException {

        //1. Get user role assignments for user

        logger.info("Getting user role assignments for user " + webdpUser.getName());
        // Module ids come from the integration-prefixed property, defaulting to an empty string;
        // domain id, segment and lower-case user name go into the request as given.
        GetUserRoleAssignmentsResponse getUserRoleAssignmentsResponse =  authorizationInfoServiceWrapper.
        		getUserRoleAssignments(createGetUserRoleAssignmentsRequest(
                        ApplicationProperties.getPrefixedProperty("integration",
                                "UserAuthorizationInfoService.moduleIds", ""),
                        92, "segment", userName));

        // The remote response is converted into the collateral model and attached to the user
        // before the rule name is resolved.
        CSCollateralRoleAssignmentIds convertedRoleAssigmentIds = ModelConversationHandler.getInstance()
                .convert(getUserRoleAssignmentsResponse, CSCollateralRoleAssignmentIds.class);

        //2. Set res ids to collateral user model
        colmanUser.setCollateralRoleAssignmentIds(convertedRoleAssigmentIds);

        String roleMappingRuleName;
        try {
            // A missing system property is not an error; the default rule name is used.
            roleMappingRuleName = systemPropertyManager.getSystemProperty(ROLE_MAPPING_RULE_SYSTEM_PROPERTY_ID).getValue();
        } catch (SystemPropertyNotFoundException e) {
            roleMappingRuleName = DEFAULT_ROLE_MAPPING_RULE_NAME;
        }

        //3. Execute role mapping rule
        return executeRoleMappingRule(colmanUser, roleMappingRuleName, convertedRoleAssigmentIds,webdpUser);
    }

    private ColmanUser executeRoleMappingRule(ColmanUser colmanUser, String ruleName,
    		CSCollateralRoleAssignmentIds convertedRoleAssigmentIds,User webdpUser) throws AuthenticationException {

        logger.info("Execute rule " + ruleName);
        colmanUser.setBusinessEntityDescriptorId("cscollateral/" + ColmanUser.class.getSimpleName());
        colmanUser.setCollateralRoleAssignmentIds(convertedRoleAssigmentIds);
        try {
            colmanUser = (ColmanUser) ruleExecutor.fireRule(ruleName, colmanUser, new RuleFiringContextImpl(User.SYSTEM_USER));
            // Duplicates are removed through a HashSet, so order is lost: a result of [A, B, A]
            // becomes two entries in no fixed order.
            List<String> result = Lists.newArrayList(Sets.newHashSet(colmanUser.getRuleExecutionResult()));
            colmanUser.getCollateralRoleAssignmentIds().setRoleAssigmentIds(result);
            logger.info("Result of rule execute: " + result);

            //set webdpuser roles
            boolean needRefreshWDPuser = false;
            // Refresh is needed when the user has no role set, has more roles than the rule
            // produced, or lacks any trimmed result id; roles {A,B} with result [A,C] refresh
            // because C is missing, and roles {A,B,C} with result [A,B] refresh because 3 > 2.
            if (webdpUser.getUserRoles() != null){
                if (webdpUser.getUserRoles().size() <= colmanUser.getCollateralRoleAssignmentIds().getRoleAssigmentIds().size()){
                    for (String roleAssignmentId : colmanUser.getCollateralRoleAssignmentIds().getRoleAssigmentIds()) {
                        boolean found = false;
                        for (String userRole : webdpUser.getUserRoles()) {
                            if (userRole.equals(roleAssignmentId.trim())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            needRefreshWDPuser = true;
                            break;
                        }
                    }
                } else {
                    needRefreshWDPuser = true;
                }
            } else {
                needRefreshWDPuser = true;
            }

            if (needRefreshWDPuser){
                // Names with no matching UserRole entity drop out here, so the saved role names
                // can be fewer than the rule result.
                List<UserRole> userRoles =  findWebdpUserRoles(result);
                if (webdpUser.getUserRoles() != null){
                    webdpUser.getUserRoles().clear();
                } else {
                    webdpUser.setUserRoles(new HashSet<String>());
                }
                List<String> roleNames = new ArrayList<String>();
                for (UserRole role : userRoles){
                	role.getUsers().add(webdpUser); //the user-role relation is kept on both sides
                    roleNames.add(role.getReferenceName());
                }
                webdpUser.getUserRoles().addAll(roleNames);
                // Both sides of the relation are saved, then the per-id role cache is overwritten
                // so later reads match the new roles.
                userManager.saveUser(webdpUser, new MethodExecutionContext(User.SYSTEM_USER));
                getCrudManager().saveBatch(userRoles,new MethodExecutionContext(User.SYSTEM_USER));
                userRolesCacheByUserId.put(webdpUser.getId(), new HashSet<String>(roleNames));
                logger.info("Webdp user roles: " + userRoles);
            }

            // The menu manager is notified on every successful rule run, whether or not the roles
            // changed.
            menuManager.userAuthenticate((webdpUser.getLoginName()));
            // An empty rule result fails the login only after any role rewrite above has already
            // been saved.
            if (result.size() == 0){
                logger.info("User does not have any roles in colman : " + colmanUser.getUsername());
                throw new AuthenticationException("User does not have any roles in colman : " + colmanUser.getUsername());
            }
        } catch (AuthenticationException exp){
            throw exp;
        }

        catch (Exception e) {
            Lists.newArrayList();
            logger.error("Rule execute error: ", e);
            throw new AuthenticationException("Rule execute error: " + e.getMessage(), e);
        }
        return colmanUser;
    }

    /**
     * A null list is treated as empty and names are trimmed; an empty set skips the IN query and
     * returns an empty list, and query failures become a BaseException.
     */
    private List<UserRole> findWebdpUserRoles(List<String> webdpUserRoleNames) {
        Set<String> roleNames = webdpUserRoleNames != null ? Sets.newHashSet(Iterables.transform(webdpUserRoleNames, new Function<String, String>() {
                                public String apply(String s) {
                                    return s.trim();
                                }
                            })
        ) : Sets.newHashSet();
        List<UserRole> userRoles = Lists.newArrayList();
        try {
            userRoles = roleNames.isEmpty() ? Lists.<UserRole>newArrayList() :
            		getEntityManager().createQuery("select distinct ur from UserRole ur where ur.referenceName in :roleNames", UserRole.class).setParameter("roleNames", roleNames).getResultList();
        } catch (Exception e){
            throw new BaseException("Cannot load user roles: " + e.getMessage(), e);
        }
        return userRoles;
    }

}
