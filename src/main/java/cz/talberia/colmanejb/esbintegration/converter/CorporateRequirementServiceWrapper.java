/*
 * Builds a corporate requirement save request from a task notification and sends it through the
 * wrapped corporate requirement service port. The call path is convertSaveRequirement, which
 * builds the request with createSaveRequirementRequest, and then saveRequirement, which sets the
 * message header and calls the port. The three managers looked up in the constructor are used only
 * while building the request. They supply a loan and a client when the notification does not carry
 * them.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.notifications.DmxTaskNotification;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.ApplicationLink;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.ApplicationLinks;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.Client;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirement;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirementService;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CorporateRequirementService_Service;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.CreatedBy;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.Fault;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.ObjectFactory;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.SaveRequirementRequest;
import cz.talberia.colman_sdmx0001.services.corporaterequirementservice.v02_01.SaveRequirementResponse;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.loan.BasicLoanManager;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.BasicLoanComparatorNewestFirst;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CorporateRequirementServiceWrapper extends
    ServiceWrapper<CorporateRequirementService> {

  /**
   * INITIATOR is the username put on the initiator element and SOURCE_SYSTEM fills the
   * sourceSystem field; both hold the same text but are set independently.
   */
  private static final String INITIATOR = "Colman";
  private static final String SOURCE_SYSTEM = "Colman";

  private CollateralManager collateralManager;

  private CollateralAssetManager collateralAssetManager;

  private BasicLoanManager basicLoanManager;

  /**
   * Obtains the port from the generated service and looks up the three managers once per wrapper
   * instance, so each request built by this instance reuses them.
   */
  public CorporateRequirementServiceWrapper() {
    super(CorporateRequirementService.class, new CorporateRequirementService_Service()
        .getCorporateRequirementService());
    collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
    collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
    basicLoanManager = EJBHelper.getInstance().getEjb(BasicLoanManager.class);
  }

  /**
   * A null response skips errorHandling and is returned as null; a Fault from the port propagates
   * unchanged.
   */
  public SaveRequirementResponse saveRequirement(SaveRequirementRequest saveRequirementRequest)
      throws Fault {
    setMessageHeader();
    SaveRequirementResponse saveRequirementResponse = getService().saveRequirement(
        saveRequirementRequest);

    if (saveRequirementResponse != null) {
      errorHandling(saveRequirementResponse.getStatus(), "saveRequirement");
    }

    return saveRequirementResponse;
  }

  /**
   * Resolves the loan in order: the notification's own loan, else loans connected to its
   * collateral, else loans connected to its asset. Collateral wins when both are set. With no loan
   * found, loan stays null and the client fallback below is skipped.
   */
  private SaveRequirementRequest createSaveRequirementRequest(DmxTaskNotification notification) {
    ObjectFactory of = new ObjectFactory();
    BasicLoan loan = notification.getLoan();
    if (loan == null) {
      List<BasicLoan> loanList = null;
      if (notification.getCollateral() != null) {
        loanList = collateralManager.getConnectedLoans(notification.getCollateral());
      } else if (notification.getAsset() != null) {
        loanList = collateralAssetManager.getConnectedLoans(notification.getAsset());
      }
      if (loanList != null && !loanList.isEmpty()) {
        // Sorts a copy so the list returned by the manager is left untouched, then takes the first
        // element after ordering by BasicLoanComparatorNewestFirst.
        loanList = new ArrayList<>(loanList);
        Collections.sort(loanList, new BasicLoanComparatorNewestFirst());

        loan = loanList.get(0);
      }
    }
    Partner client = notification.getClient();
    // Falls back to the resolved loan's main debtor; if neither exists, no Client element is
    // attached to the requirement.
    if (client == null && loan != null) {
      client = basicLoanManager.getMainDebtorByLoan(loan);
    }

    SaveRequirementRequest request = of.createSaveRequirementRequest();

    CorporateRequirement corporateRequirement = of.createCorporateRequirement();
    request.setRequirement(corporateRequirement);

    corporateRequirement.setCaseType(notification.getCaseType());
    corporateRequirement.setCidla(notification.getCidla());
    // The creation date is the current time at build, not a value from the notification.
    corporateRequirement.setCreationDate(ConverterUtil.toXMLGregorianCalendar(new Date()));
    corporateRequirement.setProductClassification(notification.getProductClassification());
    corporateRequirement.setReqCount(1);
    corporateRequirement.setUrgent(false);

    // Estimated and requested completion dates both come from the same notification completion
    // date.
    corporateRequirement.setEstimatedCompletionDate(ConverterUtil.toXMLGregorianCalendar(notification.getCompletionDate()));
    corporateRequirement.setRequestedCompletionDate(ConverterUtil.toXMLGregorianCalendar(notification.getCompletionDate()));

    corporateRequirement.setSpecification(notification.getDescription());
    corporateRequirement.setSourceSystem(SOURCE_SYSTEM);

    ApplicationLinks applicationLinks = of.createApplicationLinks();
    corporateRequirement.setApplicationLinks(applicationLinks);

    ApplicationLink applicationLink = of.createApplicationLink();
    // Exactly one application link is added, carrying the notification's label, URL and window
    // name even when they are null.
    applicationLinks.getApplicationLink().add(applicationLink);
    applicationLink.setLinkLabel(notification.getLinkLabel());
    applicationLink.setLinkURL(notification.getLinkUrl());
    applicationLink.setLinkWindowName(notification.getWindowName());

    if (client != null) {
      Client csClient = of.createClient();
      corporateRequirement.setClient(csClient);
      // Identifiers are trimmed before sending; a null cluid or party type is left unset rather
      // than sent.
      if (client.getCluid() != null)
        csClient.setCluid(client.getCluid().trim());
      if (client.getPartyType() != null)
        csClient.setPartyType(client.getPartyType().trim());
    }

    CreatedBy createdBy = of.createCreatedBy();
    corporateRequirement.setInitiator(createdBy);
    createdBy.setUsername(INITIATOR);

    // The initiator is always the fixed username, while a requester element is added only when the
    // notification names an initiator.
    if (notification.getInitiator() != null) {
      CreatedBy requester = of.createCreatedBy();
      corporateRequirement.setRequester(requester);
      requester.setUsername(notification.getInitiator().getUsername());
    }

    return request;
  }

  /**
   * The service response is discarded; only a Fault or an exception from building or sending
   * reaches the caller.
   */
  public void convertSaveRequirement(DmxTaskNotification notification) throws Fault {
    SaveRequirementRequest request = createSaveRequirementRequest(notification);

    saveRequirement(request);

  }
}
