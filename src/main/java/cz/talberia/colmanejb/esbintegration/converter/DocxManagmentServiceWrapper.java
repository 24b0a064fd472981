/*
 * Sends a document's binary content to the document management service's setFeatures operation,
 * using settings chosen for one of three stages: finalize, edit again or generate. Each public
 * method builds a SetFeaturesRequest with the shared ObjectFactory and logs it at debug level. It
 * then calls the private setFeatures and copies the returned content and MIME type into a new
 * DocumentServiceData. The document processing mode strings STANDARD_CORP and STANDARD_RETAIL
 * decide barcode and watermark handling in the finalize and edit-again paths. setFeatures either
 * returns a non-null response or throws, so callers read the response without a null check.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.DocumentServiceData;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman_sprn0002.services.docxmanagement.BarcodeSettings;
import cz.talberia.colman_sprn0002.services.docxmanagement.DocumentContent;
import cz.talberia.colman_sprn0002.services.docxmanagement.DocxManagement;
import cz.talberia.colman_sprn0002.services.docxmanagement.DocxManagement_Service;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENBarcodeOperationType;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENChangesTrackingSettings;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENEditRestrictionType;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENFormFieldsContentProtection;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENFormFieldsRemoveProtection;
import cz.talberia.colman_sprn0002.services.docxmanagement.ENWatermarkOperationType;
import cz.talberia.colman_sprn0002.services.docxmanagement.ObjectFactory;
import cz.talberia.colman_sprn0002.services.docxmanagement.SetFeaturesRequest;
import cz.talberia.colman_sprn0002.services.docxmanagement.SetFeaturesResponse;
import cz.talberia.colman_sprn0002.services.docxmanagement.WatermarkSettings;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocxManagmentServiceWrapper extends ServiceWrapper<DocxManagement> {

  /**
   * The logger uses a fixed client-logging category name, not this class name, so request logs
   * appear under that category.
   */
  private static final Logger log = LoggerFactory
      .getLogger("cz.talberia.colman.integration.logging.ClientLoggingHandler-DocxManagement");

  /**
   * One factory per wrapper instance, shared by all request-building methods.
   */
  private ObjectFactory objectFactory = new ObjectFactory();

  public DocxManagmentServiceWrapper() {
    super(DocxManagement.class, new DocxManagement_Service().getDocxManagement());
  }

  private SetFeaturesResponse setFeatures(SetFeaturesRequest setFeaturesRequest) {
    final String serviceName = "setFeatures";

    setMessageHeader(true, false);

    // The null-response exception is thrown inside the try, so it is also caught. Like any failure
    // from the port or errorHandling, it goes through exceptionHandling and is then replaced by a
    // generic "setFeatures error" runtime exception.
    try {
      SetFeaturesResponse setFeaturesResponse = getService().setFeatures(setFeaturesRequest);
      if (setFeaturesResponse == null) {
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
      } else {
        errorHandling(setFeaturesResponse.getStatus(), serviceName);
      }
      return setFeaturesResponse;
    } catch (Exception e) {
      exceptionHandling(e, serviceName);
      throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }
  }

  /**
   * Finalizes a document: accepts tracked changes, removes comments, turns tracking off and
   * restricts editing to form fields. For mode "STANDARD_RETAIL", the barcode is added or replaced
   * with the DUID and the watermark is turned off. For "STANDARD_CORP", the CS document number is
   * used instead. Any other or null mode gives NO_ACTION for both; the match is exact and
   * case-sensitive.
   */
  public DocumentServiceData setFeaturesOnFinalize(Document colmanDocument) {

    boolean isStandardCorp = colmanDocument.getDocumentProcessingMode() != null
        && colmanDocument.getDocumentProcessingMode().equals("STANDARD_CORP");

    boolean isStandardRetail = colmanDocument.getDocumentProcessingMode() != null
        && colmanDocument.getDocumentProcessingMode().equals("STANDARD_RETAIL");

    SetFeaturesRequest setFeaturesRequest = objectFactory.createSetFeaturesRequest();

    setFeaturesRequest.setAcceptTrackedChanges(true);
    setFeaturesRequest.setBarcodeManipulation((isStandardCorp || isStandardRetail) ? ENBarcodeOperationType.ADD_OR_REPLACE : ENBarcodeOperationType.NO_ACTION);

    // Barcode settings are attached even when no value was set, for example in a non-standard
    // mode.
    BarcodeSettings barcodeSettings = objectFactory.createBarcodeSettings();
    if (isStandardCorp) {
      barcodeSettings.setBarcodeValue(colmanDocument.getCsDocumentNumber());
    } else if (isStandardRetail) {
      barcodeSettings.setBarcodeValue(colmanDocument.getDuid());
    }
    setFeaturesRequest.setBarcodeSettings(barcodeSettings);

    DocumentContent documentContent = objectFactory.createDocumentContent();
    documentContent.setBinaryContent(colmanDocument.getDocumentContent());

    documentContent.setMimeType(colmanDocument.getMimeType());
    setFeaturesRequest.setContent(documentContent);

    setFeaturesRequest.setRemoveComments(true);
    setFeaturesRequest.setSetChangesTracking(ENChangesTrackingSettings.OFF);
    setFeaturesRequest.setSetEditRestriction(ENEditRestrictionType.FORM_FIELDS);

    setFeaturesRequest.setSetWatermark((isStandardCorp || isStandardRetail) ? ENWatermarkOperationType.OFF : ENWatermarkOperationType.NO_ACTION);
    setFeaturesRequest.setSetFormFieldsContentProtection(ENFormFieldsContentProtection.NO_ACTION);
    setFeaturesRequest.setSetFormFieldsRemoveProtection(ENFormFieldsRemoveProtection.NO_ACTION);

    logRequest(setFeaturesRequest);

    SetFeaturesResponse response = setFeatures(setFeaturesRequest);

    // If the service returns no content, the result is empty; unlike the other two paths, no
    // filename is set here.
    DocumentServiceData documentServiceData = new DocumentServiceData();
    if (response.getContent() != null) {
      documentServiceData.setBinaryContent(response.getContent().getBinaryContent());
      documentServiceData.setMimeType(response.getContent().getMimeType());
    }
    return documentServiceData;
  }

  /**
   * Prepares a document for editing again. Only STANDARD_CORP changes behaviour: the barcode is
   * removed and a watermark with the given text is turned on. Every other mode, retail included,
   * gets NO_ACTION and no watermark settings. Tracking is turned on and editing is restricted to
   * tracked changes. Accepting tracked changes and removing comments are not set in this path.
   */
  public DocumentServiceData setFeaturesOnEditAgain(Document colmanDocument, String watermarkText) {

    boolean isStandardCorp = colmanDocument.getDocumentProcessingMode() != null
        && colmanDocument.getDocumentProcessingMode().equals("STANDARD_CORP");

    SetFeaturesRequest setFeaturesRequest = objectFactory.createSetFeaturesRequest();

    setFeaturesRequest.setBarcodeManipulation((isStandardCorp ? ENBarcodeOperationType.REMOVE
        : ENBarcodeOperationType.NO_ACTION));

    DocumentContent documentContent = objectFactory.createDocumentContent();
    documentContent.setBinaryContent(colmanDocument.getDocumentContent());
    documentContent.setMimeType(colmanDocument.getMimeType());
    setFeaturesRequest.setContent(documentContent);

    setFeaturesRequest.setSetChangesTracking(ENChangesTrackingSettings.ON);

    setFeaturesRequest.setSetEditRestriction(ENEditRestrictionType.TRACKED_CHANGES);
    setFeaturesRequest.setSetWatermark((isStandardCorp ? ENWatermarkOperationType.ON : ENWatermarkOperationType.NO_ACTION));
    if (isStandardCorp) {
      WatermarkSettings watermarkSettings = objectFactory.createWatermarkSettings();
      watermarkSettings.setText(watermarkText);
      setFeaturesRequest.setWatermarkSettings(watermarkSettings);
    }

    setFeaturesRequest.setSetFormFieldsContentProtection(ENFormFieldsContentProtection.NO_ACTION);
    setFeaturesRequest.setSetFormFieldsRemoveProtection(ENFormFieldsRemoveProtection.NO_ACTION);

    logRequest(setFeaturesRequest);

    SetFeaturesResponse response = setFeatures(setFeaturesRequest);

    DocumentServiceData documentServiceData = new DocumentServiceData();
    if (response.getContent() != null) {
      documentServiceData.setBinaryContent(response.getContent().getBinaryContent());
      documentServiceData.setMimeType(response.getContent().getMimeType());
    }
    // A missing filename is replaced by the literal "filename" so the result always carries a
    // name.
    documentServiceData
        .setFilename((colmanDocument.getFilename() == null) ? "filename" : colmanDocument
            .getFilename());
    return documentServiceData;
  }

  /**
   * The nested barcode, content and watermark settings are null-checked because the
   * request-building paths do not all attach them. For example, edit-again for a non-corporate
   * mode has no watermark settings.
   */
  private void logRequest(SetFeaturesRequest setFeaturesRequest) {
    log.debug(
        "docxManagementService.setFeatures called, acceptTrackedChanges={}, barcodeManipulation={}, barcodeValue={}, mimeType={}, removeComments={}, setChangesTracking={}, setEditRestrictions={},setWatermark={}, text={}, setFormFieldsContentProtection={}, setFormFieldsRemoveProtection={}",
        setFeaturesRequest.isAcceptTrackedChanges(), setFeaturesRequest.getBarcodeManipulation(),
        (setFeaturesRequest.getBarcodeSettings() == null) ? null : setFeaturesRequest
            .getBarcodeSettings().getBarcodeValue(),
        (setFeaturesRequest.getContent() == null) ? null : setFeaturesRequest.getContent()
            .getMimeType(), setFeaturesRequest.isRemoveComments(),
        setFeaturesRequest.getSetChangesTracking(), setFeaturesRequest.getSetEditRestriction(),
        setFeaturesRequest.getSetWatermark(),
        (setFeaturesRequest.getWatermarkSettings() == null) ? null : setFeaturesRequest
            .getWatermarkSettings().getText(),
        setFeaturesRequest.getSetFormFieldsContentProtection(),
        setFeaturesRequest.getSetFormFieldsRemoveProtection());
  }

  /**
   * Prepares a freshly generated document. The barcode is never touched, tracking is on and
   * editing is restricted to tracked changes; the processing mode is not consulted here.
   */
  public DocumentServiceData setFeaturesOnGenerateDocument(Document colmanDocument,
      String watermarkText) {

    SetFeaturesRequest setFeaturesRequest = objectFactory.createSetFeaturesRequest();

    setFeaturesRequest.setBarcodeManipulation(ENBarcodeOperationType.NO_ACTION);

    DocumentContent documentContent = objectFactory.createDocumentContent();
    documentContent.setBinaryContent(colmanDocument.getDocumentContent());
    documentContent.setMimeType(colmanDocument.getMimeType());
    setFeaturesRequest.setContent(documentContent);

    setFeaturesRequest.setSetChangesTracking(ENChangesTrackingSettings.ON);

    setFeaturesRequest.setSetEditRestriction(ENEditRestrictionType.TRACKED_CHANGES);
    // The watermark is on only for an InternalDocument whose hasSignatures is TRUE. A null or
    // false flag, or any other document type, turns it off. The null check avoids unboxing a null
    // Boolean.
    if (colmanDocument instanceof InternalDocument && ((InternalDocument)colmanDocument).getHasSignatures() != null && ((InternalDocument)colmanDocument).getHasSignatures()) {
      setFeaturesRequest.setSetWatermark(ENWatermarkOperationType.ON);
    } else {
      setFeaturesRequest.setSetWatermark(ENWatermarkOperationType.OFF);
    }
    // Watermark settings with the given text are attached even when the watermark is turned off.
    WatermarkSettings watermarkSettings = objectFactory.createWatermarkSettings();
    watermarkSettings.setText(watermarkText);
    setFeaturesRequest.setWatermarkSettings(watermarkSettings);

    setFeaturesRequest.setSetFormFieldsContentProtection(ENFormFieldsContentProtection.NO_ACTION);
    setFeaturesRequest.setSetFormFieldsRemoveProtection(ENFormFieldsRemoveProtection.NO_ACTION);

    logRequest(setFeaturesRequest);

    SetFeaturesResponse response = setFeatures(setFeaturesRequest);

    DocumentServiceData documentServiceData = new DocumentServiceData();
    if (response.getContent() != null) {
      documentServiceData.setBinaryContent(response.getContent().getBinaryContent());
      documentServiceData.setMimeType(response.getContent().getMimeType());
    }

    documentServiceData
        .setFilename((colmanDocument.getFilename() == null) ? "filename" : colmanDocument
            .getFilename());
    return documentServiceData;
  }

}
