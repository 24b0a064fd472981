/*
 * Saves a participant together with its deputy and the contact details that hang off both. The
 * deputy's initialized addresses, phone number and email are saved first, then the deputy, then
 * the participant's own initialized details, and the participant last. This way every referenced
 * entity has been saved before the entity that points to it. The manager bean is looked up once
 * per instance, in the constructor.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colmanapi.documents.ELNNVManager;

import hu.appello.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.appello.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.appello.webdp.model.annotation.BusinessMethodContainer;
import hu.appello.webdp.model.annotation.BusinessMethodDescriptor;
import hu.appello.webdp.model.common.BusinessMethodType;
import hu.appello.webdp.util.EJBHelper;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BusinessMethodContainer(businessEntityClass = ELNNVParticipant.class)
public class ELNNVParticipantBusinessMethods {

    private static final Logger log = LoggerFactory.getLogger(ELNNVParticipantBusinessMethods.class.getName());

    /**
     * Filled in the constructor through EJBHelper and shared by every save method this instance
     * creates.
     */
    private ELNNVManager elnnvManager;

    public ELNNVParticipantBusinessMethods() {
        this.elnnvManager = EJBHelper.getInstance().getEjb(ELNNVManager.class);
    }

    /**
     * Registered as the entity's save operation; the framework invokes it through the method key.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", nameUniv = "wdp/50", type = BusinessMethodType.OPERATION)
    WebdpOperationMethod<ELNNVParticipant, ELNNVParticipant> save() {
        return new BaseSaveMethod<ELNNVParticipant, ELNNVParticipant>("saveBusinessEntityMethod") {

            private static final long serialVersionUID = 1L;

            @SuppressWarnings("unchecked")
            @Override
            protected ELNNVParticipant doSave(ELNNVParticipant elnnvParticipant) {
                if (elnnvParticipant.getElnnvParticipantDeputy() != null) {
                    ELNNVParticipant deputy = elnnvParticipant.getElnnvParticipantDeputy();
                    if (deputy.getPermanentPostalAddress() != null) {
                        // Uninitialized Hibernate proxies are skipped, so an association that was
                        // never loaded is neither fetched nor saved; only details the caller
                        // actually loaded are written.
                        if (Hibernate.isInitialized(deputy.getPermanentPostalAddress())) {
                            elnnvManager.save(deputy.getPermanentPostalAddress(), getExecutionContext());
                        }
                    }
                    if (deputy.getContactPostalAddress() != null) {
                        if (Hibernate.isInitialized(deputy.getContactPostalAddress())) {
                            elnnvManager.save(deputy.getContactPostalAddress(), getExecutionContext());
                        }
                    }
                    if (deputy.getPhoneNumber() != null) {
                        if (Hibernate.isInitialized(deputy.getPhoneNumber())) {
                            elnnvManager.save(deputy.getPhoneNumber(), getExecutionContext());
                        }
                    }
                    if (deputy.getEmail() != null) {
                        if (Hibernate.isInitialized(deputy.getEmail())) {
                            elnnvManager.save(deputy.getEmail(), getExecutionContext());
                        }
                    }
                    // the deputy is saved without its back reference, which is set again afterwards
                    deputy.setElnnvParticipant(null);
                    // The deputy variable now holds the instance that save returned, and the back
                    // reference is restored on that instance.
                    deputy = elnnvManager.save(deputy, getExecutionContext());
                    deputy.setElnnvParticipant(elnnvParticipant);
                }
                // The participant's own details follow the same null and initialization checks as
                // the deputy's.
                if (elnnvParticipant.getPermanentPostalAddress() != null) {
                    if (Hibernate.isInitialized(elnnvParticipant.getPermanentPostalAddress())) {
                        elnnvManager.save(elnnvParticipant.getPermanentPostalAddress(), getExecutionContext());
                    }
                }
                if (elnnvParticipant.getContactPostalAddress() != null) {
                    if (Hibernate.isInitialized(elnnvParticipant.getContactPostalAddress())) {
                        elnnvManager.save(elnnvParticipant.getContactPostalAddress(), getExecutionContext());
                    }
                }
                if (elnnvParticipant.getPhoneNumber() != null) {
                    if (Hibernate.isInitialized(elnnvParticipant.getPhoneNumber())) {
                        elnnvManager.save(elnnvParticipant.getPhoneNumber(), getExecutionContext());
                    }
                }
                if (elnnvParticipant.getEmail() != null) {
                    if (Hibernate.isInitialized(elnnvParticipant.getEmail())) {
                        elnnvManager.save(elnnvParticipant.getEmail(), getExecutionContext());
                    }
                }
                // The participant is saved only after its deputy and details, so its references
                // point to entities that have already been saved.
                elnnvParticipant = elnnvManager.save(elnnvParticipant, getExecutionContext());
                return elnnvParticipant;
            }
        };
    }
}
