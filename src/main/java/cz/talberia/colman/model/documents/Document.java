/*
 * Maps the common document row. With single-table inheritance every subclass is stored in
 * CMS_DOCUMENT, DTYPE selects the Java class when a row is read, and columns added by one subclass
 * stay null in the rows of the others. A document joins collaterals through a join table it owns
 * and appears in assets' document sets from their side. It points through lazy foreign keys to an
 * insurance, a main collateral, an asset, a printing template, two activation settings, a
 * notification and a DMS owner. documentTypes and indexedDocuments are transient, and the
 * accessors store and return references as given.
 */
package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralActivationDocumentSettings;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Partner;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.*;

/** A document of collaterals, assets or an insurance: external (from a document repository), internal (printed from a template), a property certificate, an ELNNV proposal or an agreement. */
@Entity
@Table(name = "CMS_DOCUMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
public class Document extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * ESPIS.name() is "ESPIS" while getText() is "eSpis", so a string in that form maps back only
     * by comparing it with getText(); valueOf("eSpis") throws IllegalArgumentException.
     */
    public enum DocumentRepositories {
        CORPORATE("CORPORATE"), ESPIS("eSpis");

        private final String text;

        DocumentRepositories(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Has a single constant; with no text field, its name() is the only text it offers.
     */
    public enum ActivationDocumentCreationMethods { EXTERNAL_OUTSIDE_CS }

    /**
     * Lazy many-to-one, like every entity link below: the target is a proxy until first used, and
     * reaching it then needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ACTUAL_PRIMARY_OF_COLLATERAL_ID")
    private Collateral actualPrimaryOfCollateral;

    @Column(name = "AGREEMENT_NUMBER")
    private String agreementNumber;

    /**
     * Inverse side of CollateralAsset.documents: join rows are written from the asset's
     * collection, so an asset added only here is not persisted. Keep both sides in step in memory.
     */
    @ManyToMany(mappedBy = "documents")
    private Set<CollateralAsset> assets = new HashSet<>();

    /**
     * TIMESTAMP keeps date and time; the getter returns the stored Date object itself, so changing
     * it in place changes the entity. SORTER_DATE below maps the same way.
     */
    @Column(name = "BORROWED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date borrowed;

    @Column(name = "CDM_DOCUMENT_CATEGORY")
    private String cdmDocumentCategory;

    @Column(name = "CDM_DOCUMENT_ORIGIN")
    private String cdmDocumentOrigin;

    @Column(name = "CLIENT_CATEGORY")
    private String clientCategory;

    /**
     * One of two activation-settings links; it and TEMP_COLLATERAL_ACTIVATION_DOCUMENT_SETTING_ID
     * are separate keys, and each setter changes only its own field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "COLLATERAL_ACTIVATION_DOCUMENT_SETTING_ID")
    private CollateralActivationDocumentSettings collateralActivationDocumentSetting;

    @Column(name = "COLLATERAL_STATE")
    private String collateralState;

    /**
     * Owning side: on flush the contents of this set are written to CMS_COLLATERAL_DOC_LINK, with
     * DOCUMENTS_ID pointing to this document and COLLATERALS_ID to each collateral. As a Set, it
     * holds a collateral equal to one already present only once.
     */
    @ManyToMany
    @JoinTable(name = "CMS_COLLATERAL_DOC_LINK", joinColumns = @JoinColumn(name = "DOCUMENTS_ID"), inverseJoinColumns = @JoinColumn(name = "COLLATERALS_ID"))
    private Set<Collateral> collaterals = new HashSet<>();

    @Column(name = "COMPONENT_ID")
    private String componentId;

    @Column(name = "CS_DOCUMENT_NUMBER")
    private String csDocumentNumber;

    @Column(name = "DMS_CLUID")
    private String dmsCluid;

    /**
     * Primitive boolean: false on a new document, and loading a row whose column is null fails.
     */
    @Column(name = "DMS_DELETE_CONFIRM")
    private boolean dmsDeleteConfirm;

    /**
     * A single foreign key, separate from the assets set: it names one asset, while the document
     * can also sit in many assets' document sets.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_COLLATERAL_ASSET_ID")
    private CollateralAsset documentCollateralAsset;

    /**
     * Large binary column; the getter returns the stored array itself, so writing into a returned
     * array changes the entity's content.
     */
    @Lob
    @Column(name = "DOCUMENT_CONTENT")
    private byte[] documentContent;

    @Column(name = "DOCUMENT_ID")
    private String documentId;

    @Column(name = "DOCUMENT_LANGUAGE")
    private String documentLanguage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_LOCATION_CHECK_NOTIFICATION_ID")
    private TaskNotification documentLocationCheckNotification;

    @Column(name = "DOCUMENT_NAME")
    private String documentName;

    /**
     * A separate column beside DOCUMENT_NAME; no code here derives either one from the other.
     */
    @Column(name = "DOCUMENT_NAME_BASE")
    private String documentNameBase;

    @Column(name = "DOCUMENT_OPERATION")
    private String documentOperation;

    @Column(name = "DOCUMENT_PROCESSING_MODE")
    private String documentProcessingMode;

    /**
     * Plain String, not an enum mapping, so values outside DocumentRepositories are accepted.
     */
    @Column(name = "DOCUMENT_REPOSITORY")
    private String documentRepository;

    @Column(name = "DOCUMENT_TYPE")
    private String documentType;

    /**
     * Transient: never stored or loaded. Each new instance starts with an empty list, and the list
     * holds Document objects rather than type strings.
     */
    @Transient
    private List<Document> documentTypes = new ArrayList<>();

    @Column(name = "DOMAIN")
    private String domain;

    @Column(name = "DUID")
    private String duid;

    @Column(name = "ESPIS_DEEP_LINK_URL")
    private String espisDeepLinkUrl;

    /**
     * Wrapper Boolean: null, true and false are distinct states.
     */
    @Column(name = "ESPIS_SEARCH")
    private Boolean espisSearch;

    @Column(name = "EVIDENCE_NUMBER")
    private String evidenceNumber;

    @Column(name = "FILENAME")
    private String filename;

    /** Handed in by the caller only for an indexed upload; null otherwise (DocumentBusinessMethods save). */
    @Transient
    private List<ExternalDocument> indexedDocuments;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INSURANCE_ID")
    private Insurance insurance;

    /**
     * A separate key from ACTUAL_PRIMARY_OF_COLLATERAL_ID and from the collaterals join table, so
     * the three may name different collaterals.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MAIN_COLLATERAL_ID")
    private Collateral mainCollateral;

    @Column(name = "MIME_TYPE")
    private String mimeType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OWNER_IN_DMS_ID")
    private Partner ownerInDms;

    @Column(name = "PREPARED_BY_ACTORS")
    private String preparedByActors;

    /**
     * Set independently of the template definition link below; neither setter touches the other
     * field.
     */
    @Column(name = "PRINTING_TEMPLATE_CODE")
    private String printingTemplateCode;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRINTING_TEMPLATE_DEFINITION_ID")
    private PrintingTemplateDefinition printingTemplateDefinition;

    @Column(name = "PRN_BANK_ADDRESS")
    private String prnBankAddress;

    /**
     * Deed has a column of the same name in its own table; nothing here links the two.
     */
    @Column(name = "PRN_PRINTOUT_NUMBER_PREFIX")
    private String prnPrintoutNumberPrefix;

    @Column(name = "RECORD_FORM")
    private String recordForm;

    @Column(name = "RECORD_LOCATION")
    private String recordLocation;

    @Column(name = "RECORD_PLACE")
    private String recordPlace;

    /**
     * Free text; this class enforces no order of states.
     */
    @Column(name = "RECORD_STATE")
    private String recordState;

    @Column(name = "SERVICING_CATEGORY")
    private String servicingCategory;

    @Column(name = "SORTER_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date sorterDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TEMP_COLLATERAL_ACTIVATION_DOCUMENT_SETTING_ID")
    private CollateralActivationDocumentSettings tempCollateralActivationDocumentSetting;

    @Column(name = "TRANSITION_NAME")
    private String transitionName;

    public Collateral getActualPrimaryOfCollateral() {
        return actualPrimaryOfCollateral;
    }

    public void setActualPrimaryOfCollateral(Collateral actualPrimaryOfCollateral) {
        this.actualPrimaryOfCollateral = actualPrimaryOfCollateral;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<CollateralAsset> getAssets() {
        return assets;
    }

    public Date getBorrowed() {
        return borrowed;
    }

    public String getCdmDocumentCategory() {
        return cdmDocumentCategory;
    }

    public String getCdmDocumentOrigin() {
        return cdmDocumentOrigin;
    }

    public void setCdmDocumentOrigin(String cdmDocumentOrigin) {
        this.cdmDocumentOrigin = cdmDocumentOrigin;
    }

    public String getClientCategory() {
        return clientCategory;
    }

    public void setClientCategory(String clientCategory) {
        this.clientCategory = clientCategory;
    }

    public CollateralActivationDocumentSettings getCollateralActivationDocumentSetting() {
        return collateralActivationDocumentSetting;
    }

    public void setCollateralActivationDocumentSetting(CollateralActivationDocumentSettings collateralActivationDocumentSetting) {
        this.collateralActivationDocumentSetting = collateralActivationDocumentSetting;
    }

    public String getCollateralState() {
        return collateralState;
    }

    public void setCollateralState(String collateralState) {
        this.collateralState = collateralState;
    }

    /**
     * Returns the live set, not a copy, so additions made through it are the ones written to the
     * join table.
     */
    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    /**
     * Replaces the set reference itself. If given null, getCollaterals() then returns null, since
     * neither accessor substitutes an empty set.
     */
    public void setCollaterals(Set<Collateral> collaterals) {
        this.collaterals = collaterals;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getCsDocumentNumber() {
        return csDocumentNumber;
    }

    public void setCsDocumentNumber(String csDocumentNumber) {
        this.csDocumentNumber = csDocumentNumber;
    }

    public String getDmsCluid() {
        return dmsCluid;
    }

    public void setDmsCluid(String dmsCluid) {
        this.dmsCluid = dmsCluid;
    }

    /**
     * Uses the is prefix, the JavaBeans form for a primitive boolean; the wrapper flags in this
     * class use get.
     */
    public boolean isDmsDeleteConfirm() {
        return dmsDeleteConfirm;
    }

    public void setDocumentCollateralAsset(CollateralAsset documentCollateralAsset) {
        this.documentCollateralAsset = documentCollateralAsset;
    }

    public byte[] getDocumentContent() {
        return documentContent;
    }

    /**
     * Keeps the caller's array without copying.
     */
    public void setDocumentContent(byte[] documentContent) {
        this.documentContent = documentContent;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentLanguage() {
        return documentLanguage;
    }

    public void setDocumentLanguage(String documentLanguage) {
        this.documentLanguage = documentLanguage;
    }

    public TaskNotification getDocumentLocationCheckNotification() {
        return documentLocationCheckNotification;
    }

    public void setDocumentLocationCheckNotification(TaskNotification documentLocationCheckNotification) {
        this.documentLocationCheckNotification = documentLocationCheckNotification;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentNameBase() {
        return documentNameBase;
    }

    public void setDocumentNameBase(String documentNameBase) {
        this.documentNameBase = documentNameBase;
    }

    public String getDocumentOperation() {
        return documentOperation;
    }

    public void setDocumentOperation(String documentOperation) {
        this.documentOperation = documentOperation;
    }

    public String getDocumentProcessingMode() {
        return documentProcessingMode;
    }

    public void setDocumentProcessingMode(String documentProcessingMode) {
        this.documentProcessingMode = documentProcessingMode;
    }

    public String getDocumentRepository() {
        return documentRepository;
    }

    public void setDocumentRepository(String documentRepository) {
        this.documentRepository = documentRepository;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * Returns the live transient list, not a copy.
     */
    public List<Document> getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(List<Document> documentTypes) {
        this.documentTypes = documentTypes;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public void setEspisDeepLinkUrl(String espisDeepLinkUrl) {
        this.espisDeepLinkUrl = espisDeepLinkUrl;
    }

    /**
     * May return null; unboxing the result without a check throws NullPointerException.
     */
    public Boolean getEspisSearch() {
        return espisSearch;
    }

    public void setEspisSearch(Boolean espisSearch) {
        this.espisSearch = espisSearch;
    }

    public String getEvidenceNumber() {
        return evidenceNumber;
    }

    public void setEvidenceNumber(String evidenceNumber) {
        this.evidenceNumber = evidenceNumber;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<ExternalDocument> getIndexedDocuments() {
        return indexedDocuments;
    }

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }

    public Collateral getMainCollateral() {
        return mainCollateral;
    }

    public void setMainCollateral(Collateral mainCollateral) {
        this.mainCollateral = mainCollateral;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Partner getOwnerInDms() {
        return ownerInDms;
    }

    public void setOwnerInDms(Partner ownerInDms) {
        this.ownerInDms = ownerInDms;
    }

    public String getPreparedByActors() {
        return preparedByActors;
    }

    public void setPreparedByActors(String preparedByActors) {
        this.preparedByActors = preparedByActors;
    }

    public String getPrintingTemplateCode() {
        return printingTemplateCode;
    }

    public void setPrintingTemplateCode(String printingTemplateCode) {
        this.printingTemplateCode = printingTemplateCode;
    }

    public PrintingTemplateDefinition getPrintingTemplateDefinition() {
        return printingTemplateDefinition;
    }

    public void setPrintingTemplateDefinition(PrintingTemplateDefinition printingTemplateDefinition) {
        this.printingTemplateDefinition = printingTemplateDefinition;
    }

    public String getPrnBankAddress() {
        return prnBankAddress;
    }

    public String getPrnPrintoutNumberPrefix() {
        return prnPrintoutNumberPrefix;
    }

    public void setPrnPrintoutNumberPrefix(String prnPrintoutNumberPrefix) {
        this.prnPrintoutNumberPrefix = prnPrintoutNumberPrefix;
    }

    public String getRecordForm() {
        return recordForm;
    }

    public void setRecordForm(String recordForm) {
        this.recordForm = recordForm;
    }

    public String getRecordLocation() {
        return recordLocation;
    }

    public void setRecordLocation(String recordLocation) {
        this.recordLocation = recordLocation;
    }

    public String getRecordPlace() {
        return recordPlace;
    }

    public void setRecordPlace(String recordPlace) {
        this.recordPlace = recordPlace;
    }

    public String getRecordState() {
        return recordState;
    }

    public void setRecordState(String recordState) {
        this.recordState = recordState;
    }

    public String getServicingCategory() {
        return servicingCategory;
    }

    public void setServicingCategory(String servicingCategory) {
        this.servicingCategory = servicingCategory;
    }

    /**
     * Stores the caller's Date reference without copying.
     */
    public void setSorterDate(Date sorterDate) {
        this.sorterDate = sorterDate;
    }

    public CollateralActivationDocumentSettings getTempCollateralActivationDocumentSetting() {
        return tempCollateralActivationDocumentSetting;
    }

    public void setTempCollateralActivationDocumentSetting(CollateralActivationDocumentSettings tempCollateralActivationDocumentSetting) {
        this.tempCollateralActivationDocumentSetting = tempCollateralActivationDocumentSetting;
    }

    public String getTransitionName() {
        return transitionName;
    }
}
