/*
 * Authenticates a login by first rejecting non-SSO passwords when configured to, then checking a
 * stored SHA-256 password hash for internal users, and finally loading the user through
 * ColmanUserManager with its user cache bypassed. Before that load it puts a thread-local
 * execution context for the user from CSServiceHeaderHandler.getTrnUser() in place, so the lookup
 * runs under that identity. Every failure of the load step reaches the caller as an
 * AuthenticationException.
 */
package cz.talberia.colmanejb.login;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.IAMServiceWrapper;
import cz.talberia.colmanejb.esbintegration.converter.UserAuthorizationInfoServiceWrapper;
import cz.talberia.colmanejb.service.CSServiceHeaderHandler;

import hu.appello.webdp.api.authentication.exception.AuthenticationException;
import hu.appello.webdp.api.authorization.UserAuthorizationDataManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.authentication.UserAuthenticationHandler;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSCollateralLoginHandler implements UserAuthenticationHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(CSCollateralLoginHandler.class);
	
	private static final String SYSTEM_USER_LOGIN_NAME = "colman"; 
	
	private UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
	private SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
	private RuleExecutor ruleExecutor = EJBHelper.getInstance().getEjb(RuleExecutor.class);
	private UserAuthorizationDataManager authorizationDataManager = EJBHelper.getInstance().getEjb(UserAuthorizationDataManager.class);
	private ColmanUserManager colmanUserManager = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
	private UserAuthorizationInfoServiceWrapper authorizationInfoServiceWrapper = new UserAuthorizationInfoServiceWrapper();
	private IAMServiceWrapper iamServiceWrapper = new IAMServiceWrapper();
	
	/**
	 * Read once per handler instance from application properties, defaulting to false; when true,
	 * only the SSO password constant is accepted.
	 */
	private Boolean disableNonSsoLogin = Boolean.parseBoolean(ApplicationProperties.getProperty("disable_non_sso_login", "false"));

	/**
	 * @see hu.appello.webdp.ejb.authentication.UserAuthenticationHandler#authenticate(java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public User authenticate(String userName, String password, Map<?, ?> params) throws AuthenticationException {
		// With the flag set, any password other than the SSO constant fails here, before any user
		// lookup or hash check.
		if(disableNonSsoLogin && !CSCollateralModuleConstant.SSO_PASSWORD.equals(password)) {
			throw new AuthenticationException("Non-sso login is disabled");
		}
		
		User usr = userManager.findUserByLoginName(userName, false);
		if (usr != null) {
			// Only internal users that carry a stored hash are checked; external users and
			// internal users with a null password go straight to the remote lookup.
			if (User.UserType.INTERNAL.equals(usr.getType()) && usr.getPassword() != null) {
				// The stored value is compared with the SHA-256 hex digest of the given password,
				// so a null or empty password always fails this check.
				if (StringUtils.isEmpty(password) || !usr.getPassword().equals(DigestUtils.sha256Hex(password))) {
					throw new AuthenticationException("Invalid username,password or token!");
				}
			}
		}
		// Lower-casing happens after the local lookup, so that lookup uses the name exactly as
		// typed.
		userName = userName.toLowerCase();
		
		logger.info("Starting authenticate user: " + userName);

		try {
			// Must run before getUserFromCache, because the user manager reads the execution
			// context from the thread-local.
			setSystemUserMethodExecutionContext();
			// Passing false skips the cached User and forces a fresh fetch and role mapping on
			// every login.
			User convertedUser =  colmanUserManager.getUserFromCache(userName, false);
			if (convertedUser == null){
				throw new AuthenticationException("User not found via IAMService: " + userName);
			}
			return convertedUser;
		} catch (AuthenticationException e) {
			throw new AuthenticationException("Authentication uncussess : " + e.getMessage(), e);
		} catch (Exception e) {
			logger.error("cannot get user information over IAMService userName: " + userName, e);
			throw new AuthenticationException("cannot get user information over IAMService userName: " + userName, e);
		}
	}

	/**
	 * @see hu.appello.webdp.ejb.authentication.UserAuthenticationHandler#isUserActive(hu.appello.webdp.model.user.User)
	 */
	@Override
	public boolean isUserActive(User user) {
		// Reports every user as inactive, whatever is passed in.
		return false;
	}
	
	/***
	 * Log-out user
	 * @param user
	 */
	@Override
	public void logout(User user){
	}
	
	/**
	 * Throws NullPointerException if getTrnUser returns null; authenticate turns that into an
	 * AuthenticationException through its generic catch.
	 */
	private void setSystemUserMethodExecutionContext() {
		User systemUser = CSServiceHeaderHandler.getTrnUser();
		MethodExecutionContextTreadLocal.set(new MethodExecutionContext(systemUser.getId()));
	}

}
