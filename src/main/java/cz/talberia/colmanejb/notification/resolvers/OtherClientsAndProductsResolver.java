/*
 * Summarizes other partners and their loans from the "otherClientsAndProducts#Map" entry. The text
 * opens with a fixed Czech lead-in and then gives "partner description - agreement numbers" per
 * partner, joined by ", " in the map's key order. A null additionalInfo, a missing key or an empty
 * map each yield "".
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;

import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Map;
import java.util.Set;

@NotificationResolverDescriptor(id="otherClientsAndProducts")
public class OtherClientsAndProductsResolver implements NotificationResolver {
    
    @Override
    public String resolve(TaskNotification taskNotification, BusinessEntityHolder<?> objectToNotifyAbout, Map<String, Object> additionalInfo) {
        
        StringBuilder result = new StringBuilder();
        
        // The double negative means: continue only when additionalInfo is non-null and contains
        // the key.
        if ( !(additionalInfo == null || !additionalInfo.containsKey("otherClientsAndProducts#Map")) ) {
            Map<Partner, Set<BasicLoan>> otherClientsAndProducts = (Map<Partner, Set<BasicLoan>>) additionalInfo.get("otherClientsAndProducts#Map");
            if (otherClientsAndProducts.keySet().isEmpty()) {
                return result.toString();
                
            }
            // The lead-in comes before the first partner only. Partners P1 {L1, L2} and P2 {L3}
            // give "lead-in P1 - L1, L2, P2 - L3".
            for(Partner onePartner : otherClientsAndProducts.keySet()) {
                if (result.length() > 0) {
                    result.append(", ");
                    
                }
                else if (result.length() == 0) {
                    result.append("Také se vztahuje k následujícím klientům a produktům: ");
                    
                }
                
                result.append(onePartner.getDescription() + " - " + getBasicLoansDescription(otherClientsAndProducts.get(onePartner)));
                
            }
            
        }
        
        return result.toString();
        
    }
    
    /**
     * Joins agreement numbers with ", " in set iteration order; an empty set gives "".
     */
    private String getBasicLoansDescription(Set<BasicLoan> loans) {
        StringBuilder sb = new StringBuilder();
        for(BasicLoan oneLoan : loans) {
            if (sb.length() > 0) {
                sb.append(", ");
                
            }
            sb.append(oneLoan.getLoanAgreementNumber());
            
        }
        return sb.toString();
        
    }
}
