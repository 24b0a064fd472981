/*
 * Maps one partner role under the SECURITY_ADMINISTRATOR discriminator, tying the partner to a
 * security pledge printout container.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import javax.persistence.*;

@Entity
@DiscriminatorValue("SECURITY_ADMINISTRATOR")
public class SecurityAdministrator extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy many-to-one, so several administrators can share one container, and the container loads
     * only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECURITY_ADMINISTRATOR_CONTAINER_ID")
    private PrnSecurityPledgeContainer container;

    public PrnSecurityPledgeContainer getContainer() {
        return container;
    }

    public void setContainer(PrnSecurityPledgeContainer container) {
        this.container = container;
    }
}
