/*
 * Local EJB contract about a partner's agreement documents. It maps related partners to their role
 * sets and selects one or several agreement documents by a set of type codes. It also gives a
 * general agreement state string and tests a flag whose first argument has the same map type that
 * getDocumentRelatedPartners returns.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code AgreementDocumentManagerBean}.
 */
@Local
public interface AgreementDocumentManager {

    Map<Partner, Set<PartnerRole>> getDocumentRelatedPartners (Partner partner, boolean forSignatures);

    AgreementDocument getActualAgreementDocument (Partner partner, Set<String> types);

    Set<AgreementDocument> getAgreementDocuments (Partner partner, Set<String> types);

    String getActualGeneralAgreementState (Partner partner);

    boolean isSelfEmployerSpecialGeneration(Map<Partner, Set<PartnerRole>> relatedPartners, Partner partner);
}
