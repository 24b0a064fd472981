package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ApplicationSystem createApplicationSystem() {
        return new ApplicationSystem();
    }

    public Component createComponent() {
        return new Component();
    }

    public Components createComponents() {
        return new Components();
    }

    public Content createContent() {
        return new Content();
    }

    public CurrentLocation createCurrentLocation() {
        return new CurrentLocation();
    }

    public DocumentTemplate createDocumentTemplate() {
        return new DocumentTemplate();
    }

    public DossierSearchCriteria createDossierSearchCriteria() {
        return new DossierSearchCriteria();
    }

    public GetComponentRequest createGetComponentRequest() {
        return new GetComponentRequest();
    }

    public GetComponentResponse createGetComponentResponse() {
        return new GetComponentResponse();
    }

    public GetRecordRequest createGetRecordRequest() {
        return new GetRecordRequest();
    }

    public GetRecordResponse createGetRecordResponse() {
        return new GetRecordResponse();
    }

    public MinimalRecordComponent createMinimalRecordComponent() {
        return new MinimalRecordComponent();
    }

    public Record createRecord() {
        return new Record();
    }

    public RecordComponent createRecordComponent() {
        return new RecordComponent();
    }

    public RecordComponentId createRecordComponentId() {
        return new RecordComponentId();
    }

    public RecordComponents createRecordComponents() {
        return new RecordComponents();
    }

    public RecordDossier createRecordDossier() {
        return new RecordDossier();
    }

    public RecordId createRecordId() {
        return new RecordId();
    }

    public RecordOverview createRecordOverview() {
        return new RecordOverview();
    }

    public Records createRecords() {
        return new Records();
    }

    public RegisterRecordRequest createRegisterRecordRequest() {
        return new RegisterRecordRequest();
    }

    public RegisterRecordResponse createRegisterRecordResponse() {
        return new RegisterRecordResponse();
    }

    public RegistrationRecord createRegistrationRecord() {
        return new RegistrationRecord();
    }

    public RegistrationRecordDossier createRegistrationRecordDossier() {
        return new RegistrationRecordDossier();
    }

    public RegistrationRecordDossiers createRegistrationRecordDossiers() {
        return new RegistrationRecordDossiers();
    }

    public Scan createScan() {
        return new Scan();
    }

    public SearchRecordsRequest createSearchRecordsRequest() {
        return new SearchRecordsRequest();
    }

    public SearchRecordsResponse createSearchRecordsResponse() {
        return new SearchRecordsResponse();
    }

    public SecuredDocumentContent createSecuredDocumentContent() {
        return new SecuredDocumentContent();
    }

    public Url createUrl() {
        return new Url();
    }

    public Urls createUrls() {
        return new Urls();
    }
}
