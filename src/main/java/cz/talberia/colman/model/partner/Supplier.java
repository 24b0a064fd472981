/*
 * Maps a partner role under the SUPPLIER discriminator that ties the partner to a corporate
 * movable pledge agreement printout container.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpMovablePledgeAgrContainer;
import javax.persistence.*;

@Entity
@DiscriminatorValue("SUPPLIER")
public class Supplier extends PartnerRole {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy and nullable; since the link is many-to-one, a container can have several suppliers.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUPPLIER_CONTAINER_ID")
    private PrnCorpMovablePledgeAgrContainer container;

    public PrnCorpMovablePledgeAgrContainer getContainer() {
        return container;
    }

    public void setContainer(PrnCorpMovablePledgeAgrContainer container) {
        this.container = container;
    }
}
