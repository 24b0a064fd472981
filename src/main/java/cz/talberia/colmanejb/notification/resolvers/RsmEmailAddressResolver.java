/*
 * Builds a comma-separated string of RSM e-mail addresses for a task notification, registered as
 * the resolver with id rsmEmailAddress. The method checks the notification's insurance,
 * collateral, asset and client in that order and uses only the first one that is set. Insurance
 * and asset notifications are first expanded into their linked collaterals, and a bare collateral
 * is expanded into main-debtor partners through two JPQL queries. Addresses are gathered into a
 * set, so repeats collapse, and when none of the four is set the result is an empty string.
 */
package cz.talberia.colmanejb.notification.resolvers;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@NotificationResolverDescriptor(id = "rsmEmailAddress")
public class RsmEmailAddressResolver implements NotificationResolver {

	/**
	 * Both managers are looked up once, when the resolver instance is created, and are shared by
	 * every branch of resolve.
	 */
	private final CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
	private final CollateralManager collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);

	@Override
    public String resolve(TaskNotification notification, BusinessEntityHolder<?> entity, Map<String, Object> customAttrs) {		
		// A hash set drops an address that several collaterals or partners share, but its
		// iteration order, and so the order in the output string, is not fixed.
		Set<String> emails = Sets.newHashSet();

		//Insurance
		if (notification.getInsurance() != null){
	   		InsuranceManager insuranceManager = EJBHelper.getInstance().getEjb(InsuranceManager.class);
	   		List<Collateral> collateralList = insuranceManager.getCollateralsForInsurance(notification.getInsurance(), true);

	   		//Add emails to HashSet
	   		for (Collateral collateral : collateralList) {
			    // For insurance-linked collaterals only main-debtor RSM addresses are gathered,
			    // never provider ones.
			    emails.addAll(collateralManager.getRsmEmailsForMainDebtors(collateral));
			}
		} else if (notification.getCollateral() != null) {
			emails.addAll(getEveryRsmEmail(notification.getCollateral()));
		}
		//Asset
		else if (notification.getAsset() != null) {	
			// Event ids containing 3027 or 3028 also pull in collateral-provider RSMs. For
			// example, such an event on a guarantee asset yields providers only, while on any
			// other asset it yields both debtors and providers.
			boolean needCollateralProvidersToo = notification.getEventId().contains("3027") || notification.getEventId().contains("3028");
			boolean onlyCollateralProviders = needCollateralProvidersToo && notification.getAsset() instanceof GuaranteeAsset;
			CollateralAssetManager collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
			List<Collateral> collateralList = collateralAssetManager.findCollateralsForAsset(notification.getAsset());

	   		for (Collateral collateral : collateralList) {
	   			if (onlyCollateralProviders) {
	   				emails.addAll(collateralManager.getRsmEmailsForProviders(collateral));
    			} else {
    				emails.addAll(collateralManager.getRsmEmailsForMainDebtors(collateral));
    				if (needCollateralProvidersToo) {
    					emails.addAll(collateralManager.getRsmEmailsForProviders(collateral));
    				}
    			}
			}
		}    
		//Client
		else if (notification.getClient() != null) {
			// The single client is wrapped in a one-element list so the list-based lookup can be
			// reused.
			emails.addAll(collateralManager.getRsmEmailsFor(Arrays.asList(notification.getClient())));
		}
		StringBuilder sb = new StringBuilder();
		for (String email : emails) {
			// The comma goes only before the second and later addresses, so {a, b} gives "a,b" and
			// a single address is returned alone.
			if (sb.length() != 0) {
				sb.append(",");
			}
			
			sb.append(email);
		}
		
		return sb.toString();
    }

    /**
     * Collects main-debtor partners reached through loan-collateral links and through relation
     * change items, then maps them to RSM addresses. Each query is DISTINCT on its own, but the
     * two results are concatenated, so a partner found by both appears twice. The caller's set
     * removes the repeated addresses.
     */
    private List<String> getEveryRsmEmail(Collateral collateral){
    	//rsm emails for collaterals connected to approved loan
    	List<Partner> partners = crudManager.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral JOIN collateral.loanCollateralLinks link JOIN link.loan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner partner WHERE collateral=?", Partner.class, collateral);
    	
    	//rsm emails for collaterals depending in loans depending on loans approved loan
    	partners.addAll(crudManager.runJPQLQuery("SELECT DISTINCT partner FROM Collateral collateral JOIN collateral.relationChangeItems link JOIN link.basicLoan loan JOIN loan.mainDebtor mainDebtor JOIN mainDebtor.partner partner WHERE collateral=?", Partner.class, collateral));
    	
    	return collateralManager.getRsmEmailsFor(partners);
    }
    
}
