/*
 * Base for partner contacts: every subclass shares the CMS_CONTACT table and is told apart by the
 * DTYPE column. Each subclass inherits the partner link and a generic content string. Being
 * abstract, it is never stored on its own, only as one of its subclasses.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** A contact of a partner (e-mail, phone number or postal address). */
@Entity
@Table(name = "CMS_CONTACT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE", length = 100)
public abstract class Contact extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy many-to-one, so one partner can have any number of contacts.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "CONTACT_CONTENT", length = 4000)
    private String contactContent;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getContactContent() {
        return contactContent;
    }

    public void setContactContent(String contactContent) {
        this.contactContent = contactContent;
    }
}
