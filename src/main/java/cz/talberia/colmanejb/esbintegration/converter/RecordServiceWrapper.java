/*
 * Calls the ESPIS record web service to search, read and register records, and copies record
 * metadata onto Document entities. Each read call fills in the current user and the configured
 * source system, sets the message header, and routes the response status through the inherited
 * errorHandling. A status whose errors all carry entity id DUID_NOT_FOUND instead raises
 * CSEspisNoDuidFoundException, which passes through the generic catch unchanged.
 * getLatestMinimalRecordComponent reads a record by DUID and picks its newest component, and the
 * pair it returns feeds updateDocumentMetadata. registerRecord builds a registration with one
 * component and one dossier, using the shared ObjectFactory.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.OrganizationUnitId;
import cz.talberia.colman_sesp0001.bom.v02.service.steering.party.UserId;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.ApplicationSystem;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.DocumentTemplate;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetComponentResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.GetRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.MinimalRecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.ObjectFactory;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Record;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordComponent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordComponents;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordId;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordService;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RecordService_Service;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Records;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegisterRecordRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegisterRecordResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegistrationRecord;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegistrationRecordDossier;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.RegistrationRecordDossiers;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsRequest;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SearchRecordsResponse;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.SecuredDocumentContent;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Url;
import cz.talberia.colman_sesp0001.services.recordservice.v02_02.Urls;
import cz.talberia.colmanapi.exception.CSEspisNoDuidFoundException;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordServiceWrapper extends ServiceWrapper<RecordService> {

  private static final Logger logger = LoggerFactory.getLogger(RecordServiceWrapper.class);
  /**
   * Static, yet replaced by every constructor call, so all instances share the factory built by
   * the most recent one.
   */
  private static ObjectFactory objectFactory;

  /**
   * Per-instance source system whose id comes from the integration property
   * RecordService.sourceSystem. It is set on search, getRecord and getComponent requests, while
   * registration uses the fixed id built by createApplicationSystem.
   */
  private final ApplicationSystem SOURCE_SYSTEM = new ApplicationSystem();

  /**
   * Message key for the ValidationException raised when a record has no components and the caller
   * asked to check for them; the DUID is passed as its argument.
   */
  public static final String ESPIS_GET_RECORD_COMPONENT_NOT_FOUND_ERROR_UNIV =
      "cscollateral/eSPISgetRecordComponentNotFoundError";

  public RecordServiceWrapper() {

    super(RecordService.class, new RecordService_Service().getRecordService());

    SOURCE_SYSTEM.setSystemId(ApplicationProperties.getPrefixedProperty("integration",
        "RecordService.sourceSystem"));

    objectFactory = new ObjectFactory();
  }

  public SearchRecordsResponse searchRecords(SearchRecordsRequest searchRequest) {

    SearchRecordsResponse response;

    try {

      setMessageHeader();

      UserId user = new UserId();
      user.setUsername(getUserLoginName(false));

      // The caller's request object is modified in place: its user and source system are
      // overwritten.
      searchRequest.setUser(user);
      searchRequest.setSourceSystem(SOURCE_SYSTEM);

      response = getService().searchRecords(searchRequest);

      // A response lacking a status or a result is returned without any checking.
      if (response != null && response.getStatus() != null && response.getStatus().getResult() != null) {
        if (response.getStatus().getResult() == CSServiceResult.ERR) {
          if (response.getStatus().getErrors() != null &&
              response.getStatus().getErrors().getError().size() == 1 &&
              "EMC-0101".equals(response.getStatus().getErrors().getError().get(0).getCode())) {
            //a single EMC-0101 error yields an empty record list
            Records records = new Records();
            response.setRecords(records);
          }
          else {
            // An ERR status with any other error code, or with more than one error, goes to the
            // generic error handling.
            errorHandling(response.getStatus(), "searchRecords");
          }
        }
        else {
          errorHandling(response.getStatus(), "searchRecords");
        }
      }
    }
    catch (Exception exception) {

      logger.error("Error occured calling ESPIS WS!", exception);

      // Every exception, including one thrown by errorHandling, is logged and passed to
      // exceptionHandling. If that returns, it is replaced by a generic runtime exception.
      exceptionHandling(exception, "searchRecords");
      throw ErrorHandlerUtil.createRuntimeException("searchRecords error");
    }

    return response;
  }

  /**
   * Builds a request holding only the DUID and delegates, so user, source system and error
   * handling are applied there.
   */
  public GetRecordResponse getRecord(String duid) {

    GetRecordRequest getRecordRequest = new GetRecordRequest();
    RecordId recordId = new RecordId();
    recordId.setDuid(duid);
    getRecordRequest.setRecord(recordId);
    return getRecord(getRecordRequest);
  }

  public GetRecordResponse getRecord(GetRecordRequest getRecordRequest) {

    GetRecordResponse response;

    try {

      setMessageHeader();

      UserId user = new UserId();
      user.setUsername(getUserLoginName(false));

      getRecordRequest.setUser(user);
      getRecordRequest.setSourceSystem(SOURCE_SYSTEM);

      response = getService().getRecord(getRecordRequest);
      if (response == null) {
        throw ErrorHandlerUtil.createRuntimeException("getRecord response is null");
      }
      else if (hasDuidNotFoundError(response.getStatus())) {
        logger.error(String.format("DUID NOT FOUND IN ESPIS! %s\n", response.getStatus().getErrors().getError().iterator().next().getMessage()));
        throw new CSEspisNoDuidFoundException();
      }
      else {
        errorHandling(response.getStatus(), "getRecord");
      }
    }
    catch (CSEspisNoDuidFoundException e) {
      throw e;
    }
    catch (Exception exception) {

      logger.error("Error occured calling ESPIS WS!", exception);

      exceptionHandling(exception, "getRecord");
      throw ErrorHandlerUtil.createRuntimeException("getRecord error");
    }

    return response;
  }

  /**
   * Same flow as getRecord: null response, DUID_NOT_FOUND and other error statuses are handled in
   * the same order.
   */
  public GetComponentResponse getComponent(GetComponentRequest getComponentRequest) {

    GetComponentResponse getComponentResponse;

    try {

      setMessageHeader();

      UserId user = new UserId();
      user.setUsername(getUserLoginName(false));

      getComponentRequest.setUser(user);
      getComponentRequest.setSourceSystem(SOURCE_SYSTEM);

      getComponentResponse = getService().getComponent(getComponentRequest);
      if (getComponentResponse == null) {
        throw ErrorHandlerUtil.createRuntimeException("getComponent response is null");
      }
      else if (hasDuidNotFoundError(getComponentResponse.getStatus())) {
        logger.error(String.format("DUID NOT FOUND IN ESPIS! %s\n", getComponentResponse.getStatus().getErrors().getError().iterator().next().getMessage()));
        throw new CSEspisNoDuidFoundException();
      }
      else {
        errorHandling(getComponentResponse.getStatus(), "getComponent");
      }
    }
    catch (CSEspisNoDuidFoundException e) {
      throw e;
    }
    catch (Exception exception) {

      logger.error("Error occured calling ESPIS WS!", exception);

      exceptionHandling(exception, "getComponent");
      throw ErrorHandlerUtil.createRuntimeException("getComponent error");
    }

    return getComponentResponse;
  }

  /**
   * True only for an ERR result with at least one error where every error's entity id is
   * DUID_NOT_FOUND. For example, errors with entity ids DUID_NOT_FOUND and X give false and take
   * the generic path. The empty-list guard matters because allMatch on an empty stream returns
   * true.
   */
  private boolean hasDuidNotFoundError(Status responseStatus) {
    if (responseStatus == null || !CSServiceResult.ERR.equals(responseStatus.getResult())
        || responseStatus.getErrors() == null || CollectionUtils.isEmpty(responseStatus.getErrors().getError())) {
      return false;
    }
    return responseStatus.getErrors().getError().stream()
            .allMatch(error -> "DUID_NOT_FOUND".equals(error.getEntityId()));
  }

  /**
   * Delegates with notThrowEx false, so every missing-component case in the full method throws.
   */
  public Pair<MinimalRecordComponent, GetRecordResponse> getLatestMinimalRecordComponent(String duid,
                                                                                         boolean checkEspisHasAnyComponents) {
    return getLatestMinimalRecordComponent(duid, checkEspisHasAnyComponents, false);
  }

  /**
   * Returns the newest component paired with the whole record response, or a pair of nulls when
   * notThrowEx is set and nothing usable exists. notThrowEx does not cover exceptions from
   * getRecord, such as CSEspisNoDuidFoundException. With checkEspisHasAnyComponents false, the
   * newest component is chosen by scan date. If no component has a scan date, or the flag is true,
   * the choice is made by update date.
   */
  public Pair<MinimalRecordComponent, GetRecordResponse> getLatestMinimalRecordComponent(String duid,
      boolean checkEspisHasAnyComponents, boolean notThrowEx) {

    if (StringUtils.isEmpty(duid)) {
      if (notThrowEx) {
        return new Pair<>(null, null);
      } else {
        throw new ValidationException("cscollateral/298151387322", false);
      }
    }

    GetRecordRequest getRecordRequest = new GetRecordRequest();
    //DUID used in GetRecord obtains metadata
    RecordId recordId = new RecordId();
    recordId.setDuid(duid);
    getRecordRequest.setRecord(recordId);

    // getRecord throws rather than returning null, so getRecord() can be read directly.
    GetRecordResponse getRecordResponse = getRecord(getRecordRequest);

    if (getRecordResponse.getRecord() != null) {
      if (getRecordResponse.getRecord().getComponents() != null
          && getRecordResponse.getRecord().getComponents().getComponent() != null
          && !getRecordResponse.getRecord().getComponents().getComponent().isEmpty()) {

        MinimalRecordComponent latestMinimalRecordComponent = null;

        //get latest eSPIS component by 'scanDate'
        if (!checkEspisHasAnyComponents) {
          // The first component with a scan date seeds the maximum; it then compares equal to
          // itself and stays. A later component replaces it only when compare returns 1, so ties
          // keep the earlier element: scan dates A, B, B with B later pick the first B.
          for (MinimalRecordComponent component : getRecordResponse.getRecord().getComponents().getComponent()) {
            if (latestMinimalRecordComponent == null && component.getScan() != null
                && component.getScan().getScanDate() != null) {
              latestMinimalRecordComponent = component;
            }
            if (latestMinimalRecordComponent != null && component.getScan() != null
                && component.getScan().getScanDate() != null
                && component.getScan().getScanDate().compare(latestMinimalRecordComponent.getScan().getScanDate()) == 1) {
              latestMinimalRecordComponent = component;
            }
          }
        }

        //if NULL, then try to get latest eSPIS component by 'updateDate'
        if (latestMinimalRecordComponent == null) {
          // Every component takes part here. The first seeds the maximum, and a later one wins
          // only when its update date compares as 1 against the current one.
          for (MinimalRecordComponent component : getRecordResponse.getRecord().getComponents().getComponent()) {
            if (latestMinimalRecordComponent == null
                || component.getUpdateDate().compare(latestMinimalRecordComponent.getUpdateDate()) == 1) {
              latestMinimalRecordComponent = component;
            }
          }
        }

        // The value cannot be null here: the list is non-empty, and the fallback loop always
        // assigns its first element.
        if (latestMinimalRecordComponent.getComponentId() != null) {
          //return latestMinimalRecordComponent and getRecordResponse
          return new Pair<>(latestMinimalRecordComponent, getRecordResponse);
        }
        else {
          //eSPIS latest record component does not contain componentId
          if (notThrowEx) {
            return new Pair<>(null, null);
          } else {
            throw new BaseException("eSpis record  with duid: " + duid + " latest component does not contain componentId!");
          }
        }
      }
      else {
        //eSpis record with duid does not contain any component
        if (notThrowEx) {
          return new Pair<>(null, null);
        } else {
          // Only this branch treats the two flag values differently. A checking caller gets a
          // ValidationException with a message key; others get a BaseException.
          if (checkEspisHasAnyComponents) {
            if (logger.isInfoEnabled()) {
              logger.info("eSpis record with duid: " + duid + " does not contain any component, cannot obtain all Document metadata!");
            }
            throw new ValidationException(ESPIS_GET_RECORD_COMPONENT_NOT_FOUND_ERROR_UNIV, false, duid);
          } else {
            throw new BaseException("eSpis record with duid: " + duid + " does not contain any component!");
          }
        }
      }
    }
    else {
      //eSpis record with duid does not exist
      if (notThrowEx) {
        return new Pair<>(null, null);
      } else {
        throw new BaseException("eSpis record with duid: " + duid + " not found!");
      }
    }
  }

  /**
   * A null document is ignored, and a null component or record leaves the matching fields
   * untouched. With ommitUpdatingAllowedMetadata set, the sorter date and name are kept, and only
   * a missing DUID is filled in from the record. The deep-link loop returns at the first url of
   * type SHOWDETAIL, so it has to stay the last step; anything placed after it would be skipped
   * for records that have such a link.
   */
  public void updateDocumentMetadata(Document document, MinimalRecordComponent minimalRecordComponent,
                                     GetRecordResponse getRecordResponse, boolean ommitUpdatingAllowedMetadata) {

    if (document == null) {
      return;
    }

    if (minimalRecordComponent != null) {
      document.setComponentId(minimalRecordComponent.getComponentId());
    }

    if (getRecordResponse != null && getRecordResponse.getRecord() != null) {
      Record record = getRecordResponse.getRecord();

      if (!ommitUpdatingAllowedMetadata) {
        document.setSorterDate(ConverterUtil.toDate(record.getRegistrationDate()));
        document.setDocumentName(convertDocumentName(record));
      } else {
        //take the record's duid if the document has none
        if (StringUtils.isEmpty(document.getDuid())) {
          document.setDuid(record.getDuid());
        }
      }

      document.setDocumentType(record.getRecordType());
      // The record DUID goes into the CS document number in both modes.
      document.setCsDocumentNumber(record.getDuid());
      document.setRecordState(record.getRecordState());
      document.setRecordPlace(record.getRecordPlaceState());
      if (record.getCurrentLocation() != null) {
        document.setRecordLocation(record.getCurrentLocation().getOrgUnitId());
      }
      document.setRecordForm(record.getRecordForm());

      //set also eSpis deep link url
      if (record.getUrls() != null) {
        for (Urls urls : record.getUrls()) {
          for (Url url : urls.getUrl()) {
            if ("SHOWDETAIL".equals(url.getType())) {
              document.setEspisDeepLinkUrl(url.getUrl());
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Record type followed by " - " and the registration date formatted as yyyy.MM.dd in the default
   * time zone; without a registration date, only the type is used.
   */
  private String convertDocumentName(Record record) {
    String documentName = record.getRecordType();
    if (record.getRegistrationDate() != null) {
      documentName += " - "
          + new SimpleDateFormat("yyyy.MM.dd").format(record.getRegistrationDate().toGregorianCalendar().getTime());
    }
    return documentName;
  }

  /**
   * A null document sends nothing.
   */
  public void registerRecord(Document document) {

    RegisterRecordRequest request = new RegisterRecordRequest();
    if (document == null) {
      return;
    }
    request.setRecord(createRegistrationRecord(document));
    // Registration uses the fixed system id COLMAN, not the configured SOURCE_SYSTEM.
    request.setSourceSystem(createApplicationSystem());
    registerRecord(request);
  }

  private ApplicationSystem createApplicationSystem() {

    ApplicationSystem result = objectFactory.createApplicationSystem();
    result.setSystemId("COLMAN");
    return result;
  }


  private RegistrationRecord createRegistrationRecord(Document document) {

    RegistrationRecord result = objectFactory.createRegistrationRecord();
    // A null DUID or document type is sent as an empty string.
    result.setDuid(document.getDuid() != null ? document.getDuid() : "");
    result.setRecordType(document.getDocumentType() != null ? document.getDocumentType() : "");
    result.setRecordForm(setRecordForm(document));
    result.setComponents(createRecordComponents(document));
    result.setDossiers(createRecordDossiers(document));
    result.setRegisteredAt(createRegisteredAt());
    result.setRegisteredBy(createRegisteredBy());
    return result;
  }

  /**
   * An AgreementDocument yields DIGITAL when electronically signed and ANALOG otherwise; any other
   * document gets an empty form. The Boolean is unboxed, so a null signature flag throws
   * NullPointerException.
   */
  private String setRecordForm(Document document) {
    if (document instanceof AgreementDocument) {
      return (((AgreementDocument) document).getElectronicSignature()).booleanValue() ? "DIGITAL" : "ANALOG";
    } else {
      return "";
    }
  }

  private UserId createRegisteredBy() {
    cz.talberia.colman_sesp0001.bom.v02.service.steering.party.ObjectFactory steeringObjectFactory =
        new cz.talberia.colman_sesp0001.bom.v02.service.steering.party.ObjectFactory();
    UserId result = steeringObjectFactory.createUserId();
    result.setUsername(getUserLoginName(true));
    return result;
  }

  /**
   * The user's org unit is looked up through ColmanUserManager by login name; an unknown user
   * gives an empty id.
   */
  private OrganizationUnitId createRegisteredAt() {
    cz.talberia.colman_sesp0001.bom.v02.service.steering.party.ObjectFactory steeringObjectFactory =
        new cz.talberia.colman_sesp0001.bom.v02.service.steering.party.ObjectFactory();
    OrganizationUnitId result = steeringObjectFactory.createOrganizationUnitId();
    ColmanUserManager colmanUserManager = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
    ColmanUser colmanUser = colmanUserManager.getColmanUser(getUserLoginName(true));
    result.setOrgUnitId(colmanUser != null ? colmanUser.getOrgUnitId() : "");
    return result;
  }

  private RegistrationRecordDossiers createRecordDossiers(Document document) {

    RegistrationRecordDossiers result = objectFactory.createRegistrationRecordDossiers();
    result.getDossier().add(createRegistrationDossier(document));
    return result;
  }

  /**
   * The single dossier references the cluid of the document's DMS owner as a CLIENT entity, so
   * getOwnerInDms must not be null.
   */
  private RegistrationRecordDossier createRegistrationDossier(Document document) {

    RegistrationRecordDossier result = objectFactory.createRegistrationRecordDossier();
    result.setCdmEntity("CLIENT");
    result.setReference(document.getOwnerInDms().getCluid());
    return result;
  }

  private RecordComponents createRecordComponents(Document document) {

    RecordComponents result = objectFactory.createRecordComponents();
    result.getComponent().add(createRecordComponent(document));
    return result;
  }

  /**
   * The single component carries category C_PREPNT, the document content and the printing template
   * code.
   */
  private RecordComponent createRecordComponent(Document document) {

    RecordComponent result = objectFactory.createRecordComponent();
    result.setComponentCategory("C_PREPNT");
    result.setContent(createSecuredDocumentContent(document));
    result.setGeneratedBy(createDocumentTemplate(document));
    return result;
  }

  private DocumentTemplate createDocumentTemplate(Document document) {

    DocumentTemplate result = objectFactory.createDocumentTemplate();
    result.setDocumentTemplate(document.getPrintingTemplateCode());
    return result;
  }

  private SecuredDocumentContent createSecuredDocumentContent(Document document) {

    SecuredDocumentContent result = objectFactory.createSecuredDocumentContent();
    result.setFilename(document.getFilename());
    // Missing content is sent as an empty byte array.
    result.setBinaryContent(document.getDocumentContent() != null ? document.getDocumentContent() : "".getBytes());
    result.setMimeType(document.getMimeType());
    return result;
  }

  /**
   * A null response, or any exception including one from errorHandling, passes through
   * exceptionHandling and ends in a generic runtime exception. The response is returned only on
   * success, and the public registerRecord discards it.
   */
  private RegisterRecordResponse registerRecord(RegisterRecordRequest request) {

    RegisterRecordResponse registerRecordResponse = null;
    String serviceName = "registerRecord";
    setMessageHeader();
    try {
      registerRecordResponse = getService().registerRecord(request);
      if (registerRecordResponse == null) {
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
      }
      else {
        errorHandling(registerRecordResponse.getStatus(), serviceName);
      }
    }
    catch (Exception exception) {
      exceptionHandling(exception, serviceName);
      throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }
    return registerRecordResponse;
  }
}
