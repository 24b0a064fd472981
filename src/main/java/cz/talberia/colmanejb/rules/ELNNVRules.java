/*
 * Rule functions, registered under the container name "ELNNVRules", that build and validate the
 * participants of an ELNNV document. createAndAddParticipants turns newly added pledgers into
 * participants and skips owners already present. createAndAddCSParticipant adds the partner whose
 * CLUID is held in a system property. The two validators inspect an InternalDocument, collect
 * error codes into a ValidationResult and pass it to handleValidationResults, which throws
 * ValidationException when any error applies. The static businessEntityManager is looked up once,
 * when the class is initialised, and is shared by all calls.
 */
package cz.talberia.colmanejb.rules;

import static java.lang.Boolean.TRUE;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.modeling.ModelValidation;
import cz.talberia.colmanapi.modeling.validation.ValidationEntry;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleFunctionContainer("ELNNVRules")
public class ELNNVRules {

    private static final Logger logger = LoggerFactory.getLogger(ELNNVRules.class);

    /** The businessEntityManager ejb. */
    private static final BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);


    /** Adds ELNNV participants during ELNNV creation
     * @param elnnv the elnnv
     * @return the elnnv
     */
    public static ELNNV createAndAddParticipants(ELNNV elnnv) {
        if (elnnv != null && elnnv.getNewlyAddedPledgers() != null) { // elnnv exists, pledgers that should be added to ELNNV exists
            // A working copy of the existing participants; new participants are added here so that
            // later pledgers in the same call are compared against them too, and the whole set is
            // written back at the end.
            Set<ELNNVParticipant> participants = new HashSet<>(elnnv.getElnnvParticipants());

            PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);

            // Participants are created only for the pledgers returned by
            // removeSameIdentifiedPledgers; each pledger can yield several candidates.
            for (RealEstatePledger realEstatePledger : partnerManager.removeSameIdentifiedPledgers(elnnv.getNewlyAddedPledgers())) {
                // check if a participant does not exist for owner
                creatingParticipants:
                for (ELNNVParticipant participant : partnerManager.createELNNVParticipants(realEstatePledger)) {
                    // A null candidate is skipped and never added.
                    if (participant == null) {
                        continue;
                    }

                    // Because the set grows at the end of each pass, two pledgers with the same
                    // owner yield one participant: the second candidate finds the first one here
                    // and is skipped.
                    for (ELNNVParticipant existingParticipant : participants) {
                        // Deleted participants are ignored, so an owner whose only participant is
                        // deleted gets a new one.
                        if (TRUE.equals(existingParticipant.isDeleted())) {
                            continue;
                        }

                        // A match skips the rest of this candidate's handling through the labelled
                        // continue and moves to the next candidate.
                        if (partnerManager.isSameOwner(existingParticipant, participant)) {
                            // participant for pledger owner already exists
                            continue creatingParticipants;
                        }
                    }

                    // organizations other than CS are checked for contract register registration on ENTRY
                    Partner partner = participant.getPartner();

                    // The CS CLUID is read from the system property again for each candidate.
                    String csCluid = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsString(
                            "cscollateral", "ELNNV", "defaultCLUIDforCS");
                    // The registration check runs only for ENTRY documents and only for
                    // Organization partners whose CLUID differs from the configured one;
                    // StringUtils.equals also treats two null CLUIDs as equal, so that case is not
                    // checked.
                    if (partner != null && "ENTRY".equals(elnnv.getType())
                            && (partner instanceof Organization)
                            && !StringUtils.equals(csCluid, partner.getCluid())) {
                        partnerManager.contactRegisterRegistrationcheck(partner, elnnv, participant);
                    }

                    // The applicant flag is the inverse of electronic delivery; a null or FALSE
                    // delivery flag makes the participant an applicant.
                    if (TRUE.equals(elnnv.getDeliverElectronically())) {
                        participant.setApplicant(false);
                    } else {
                        participant.setApplicant(true);
                    }

                    participant.setElnnv(elnnv);
                    participant.setConnectedEntiyDesc(elnnv.getElnnvFileName());
                    participants.add(participant);
                }
            }

            // Existing participants are in the set too, so addAll also hands them back to the
            // ELNNV's own collection.
            if (CollectionUtils.isNotEmpty(participants)) {
                elnnv.getElnnvParticipants().addAll(participants);
            }
            return elnnv;
        }
        return elnnv;
    }

    /**
     * Adds a CS participant to ELNNV.
     *
     * @param elnnv elnnv
     * @param isApplicant applicant
     * @return elnnv elnnv
     */
    public static ELNNV createAndAddCSParticipant(ELNNV elnnv, boolean isApplicant) {
        // Null is returned whenever no participant is added; the ELNNV is returned only after a CS
        // participant has been added.
        if (elnnv == null) {
            return null;
        }

        String csCluid = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsString(
                "cscollateral", "ELNNV", "defaultCLUIDforCS");

        // A null or empty property leaves the ELNNV unchanged.
        if (StringUtils.isEmpty(csCluid)) {
            return null;
        }

        // Any participant with the CS CLUID blocks the addition, deleted ones included, since
        // there is no deleted check here.
        for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
            if (participant.getPartner() != null && csCluid.equals(participant.getPartner().getCluid())) {
                return null; // already existing
            }
        }

        PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        Partner partner = partnerManager.getPartner(csCluid);

        // The partner is looked up by the configured CLUID and passed on as returned; a null
        // participant means nothing is added.
        ELNNVParticipant participant = partnerManager.createELNNVParticipant(partner);
        if (participant == null) {
            return null;
        }

        // With isApplicant false the flag is left as createELNNVParticipant set it, not cleared.
        if (isApplicant) {
            participant.setApplicant(true);
        }

        participant.setElnnv(elnnv);
        participant.setConnectedEntiyDesc(elnnv.getElnnvFileName());
        // Only the CS participant is given the state CREATED here; createAndAddParticipants sets
        // no state.
        participant.setState("CREATED");
        elnnv.getElnnvParticipants().add(participant);

        return elnnv;
    }

    /**
     * Sets applicant on participants during ELNNV creation
     *
     * @param elnnv the elnnv
     * @return the elnnv
     */
    public static ELNNV setApplicantsOnParticipants(ELNNV elnnv) {
        // The ELNNVManager updates the given ELNNV, and the same reference is returned so the call
        // can be chained in rules.
        EJBHelper.getInstance().getEjb(ELNNVManager.class).setApplicantsOnParticipants(elnnv);
        return elnnv;
    }

    /**
     * Validates that the internal document has pledge containers and each non-deleted one has pledger links.
     */
    public static void validateRealEstatePledgedShares(BusinessEntityHolder<?> entity) {
        // The instanceof test is false for null too, so null and other types both end in
        // IllegalArgumentException rather than a validation error.
        if (entity == null || !(entity instanceof InternalDocument)) {
            throw new IllegalArgumentException("Validated type must be a InternalDocument");
        }

        InternalDocument internalDocument = (InternalDocument)entity;

        ValidationResult validationResult = new ValidationResult();

        // A missing or empty container list gives the single error EMSG409.
        if (CollectionUtils.isEmpty(internalDocument.getPrnRealEstatePledgeContainers())) {
            validationResult.addError(businessEntityManager.getBusinessEntityById(internalDocument.getBusinessEntityDescriptorId()),
                    internalDocument.getId(), internalDocument.getDocumentId(), null, "cscollateral/EMSG409");
        } else {
            // look for a non-deleted container without pledger links
            for (PrnRealEstatePledgeContainer container : internalDocument.getPrnRealEstatePledgeContainers()) {
                // Null containers and containers that already have pledger links pass.
                if (container == null) {
                    continue;
                }

                if (!CollectionUtils.isEmpty(container.getPrnRealEstatePledgerLinks())) {
                    continue;
                }

                // The whole condition is true only for a non-null TRUE deleted flag, so a
                // container whose flag is null or FALSE is treated as live.
                if (container.getDeleted() != null && (container.getDeleted() == null || container.getDeleted())) {
                    continue;
                }

                validationResult.addError(businessEntityManager.getBusinessEntityById(internalDocument.getBusinessEntityDescriptorId()),
                        internalDocument.getId(), internalDocument.getDocumentId(), null, "cscollateral/EMSG409");
                // At most one EMSG409 is reported, for the first live container without links.
                break; // error added...no need to check other containers
            }
        }

        handleValidationResults(validationResult, internalDocument);
    }

    /**
     * Validates that the ELNNV of the internal document has at least one non-deleted applicant participant.
     */
    public static void validateParticipants(BusinessEntityHolder<?> entity) {
        // Same type guard as validateRealEstatePledgedShares: null or a non-InternalDocument
        // throws instead of reporting.
        if (entity == null || !(entity instanceof InternalDocument)) {
            throw new IllegalArgumentException("Validated type must be a InternalDocument");
        }

        InternalDocument internalDocument = (InternalDocument) entity;

        // A missing ELNNV or participant collection falls through to the EMSG410 error.
        if (internalDocument.getElnnv() != null && internalDocument.getElnnv().getElnnvParticipants() != null) {
            for (ELNNVParticipant participant : internalDocument.getElnnv().getElnnvParticipants()) {
                if (participant == null || TRUE.equals(participant.isDeleted())) {
                    continue;
                }

                // The first non-deleted participant with applicant TRUE ends the method with no
                // error; a null applicant flag does not count.
                if (TRUE.equals(participant.getApplicant())) {
                    // validation passes
                    return;
                }
            }
        }

        ValidationResult validationResult = new ValidationResult();

        validationResult.addError(businessEntityManager.getBusinessEntityById(internalDocument.getBusinessEntityDescriptorId()),
                internalDocument.getId(), internalDocument.getDocumentId(), null, "cscollateral/EMSG410");

        handleValidationResults(validationResult, internalDocument);
    }

    /**
     * Converts the collected errors into the framework's ValidationResult list and throws one
     * ValidationException that carries them all; if none remain it returns normally.
     */
    private static void handleValidationResults(ValidationResult validationResult, BusinessEntityHolder<?> entity) {
        UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        ModelValidation modelValidationManager = EJBHelper.getInstance().getEjb(ModelValidation.class);
        List<hu.appello.webdp.model.validation.ValidationResult> validationsToSignal = Lists.newArrayList();

        for (ValidationEntry validationEntry : validationResult.getErrors()) {
            // only errors belonging to the validated entity are signalled
            if (entity == null
                    || !entity.getClass().isAssignableFrom(businessEntityManager.getBusinessEntityById(validationEntry.getEntityName()).javaClass)) {
                continue;
            }

            // With no field name, the message id is used as the field label.
            if (validationEntry.getFieldName() == null) {
                addErrorForField(validationsToSignal, validationEntry.getMessageUniv(), null, validationEntry.getMessageUniv());
            } else {
                // The field label is resolved in the system default language, while the raw field
                // id is kept separately as fieldNameUniv.
                String fieldName = univManager.getValue(validationEntry.getFieldName(), univManager.getSystemDefaultLanguage());
                addErrorForField(validationsToSignal, fieldName, validationEntry.getFieldName(), validationEntry.getMessageUniv());
            }
        }

        if (!validationsToSignal.isEmpty()) {
            throw new ValidationException(validationsToSignal);
        }
    }

    /**
     * Builds one framework ValidationResult from the message id and optional parameters, sets the
     * display label and the field id, and appends it to the caller's list.
     */
    public static void addErrorForField(List<hu.appello.webdp.model.validation.ValidationResult> validationResults, String fieldName, String fieldNameUniv, String validationMessageUnivId, Object ... messageParameters) {
        hu.appello.webdp.model.validation.ValidationResult validationResult = new hu.appello.webdp.model.validation.ValidationResult(validationMessageUnivId, messageParameters);
        validationResult.setFieldName(fieldName);
        validationResult.setFieldNameUniv(fieldNameUniv);
        validationResults.add(validationResult);
    }

}
