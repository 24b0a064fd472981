/*
 * Matches a collateral's documents against activation document settings chosen by collateral code,
 * collateral form, document creation method and the main debtor's segment, in order to pick
 * primary documents for activation or reactivation, to report mismatches into a validation result,
 * and to find expired primary documents. The creation method comes from a rule fired on the
 * collateral. The settings come from a JPQL query, and their comma-separated fields are then
 * parsed into sets by processMultipleValueFields, which must run before any allowed-set getter is
 * read. The location check runs in two phases: the start phase records a stage per expired primary
 * document, and the finish phase groups every stage by main debtor and collateral, fires
 * notification 3061 and calls the dynamic case location check.
 */
package cz.talberia.colmanejb.collateral;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.DocumentLocationCheckStage;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.Fault;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.collateral.CollateralActivationDocumentSettingsManager;
import cz.talberia.colmanapi.modeling.validation.ValidationResult;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.esbintegration.converter.DynamicCaseServiceWrapper;
import cz.talberia.colmanejb.util.ColmanRuleFiringContextFactory;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.batch.BatchManager;
import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.ruleexecutor.RuleExecutor;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.common.AbstractBaseEntity;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CollateralActivationDocumentSettingsManagerBean extends AbstractManager implements CollateralActivationDocumentSettingsManager {
    /**
     * The logger takes its category from the implemented interface rather than from this bean
     * class, so its output is filed under the interface name.
     */
    private Logger logger = LoggerFactory.getLogger(CollateralActivationDocumentSettingsManager.class);

    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private SystemPropertyManager systemPropertyManager;
    @EJB
    private CollateralManager collateralManager;
    @EJB
    private BatchManager batchManager;

    @Override
    public List<CollateralActivationDocumentSettings> getCollateralActivationDocumentSettings() {
        // Returns every setting without a filter, and it does not call processMultipleValueFields,
        // so this method leaves the parsed allowed-value sets unfilled.
        String jpql = "select settings from " + CollateralActivationDocumentSettings.class.getSimpleName() + " settings ";
        return runJPQLQuery(jpql, CollateralActivationDocumentSettings.class);
    }

    /**
     * Finds the primary documents of the collateral for its reactivation.
     *
     * @param collateral               current collateral
     * @param validationResult         validation result
     * @return pair of set of primary documents and validation result paired by document
     */
    @Override
    public Pair<Set<Document>, ValidationResult> getPrimaryDocumentsForCollateralReActivation(Collateral collateral, ValidationResult validationResult) {

        // The property is split on commas and trimmed. If the property is empty, the set is empty
        // and no document is rejected because of its state.
        Set<String> notAllowedStatesForReactivation = split(systemPropertyManager.getPropertyValueAsString("cscollateral", "Collateral", "NotAllowedDocumentStateForReactivation"), ",");
        Set<Document> documents = new HashSet<>();

        try {
            // A null date turns off the expiry check, and the reactivation flag allows a null
            // record state and skips the state and DUID tests. Any failure is rethrown as a
            // ValidationException that carries the reactivation error key, so callers never see
            // the raw exception.
            documents = getPrimaryDocuments(collateral, null, true);
        } catch (Exception exception) {
            throw new ValidationException(new hu.appello.webdp.model.validation.ValidationResult("cscollateral/reactivationError"));
        }

        Set<Document> mismatchedStates = new HashSet<>();
        for (Document document : documents) {
            if (notAllowedStatesForReactivation.contains(document.getRecordState())) {
                mismatchedStates.add(document);
            }
        }
        if (!CollectionUtils.isEmpty(mismatchedStates)) {
            // The descriptor of the collateral's first document is used for every error entry, not
            // the descriptor of each failing document.
            BusinessEntityDescriptor documentDescriptor = businessEntityManager.getBusinessEntityById(collateral.getDocuments().iterator().next().getBusinessEntityDescriptorId());
            for (Document document : mismatchedStates) {
                validationResult.addError(documentDescriptor, document.getId(), document.getDocumentName(), "cscollateral/297451650422",
                        "cscollateral/EMSG486", document.getDocumentName());
            }
            // A null document set together with the filled result tells the caller that
            // reactivation is blocked by the state of at least one document.
            return new Pair<>(null, validationResult);
        } else {
            // The matching below runs only when no primary document has a disallowed state, and it
            // runs in reactivation mode, which skips the process-state and DUID checks.
            return getPrimaryDocumentsForCollateralActivation(collateral, validationResult, true);
        }
    }

    /**
     * Finds the primary documents of the collateral for its activation.
     *
     * @param collateral               current collateral
     * @param validationResult         validation result
     * @return pair of set of primary documents and validation result paired by document
     */
    @Override
    public Pair<Set<Document>, ValidationResult> getPrimaryDocumentsForCollateralActivation(Collateral collateral, ValidationResult validationResult) {
        // Runs the full activation check, including the process-state test and the DUID
        // requirement.
        return getPrimaryDocumentsForCollateralActivation(collateral, validationResult, false);
    }

    /**
     * Matches the documents of the collateral against its activation document settings.
     *
     * @param collateral               current collateral
     * @param isReactivation 		   this parameter is used for collateral ReA
     * @param validationResult         validation result
     * @return pair of set of primary documents and validation result paired by document
     */
    private Pair<Set<Document>, ValidationResult> getPrimaryDocumentsForCollateralActivation(Collateral collateral, ValidationResult validationResult, boolean isReactivation) {
        // Each precondition failure here returns null instead of a Pair. Null means there is
        // nothing to check, while a Pair with a null first element means the check failed and
        // errors were recorded.
        if (collateral == null) {
            return null;
        }
        if (CollectionUtils.isEmpty(collateral.getDocuments())) {
            return null;
        }
        String documentCreationMethod = getCollateralActivationDocumentCreationMethod(collateral);
        if (StringUtils.isEmpty(documentCreationMethod)) {
            return null;
        }
        BusinessEntityDescriptor documentDescriptor = businessEntityManager.getBusinessEntityById(collateral.getDocuments().iterator().next().getBusinessEntityDescriptorId());
        Set<Document> documents = new HashSet<>();
        // Works on a copy, so removing excluded documents through the iterator leaves the
        // collateral's own collection unchanged.
        documents.addAll(collateral.getDocuments());
        Set<Document> notValidDocuments = new HashSet<>();
        Iterator<Document> documentsIterator = documents.iterator();
        while (documentsIterator.hasNext()) {
            // Each document is reloaded by id before the subtype test. Property certificates,
            // ELNNV and agreement documents never take part in matching; they are only kept for
            // the error message below.
            Document document = find(Document.class, documentsIterator.next().getId());
            if (document instanceof PropertyCertificateDocument || document instanceof ELNNV || document instanceof AgreementDocument) {
                notValidDocuments.add(document);
                documentsIterator.remove();
            }
        }
        // Reached when the collateral holds only excluded document kinds. Each of them gets
        // EMSG474 with the codebase text of the creation method, and no primary documents are
        // returned.
        if (CollectionUtils.isEmpty(documents)) {
            for (Document d : notValidDocuments) {
                validationResult.addError(documentDescriptor, d.getId(), d.getDocumentName(), null, "cscollateral/EMSG474", CodeBaseUtils.getUniv("CBCOL_DocumentCreationMethod", documentCreationMethod));
            }
            return new Pair<>(null, validationResult);
        }
        CollateralSubtypeSettings subtypeSettings = collateral.getCollateralAsset().getCollateralTypeSettings();
        Partner mainDebtor = collateralManager.getMainDebtor(collateral);
        if (mainDebtor == null) {
            return null;
        }
        String mainDebtorCategory = mainDebtor.getClientCategory();
        // The main debtor's client category serves as the segment filter. The code and form come
        // from the collateral's subtype settings.
        List<CollateralActivationDocumentSettings> activationSettings = getcollateralActivationDocumentSettings(subtypeSettings.getCollateralCode(), subtypeSettings.getCollateralForm(), documentCreationMethod, mainDebtorCategory);
        if (CollectionUtils.isEmpty(activationSettings)) {
            return null;
        }
        // primaryDocuments and satisfiedSettings record accepted pairings. mismatchedTypes and
        // mismatchedStates map a document to the allowed values it failed.
        // partiallySatisfiedSettings holds each setting whose type some document matched, even if
        // that document later failed on state or DUID.
        Set<Document> primaryDocuments = new HashSet<>();
        Map<Document, Set<String>> mismatchedTypes = new HashMap<>();
        Map<Document, Set<String>> mismatchedStates = new HashMap<>();
        Set<Document> mismatchedDuids = new HashSet<>();
        Set<CollateralActivationDocumentSettings> satisfiedSettings = new HashSet<>();
        Set<CollateralActivationDocumentSettings> partiallySatisfiedSettings = new HashSet<>();

        // Greedy matching: each document takes the first unclaimed setting it fully meets and then
        // stops. For example, with setting A allowing types X and Y and setting B allowing only X,
        // a first X document claims A and a second X document skips A and claims B. Because
        // documents come from a HashSet, the pairing can depend on iteration order.
        for (Document d : documents) {
            Document document = find(Document.class, d.getId());
            for (CollateralActivationDocumentSettings activationSetting : activationSettings) {
                // A claimed setting is skipped, so each setting is satisfied by at most one
                // document and satisfiedSettings can reach the size of the settings list only with
                // distinct documents.
                if (satisfiedSettings.contains(activationSetting)) {
                    continue;
                }
                boolean isTypeMatched = false;
                boolean isProcessStateMatched = false;
                // Every allowed type tried before a match is recorded as a mismatch for the
                // document. A match adds the setting to partiallySatisfiedSettings, which later
                // decides whether EMSG483 is raised for it.
                for (String allowedType : activationSetting.getAllowedDocumentTypes()) {
                    if (allowedType.equals(document.getDocumentType())) {
                        isTypeMatched = true;
                        partiallySatisfiedSettings.add(activationSetting);
                        break;
                    } else {
                        if (!mismatchedTypes.containsKey(document)) {
                            mismatchedTypes.put(document, new HashSet<>());
                        }
                        mismatchedTypes.get(document).add(allowedType);
                    }
                }
                if (!isTypeMatched) {
                    continue;
                }

                // A type match on any setting clears the type mismatches the document collected
                // from earlier settings. Later settings may add new ones if the loop goes on.
                mismatchedTypes.remove(document);

                // In reactivation the record state is not compared; the disallowed states were
                // already screened by the caller.
                if(!isReactivation){
                    for (String allowedState : activationSetting.getAllowedProcessStates()) {
                        if (allowedState.equals(document.getRecordState())) {
                            isProcessStateMatched = true;
                            break;
                        } else {
                            if (!mismatchedStates.containsKey(document)) {
                                mismatchedStates.put(document, new HashSet<>());
                            }
                            mismatchedStates.get(document).add(allowedState);
                        }
                    }
                    if (!isProcessStateMatched) {
                        continue;
                    }
                    mismatchedStates.remove(document);
                }

                // The DUID requirement applies only on activation, and either a DUID or a CS
                // document number meets it. A failure moves on to the next setting, so the same
                // document may still claim another setting.
                if ((!isReactivation && Boolean.TRUE.equals(activationSetting.getIsDuidRequired())) && StringUtils.isEmpty(document.getDuid()) && StringUtils.isEmpty(document.getCsDocumentNumber())) {
                    mismatchedDuids.add(document);
                    continue;
                }
                // The matched setting is stored on the document in a temporary field, so callers
                // can read the pairing from the returned documents.
                document.setTempCollateralActivationDocumentSetting(activationSetting);
                primaryDocuments.add(document);
                satisfiedSettings.add(activationSetting);
                break;
            }
            // Only one error kind is kept per document, with DUID taking precedence over state and
            // state over type. A document that got past the type check is not reported as a type
            // mismatch.
            if (mismatchedDuids.contains(document)) {
                mismatchedStates.remove(document);
                mismatchedTypes.remove(document);
            } else if (mismatchedStates.containsKey(document)) {
                mismatchedTypes.remove(document);
            }
        }

        // satisfied all settings
        if (satisfiedSettings.size() == activationSettings.size()) {
            return new Pair<>(primaryDocuments, null);
        }

        // not enough documents
        if (documents.size() < activationSettings.size()) {
            for (CollateralActivationDocumentSettings activationSetting : activationSettings) {
                if (activationSetting != null && !partiallySatisfiedSettings.contains(activationSetting)) {
                    // Builds a comma-separated list of codebase display texts, with no separator
                    // before the first item.
                    String documentTypesText = "";
                    for (String documentType : activationSetting.getAllowedDocumentTypes()) {
                        String documentTypeUniv = CodeBaseUtils.getUniv("CBCOL_DocumentType", documentType);
                        documentTypesText += StringUtils.isEmpty(documentTypesText) ? documentTypeUniv : ", " + documentTypeUniv;
                    }
                    validationResult.addError(businessEntityManager.getBusinessEntityById(collateral.getBusinessEntityDescriptorId()), collateral.getId(), collateral.getCollateralID(), "", "cscollateral/EMSG483", documentTypesText);
                }
            }
        }

        // add errors
        for (Document document : mismatchedTypes.keySet()) {
            String documentTypesText = "";
            for (String documentType : mismatchedTypes.get(document)) {
                String documentTypeUniv = CodeBaseUtils.getUniv("CBCOL_DocumentType", documentType);
                documentTypesText += StringUtils.isEmpty(documentTypesText) ? documentTypeUniv : ", " + documentTypeUniv;
            }
            validationResult.addError(documentDescriptor, document.getId(), document.getDocumentName(), "cscollateral/DocumentGen/documentType", "cscollateral/EMSG474", documentTypesText);
        }
        // EMSG475 lists the display texts of the process states the document failed to meet,
        // looked up in the CBCOL_RecordState codebase.
        for (Document document : mismatchedStates.keySet()) {
            String allowedProcessStatesText = "";
            for (String allowedProcessState : mismatchedStates.get(document)) {
                String allowedProcessStateUniv = CodeBaseUtils.getUniv("CBCOL_RecordState", allowedProcessState);
                allowedProcessStatesText += StringUtils.isEmpty(allowedProcessStatesText) ? allowedProcessStateUniv : ", " + allowedProcessStateUniv;
            }
            validationResult.addError(documentDescriptor, document.getId(), document.getDocumentName(),
                    "cscollateral/297451650422", "cscollateral/EMSG475", allowedProcessStatesText);
        }
        // DUID errors carry no message parameter, because the message names no allowed values.
        for (Document document : mismatchedDuids) {
            validationResult.addError(documentDescriptor, document.getId(), document.getDocumentName(), "cscollateral/DocumentGen/duid", "cscollateral/EMSG476", null);
        }
        // Whenever any setting stays unsatisfied, no primary documents are returned, even ones
        // that did claim a setting.
        return new Pair<>(null, validationResult);
    }

    @Override
    public boolean isOnlyPrimaryDocumentForActivationSetting(Document primaryDocument, Collateral collateral) {
        // True means no other document of the collateral carries the same activation setting. It
        // is also the answer when there is nothing to compare.
        if (collateral == null) {
            return true;
        }

        collateral = find(Collateral.class, collateral.getId());
        if (CollectionUtils.isEmpty(collateral.getDocuments())) {
            return true;
        }
        // An unsaved document, a document without an assigned setting or an excluded document kind
        // is treated as the only one for its setting.
        if (primaryDocument == null
                || primaryDocument.getId() == null
                || primaryDocument.getCollateralActivationDocumentSetting() == null
                || (primaryDocument instanceof PropertyCertificateDocument || primaryDocument instanceof ELNNV || primaryDocument instanceof AgreementDocument)) {
            return true;
        }
        primaryDocument = find(Document.class, primaryDocument.getId());
        // Returns false at the first other non-excluded document whose assigned setting is equal
        // to the primary document's setting. Documents are matched by id, so the primary document
        // itself is skipped.
        for (Document document : collateral.getDocuments()) {
            document = find(Document.class, document.getId());
            if (document instanceof PropertyCertificateDocument || document instanceof ELNNV || document instanceof AgreementDocument) {
                continue;
            }
            if (primaryDocument.getId().equals(document.getId())) {
                continue;
            }
            if (primaryDocument.getCollateralActivationDocumentSetting().equals(document.getCollateralActivationDocumentSetting())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public CollateralActivationDocumentSettings getActivationSettingsForDocument(Document document, Collateral collateral) {
        // Finds a further setting the document could be assigned to, other than its current one.
        // Null is returned for excluded document kinds, a missing creation method, a missing main
        // debtor, no candidate settings, or a missing type or state.
        if (collateral == null) {
            return null;
        }
        collateral = find(Collateral.class, collateral.getId());
        if (document == null || document instanceof PropertyCertificateDocument
                || document instanceof ELNNV || document instanceof AgreementDocument) {
            return null;
        }
        String documentCreationMethod = getCollateralActivationDocumentCreationMethod(collateral);
        if (StringUtils.isEmpty(documentCreationMethod)) {
            return null;
        }
        CollateralSubtypeSettings subtypeSettings = collateral.getCollateralAsset().getCollateralTypeSettings();
        Partner mainDebtor = collateralManager.getMainDebtor(collateral);
        if (mainDebtor == null) {
            return null;
        }
        String mainDebtorCategory = mainDebtor.getClientCategory();
        List<CollateralActivationDocumentSettings> activationSettings = getcollateralActivationDocumentSettings(subtypeSettings.getCollateralCode(), subtypeSettings.getCollateralForm(), documentCreationMethod, mainDebtorCategory);
        if (CollectionUtils.isEmpty(activationSettings)) {
            return null;
        }

        // An unsaved document is checked as passed, while a saved one is reloaded so that stored
        // type, state and assigned setting are used.
        if (document.getId() != null) {
            document = find(Document.class, document.getId());
        }
        if (document.getDocumentType() == null || document.getRecordState() == null) {
            return null;
        }

        // the setting already assigned to the document is skipped
        for (CollateralActivationDocumentSettings activationSetting : activationSettings) {
            // Skips the setting already assigned to this document. The type, state and segment
            // checks use the parsed sets.
            if (!(document.getCollateralActivationDocumentSetting() != null && activationSetting.getId().equals(document.getCollateralActivationDocumentSetting().getId()))
                    && (StringUtils.isEmpty(activationSetting.getUsedBySegment()) || activationSetting.getAllowedSegments().contains(mainDebtorCategory))
                    && (activationSetting.getPrimaryDocument() == null || activationSetting.getAllowedDocumentTypes().contains(document.getDocumentType()))
                    && (activationSetting.getAllowedProcessState() == null || activationSetting.getAllowedProcessStates().contains(document.getRecordState()))
                    && (!Boolean.TRUE.equals(activationSetting.getIsDuidRequired())
                    || !StringUtils.isEmpty(document.getDuid()) || !StringUtils.isEmpty(document.getCsDocumentNumber()))) {
                // Returns the first qualifying setting in the order the query delivers them. A
                // null raw primary document or process state field means any type or any state is
                // accepted.
                return activationSetting;
            }
        }
        return null;
    }

    /**
     * Returns all relevant CollateralActivationDocumentSettings for passed collateral code, collateral form, documentCreationMethod and segment
     *
     *
     * @param collateralCode - collateral code
     * @param collateralForm - collateral form
     * @param documentCreationMethod - document creation method
     * @param segment - segment
     * @return sought collateralActivationDocumentSettings
     */
    private List<CollateralActivationDocumentSettings> getcollateralActivationDocumentSettings(String collateralCode, String collateralForm, String documentCreationMethod, String segment) {
        // Null usedBySegment matches every segment. The LIKE test is only a substring prefilter
        // that the callers refine with the parsed segment set.
        String jpql = "select setting from " + CollateralActivationDocumentSettings.class.getSimpleName()
                + " setting where "
                + "setting.collateralCode = :collateralCode and "
                + "setting.collateralForm = :collateralForm and "
                + "setting.documentCreationMethod = :documentCreationMethod and "
                + "(setting.usedBySegment like :clientSegment or setting.usedBySegment is null)";

        TypedQuery<CollateralActivationDocumentSettings> query = getEntityManager().createQuery(jpql, CollateralActivationDocumentSettings.class);

        query.setParameter("collateralCode", collateralCode);
        query.setParameter("collateralForm", collateralForm);
        query.setParameter("documentCreationMethod", documentCreationMethod);
        // Substring pattern: category "A" matches usedBySegment "AB,C", so callers must also check
        // the exact parsed segments, which would reject it.
        query.setParameter("clientSegment", "%" + segment + "%");

        List<CollateralActivationDocumentSettings> result = query.getResultList();
        // Fills the parsed set fields on each loaded setting before the callers read them.
        processMultipleValueFields(result);

        return result;
    }

    /**
     * Converts the five comma-separated raw fields of each setting into trimmed sets, with an
     * empty set for a null or empty field. An empty or null list is left alone.
     */
    private void processMultipleValueFields(List<CollateralActivationDocumentSettings> activationSettings) {
        if (CollectionUtils.isEmpty(activationSettings)) {
            return;
        }
        String SEPARATOR = ",";
        for (CollateralActivationDocumentSettings setting : activationSettings) {
            setting.setAllowedDocumentTypes(split(setting.getPrimaryDocument(), SEPARATOR));
            setting.setAllowedProcessStates(split(setting.getAllowedProcessState(), SEPARATOR));
            setting.setAllowedRecordPlacesForWF(split(setting.getAllowedRecordPlaceForWF(), SEPARATOR));
            setting.setAllowedRecordStatesForWF(split(setting.getAllowedRecordStateForWF(), SEPARATOR));
            setting.setAllowedSegments(split(setting.getUsedBySegment(), SEPARATOR));
        }
    }

    /**
     * Always returns a new set. String.split takes the separator as a regex and drops trailing
     * empty pieces, empty pieces are skipped and duplicates collapse, so "A, B,,A" gives {A, B}.
     */
    private Set<String> split(String values, String separator) {
        Set<String> result = new HashSet<>();
        if (StringUtils.isEmpty(values)) {
            return result;
        }
        for (String value : values.split(separator)) {
            if (!StringUtils.isEmpty(value)) {
                result.add(value.trim());
            }
        }
        return result;
    }

    @Override
    public Set<Document> getPrimaryDocuments(Collateral collateral) {
        return getPrimaryDocuments(collateral, null, false);
    }

    public Set<Document> getExpiredPrimaryDocuments(Collateral collateral) {
        // The batch system date is preferred, with the current time used when it is not set.
        Date sysDate = EJBHelper.getInstance().getEjb(CSBatchManager.class).getSystemDate();
        Date currentDate = sysDate != null ? sysDate : new Date();

        return getPrimaryDocuments(collateral, currentDate, false);
    }

    private Set<Document> getPrimaryDocuments(Collateral collateral, Date expirationCheckDate, boolean isReactivation) {
        Set<Document> result = new HashSet<>();
        if (collateral == null) {
            return result;
        }
        collateral = find(Collateral.class, collateral.getId());
        // Returns an empty set only when both the documents collection and the main documents
        // collection are empty, since the query below covers both links.
        if (CollectionUtils.isEmpty(collateral.getDocuments()) && CollectionUtils.isEmpty(collateral.getMainDocuments())) {
            return result;
        }

        // A non-null date switches on expiry mode, which needs the collateral's effectiveness date
        // as the start of the check period.
        boolean isExpirationCheck = expirationCheckDate != null;
        if (isExpirationCheck && collateral.getEffectivenessDate() == null) {
            return result;
        }

        String documentCreationMethod = getCollateralActivationDocumentCreationMethod(collateral);
        if (StringUtils.isEmpty(documentCreationMethod)) {
            return result;
        }
        CollateralSubtypeSettings subtypeSettings = collateral.getCollateralAsset().getCollateralTypeSettings();
        Partner mainDebtor = collateralManager.getMainDebtor(collateral);
        if (mainDebtor == null) {
            // Logs the collateral and returns an empty set instead of failing, so batch callers go
            // on to the next collateral.
            logger.warn("No main debtor present for collateral: " + collateral);
            return result;
        }

        String mainDebtorCategory = mainDebtor.getClientCategory();
        List<CollateralActivationDocumentSettings> activationSettings = getcollateralActivationDocumentSettings(subtypeSettings.getCollateralCode(), subtypeSettings.getCollateralForm(), documentCreationMethod, mainDebtorCategory);
        if (CollectionUtils.isEmpty(activationSettings)) {
            return result;
        }

        // Candidates come from a query over both the document links and the main-collateral link,
        // not from the loaded collections.
        Set<Document> allDocuments = getRelevantDocumentsForPrimaryCheck(collateral);

        for (Document d : allDocuments) {
            Document document = find(Document.class, d.getId());
            // A document without a type is skipped. Outside reactivation, a document without a
            // record state is skipped too.
            if (document.getDocumentType() == null || !(isReactivation || document.getRecordState() != null)) {
                continue;
            }
            for (CollateralActivationDocumentSettings activationSetting : activationSettings) {
                // In expiry mode only settings with a check period of zero or more days count; a
                // null or negative period turns the check off.
                if (isExpirationCheck) {
                    if (activationSetting.getDocumentLocationCheckPeriodForWF() == null || activationSetting.getDocumentLocationCheckPeriodForWF() < 0) {
                        continue;
                    }
                }
                // A setting already assigned to the document is accepted without re-testing its
                // type, state or segment. Outside expiry mode the loop goes on to later settings
                // instead of stopping; duplicates are harmless because the result is a set.
                if (document.getCollateralActivationDocumentSetting() != null && activationSetting.getId().equals(document.getCollateralActivationDocumentSetting().getId())) {
                    if (isExpirationCheck) {
                        if (isExpired(collateral, document, activationSetting, expirationCheckDate)) {
                            result.add(document);
                        }
                    } else {
                        result.add(document);
                        continue;
                    }
                } else if (!(!StringUtils.isEmpty(activationSetting.getUsedBySegment()) && !activationSetting.getAllowedSegments().contains(mainDebtorCategory))
                        && (activationSetting.getPrimaryDocument() == null || activationSetting.getAllowedDocumentTypes().contains(document.getDocumentType()))
                        && (isReactivation || ((activationSetting.getAllowedProcessState() == null || activationSetting.getAllowedProcessStates().contains(document.getRecordState()))
                        && (!Boolean.TRUE.equals(activationSetting.getIsDuidRequired())
                        || !StringUtils.isEmpty(document.getDuid()) || !StringUtils.isEmpty(document.getCsDocumentNumber()))))) {
                    // A setting not yet assigned must pass the segment test, where an empty
                    // usedBySegment means any segment, the type test and, outside reactivation,
                    // the state and DUID tests. The first such setting stops the search; in expiry
                    // mode it stops only once the document is found expired.
                    if (isExpirationCheck) {
                        if (isExpired(collateral, document, activationSetting, expirationCheckDate)) {
                            result.add(document);
                            break;
                        }
                    } else {
                        result.add(document);
                        break;
                    }
                }
            }
        }

        return result;
    }

    private boolean isExpired(Collateral collateral, Document document, CollateralActivationDocumentSettings activationSetting, Date expirationCheckDate) {
        if (collateral == null || document == null || activationSetting == null || expirationCheckDate == null) {
            return false;
        }
        // Digital records are never treated as expired.
        if ("DIGITAL".equals(document.getRecordForm())) {
            return false;
        }

        Calendar expirationDate = Calendar.getInstance();
        expirationDate.setTime(collateral.getEffectivenessDate());
        // The deadline is the effectiveness date plus the check period in days. For example,
        // effectiveness on day 10 with a 30-day period gives day 40, and checks after that moment
        // can find the document expired.
        expirationDate.add(Calendar.DAY_OF_YEAR, activationSetting.getDocumentLocationCheckPeriodForWF());
        // Both lists are read from system properties on every call. An empty property yields an
        // empty set, which every location or state then fails.
        Set<String> allowedRecordLocations = split(systemPropertyManager.getPropertyValueAsString("cscollateral",
                "Document", "checkLocationRecordLocation"), ",");
        Set<String> allowedRecordStates = split(systemPropertyManager.getPropertyValueAsString("cscollateral",
                "Document", "checkLocationRecordState"), ",");
        // A document is expired when the check date is strictly after the deadline and either its
        // record location or its record state is not among the allowed values.
        if (expirationCheckDate.after(expirationDate.getTime()) && (!allowedRecordLocations.contains(document.getRecordLocation()) || !allowedRecordStates.contains(document.getRecordState()))) {
            return true;
        }
        return false;
    }

    @Override
    public Set<Document> getActualPrimaryDocuments(Collateral collateral) {
        if (collateral == null) {
            return new HashSet<>();
        }
        Collateral coll = find(Collateral.class, collateral.getId());
        // Without any activation settings on the collateral there are no actual primary documents,
        // so the collection is not read.
        if (CollectionUtils.isEmpty(coll.getCollateralActivationDocumentSettings())) {
            return new HashSet<>();
        }
        // Touches the collection so it is loaded before the reference leaves this method.
        coll.getActualPrimaryDocuments().size();
        return coll.getActualPrimaryDocuments();
    }

    /**
     * Determines method of document creation by firing the determination rule for the collateral.
     *
     * @param collateral current collateral
     * @return collateral activation document creation method
     */
    @Override
    public String getCollateralActivationDocumentCreationMethod(Collateral collateral) {
        // Each call builds a fresh rule context. An empty or null result means no creation method
        // applies, and every caller then stops early.
        RuleFiringContextImpl ruleFiringContext = ColmanRuleFiringContextFactory.createRuleFiringContext();
        return (String) ruleExecutor.fireRule("collateralActivationDocumentCreationMethodDeterminationRule", (BusinessEntityHolder) collateral, ruleFiringContext);
    }

    @Override
    public boolean areDocumentsFineForStartReleaseOfCollateralWorkflow(Collateral collateral) {
        if (collateral == null) {
            return false;
        }
        Collateral coll = find(Collateral.class, collateral.getId());
        for (Document document : coll.getActualPrimaryDocuments()) {
            CollateralActivationDocumentSettings activationSetting = document.getCollateralActivationDocumentSetting();
            // The workflow sets are derived fields, so they are parsed again from the raw strings
            // before being read.
            processMultipleValueFields(Arrays.asList(activationSetting));
            // True at the first actual primary document whose setting is marked for workflow and
            // whose record place and state are allowed. An empty allowed set accepts any value.
            if (Boolean.TRUE.equals(activationSetting.getIsDocumentForWF())
                    && (CollectionUtils.isEmpty(activationSetting.getAllowedRecordPlacesForWF()) || activationSetting.getAllowedRecordPlacesForWF().contains(document.getRecordPlace()))
                    && (CollectionUtils.isEmpty(activationSetting.getAllowedRecordStatesForWF()) || activationSetting.getAllowedRecordStatesForWF().contains(document.getRecordState()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a location check stage for each expired primary document of the collateral that has no location check notification yet.
     *
     * @param collateral collateral to check
     * @param ctx the method context
     */
    public void startCollateralDocumentLocationCheck(Collateral collateral, MethodExecutionContext ctx) {
        if (collateral == null) {
            return;
        }
        // Reloads the collateral so the expiry check and the new stage use its stored state.
        collateral = find(Collateral.class, collateral.getId());
        for (Document document : getExpiredPrimaryDocuments(collateral)) {
            // A document that already points at a location check notification is skipped, so each
            // expired document is staged again only until the finish phase links it to a 3061.
            if (document.getDocumentLocationCheckNotification() != null) {
                continue;
            }
            logger.info("Primary document expired: " + document.getId());

            DocumentLocationCheckStage stage = new DocumentLocationCheckStage();
            // Base audit fields are set before saving so the new stage is stored with them.
            EntityUtil.setBaseFields((AuditedEntity) stage);
            stage.setDocument(document);
            stage.setCollateral(collateral);

            save((AuditedEntity) stage, ctx);

            logger.debug("Created stage for collateral / document: " + collateral.getId() + " / " + document.getId());
        }
    }

    public void finishCollateralDocumentLocationCheck(MethodExecutionContext ctx) {
        logger.info("Finishing document location check...");

        // Every stage is read, whichever run created it.
        List<DocumentLocationCheckStage> allStages = getAllDocumentLocationCheckStage();

        if (CollectionUtils.isEmpty(allStages)) {
            logger.info("No documents have expired.");
            return;
        }

        Map<Partner, SortedMap<Collateral, List<Document>>> mainDebtorsExpiredThings = new HashMap<>();

        // iterate over the collaterals and their respective documents which were possibly lost
        for (DocumentLocationCheckStage stage : allStages) {
            Collateral collateral = stage.getCollateral();
            Partner mainDebtor = collateralManager.getMainDebtor(collateral);

            // create map for the clients
            if (!mainDebtorsExpiredThings.containsKey(mainDebtor)) {
                // Collaterals of one debtor are kept in descending id order, so the first key is
                // the collateral with the highest id. Two collateral instances with the same id
                // share one entry.
                mainDebtorsExpiredThings.put(mainDebtor, new TreeMap<>(Comparator.comparingLong(AbstractBaseEntity::getId).reversed()));
            }
            SortedMap<Collateral, List<Document>> expiredThings = mainDebtorsExpiredThings.get(mainDebtor);
            if (!expiredThings.containsKey(collateral)) {
                expiredThings.put(collateral, new ArrayList<>());
            }
            // Documents are appended in stage order, so a document staged twice appears twice in
            // its collateral's list.
            expiredThings.get(collateral).add(stage.getDocument());
        }

        // send 3061 and the dynamic case location check
        for (Partner mainDebtor : mainDebtorsExpiredThings.keySet()) {

            SortedMap<Collateral, List<Document>> expiredThings = mainDebtorsExpiredThings.get(mainDebtor);

            // create info text for the notification about the circumstances
            String notificationInfoText = "";
            Set<Document> documentsToSave = new HashSet<>();
            // Builds one text per debtor in the form "[collateralID, code + description,
            // agreementNumber {duid1, duid2}]", with collateral entries joined by "; ".
            for (Collateral collateral : expiredThings.keySet()) {
                if (!StringUtils.isEmpty(notificationInfoText)) {
                    notificationInfoText += "; ";
                }
                String duids = "";
                for (Document document : expiredThings.get(collateral)) {
                    if (!StringUtils.isEmpty(duids)) {
                        duids += ", ";
                    }
                    duids += document.getDuid();
                    documentsToSave.add(document);
                }
                // The collateral code is read from a reloaded collateral, while the other values
                // come from the instance held by the stage.
                notificationInfoText += String.format("[%s, %s + %s, %s {%s}]",
                        collateral.getCollateralID(),
                        find(Collateral.class, collateral.getId()).getCollateralAsset().getCollateralTypeSettings().getCollateralCode(),
                        collateral.getDescription(),
                        collateral.getAgreementNumber(),
                        duids);
            }

            /*
             * 3061
             */
            Collateral youngestCollateral = expiredThings.keySet().iterator().next();
            // The notification is fired on the collateral with the highest id, and the text covers
            // all of the debtor's collaterals.
            logger.info("Sending notification 3061 for client/collateral: " + mainDebtor.getCluid() + " / " + youngestCollateral.getId());
            Map<String, Object> customAttrs = new HashMap<>();
            customAttrs.put("collateralAndDocumentData", notificationInfoText);
            // The fire call may return several notifications; only one with event id 3061 is
            // taken, and null results when none matches.
            TaskNotification notification = get3061(EJBHelper.getInstance().getEjb(CSNotificationManager.class)
                    .fireNotification("3061", (BusinessEntityHolder) youngestCollateral, customAttrs, ctx));
            if (notification == null) {
                logger.info("3061 was not created...");
            } else {
                // 3061 should've been dispatched, now record this
                for (Document document : documentsToSave) {
                    // Linking the notification makes later start runs skip these documents.
                    // Without a 3061 they stay unlinked and can be staged again.
                    document.setDocumentLocationCheckNotification(notification);
                    save((AuditedEntity) document, ctx);
                }
            }

            /*
             * Dynamic case service
             */
            for (Collateral collateral : expiredThings.keySet()) {
                // Each collateral's documents are sorted by descending id before the dynamic case
                // call. A failure is printed and the loop goes on with the next collateral.
                expiredThings.get(collateral).sort(Comparator.comparingLong(AbstractBaseEntity::getId).reversed());
                DynamicCaseServiceWrapper dynamicCase = new DynamicCaseServiceWrapper();
                try {
                    dynamicCase.locationCheck(expiredThings.get(collateral), collateral, mainDebtor);
                } catch (Fault e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * No filter: every stored stage is returned.
     */
    private List<DocumentLocationCheckStage> getAllDocumentLocationCheckStage() {
        String jpql = "select stage from " + DocumentLocationCheckStage.class.getSimpleName() +
                " stage" ;
        TypedQuery<DocumentLocationCheckStage> query = getEntityManager().createQuery(jpql, DocumentLocationCheckStage.class);

        return query.getResultList();
    }

    private TaskNotification get3061(List<TaskNotification> notifications) {
        if (CollectionUtils.isEmpty(notifications)) {
            return null;
        }
        // Returns any notification with event id 3061, with null for an empty or null list.
        return notifications.stream().filter(notification -> "3061".equals(notification.getEventId())).findAny().orElse(null);
    }

    private Set<Document> getRelevantDocumentsForPrimaryCheck(Collateral collateral) {
        if (collateral == null) {
            return new HashSet<>();
        }
        // The inner join on document.collaterals requires at least one collateral link, so a
        // document tied only through mainCollateral and having no collateral links is not
        // returned. Distinct removes duplicates that come from several links.
        String jpql = "select distinct(document) from " + Document.class.getSimpleName() +
                " document inner join document.collaterals collateral where " +
                "(collateral.id = :collateralId or document.mainCollateral.id = :collateralId) " +
                "and document.businessEntityDescriptorId in :allowedDescriptors";
        TypedQuery<Document> query = getEntityManager().createQuery(jpql, Document.class);

        // Only documents of these two business entity descriptors are candidates for the primary
        // check.
        query.setParameter("allowedDescriptors", Arrays.asList("cscollateral/InternalDocument", "cscollateral/ExternalDocument"));
        query.setParameter("collateralId", collateral.getId());

        return new HashSet<>(query.getResultList());
    }

}
