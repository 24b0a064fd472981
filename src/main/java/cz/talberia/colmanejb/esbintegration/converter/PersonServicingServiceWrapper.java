/*
 * Wraps the client-servicing web service port. Each call sets the message header, invokes the port
 * and passes the response status to the inherited errorHandling. converClientServicing first
 * fetches a client's servicing by cluid. Only if that comes back does it fetch the business team
 * with the same client id, converting both results into a new ClientServicing. Before the new
 * object is attached to the partner, any servicing the partner already holds is deleted through
 * CrudManager and the entity manager is flushed.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman_scrm0007.services.personservicingservice.CSClientId;
import cz.talberia.colman_scrm0007.services.personservicingservice.Fault;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientBusinessTeamRequest;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientBusinessTeamResponse;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientServicingRequest;
import cz.talberia.colman_scrm0007.services.personservicingservice.GetClientServicingResponse;
import cz.talberia.colman_scrm0007.services.personservicingservice.PersonServicingService;
import cz.talberia.colman_scrm0007.services.personservicingservice.PersonServicingService_Service;
import cz.talberia.colman_scrm0007.services.personservicingservice.Positions;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.EJBHelper;

public class PersonServicingServiceWrapper extends ServiceWrapper<PersonServicingService> {
  
  public PersonServicingServiceWrapper() {

    // The generated service class supplies the port, which is handed to ServiceWrapper together
    // with its interface type.
    super(PersonServicingService.class, new PersonServicingService_Service().getPersonServicingService());
  }

  public GetClientServicingResponse getClientServicing(GetClientServicingRequest getClientServicingRequest)
      throws Fault {

    setMessageHeader();
    GetClientServicingResponse getClientServicingResponse = getService().getClientServicing(getClientServicingRequest);
    // A null response is not treated as an error here, unlike in getClientBusinessTeam. It is
    // returned as is, and converClientServicing then leaves the partner unchanged.
    if (getClientServicingResponse != null) {
      errorHandling(getClientServicingResponse.getStatus(), "getClientServicingResponse");
    }
    return getClientServicingResponse;
  }

  /**
   * A null response becomes a runtime exception. Every exception raised in the try block,
   * including one from errorHandling, goes to exceptionHandling. If that returns, a generic
   * runtime exception naming the service is thrown, so a failure never yields a normal return.
   */
  public GetClientBusinessTeamResponse getClientBusinessTeam(GetClientBusinessTeamRequest GetClientBusinessTeamRequest)
      throws Fault {

    String serviceName = "getClientBusinessTeam";
    setMessageHeader();

    try {
      GetClientBusinessTeamResponse getClientBusinessTeamResponse =
          getService().getClientBusinessTeam(GetClientBusinessTeamRequest);
      if (getClientBusinessTeamResponse == null) {
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
      }
      else {
        errorHandling(getClientBusinessTeamResponse.getStatus(), serviceName);
      }
      return getClientBusinessTeamResponse;
    }
    catch (Exception exception) {
      exceptionHandling(exception, serviceName);
      throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }
  }

  public void converClientServicing(String cluid, Partner partner)
      throws Fault {

    GetClientServicingRequest getClientServicingRequest = new GetClientServicingRequest();
    CSClientId csClientId = new CSClientId();
    // A null cluid is sent as null; otherwise surrounding whitespace is stripped. The same
    // CSClientId object is reused for the business-team request further down.
    csClientId.setCluid(cluid != null ? cluid.trim() : cluid);

    getClientServicingRequest.setClient(csClientId);
    GetClientServicingResponse getClientServicingResponse = getClientServicing(getClientServicingRequest);
    if (getClientServicingResponse != null && getClientServicingResponse.getClientServicing() != null) {
      ClientServicing clientServicing = new ClientServicing();
      ModelConversationHandler.getInstance().convert(getClientServicingResponse.getClientServicing(), clientServicing);
      //get client business team
      GetClientBusinessTeamRequest getClientBusinessTeamRequest = new GetClientBusinessTeamRequest();
      getClientBusinessTeamRequest.setClient(csClientId);
      GetClientBusinessTeamResponse businessTeamResponse = getClientBusinessTeam(getClientBusinessTeamRequest);
      // businessTeamResponse cannot be null here, because getClientBusinessTeam throws instead of
      // returning null.
      Positions positions = businessTeamResponse.getPositions();
      // Without positions, the ClientServicing holds only the data converted from the servicing
      // response.
      if (positions != null) {
        ModelConversationHandler.getInstance().convert(positions, clientServicing);
      }

      clientServicing.setPartner(partner);
      // The old servicing is deleted and flushed before the partner references the new object, so
      // the delete reaches the database first.
      if (partner.getClientServicing() != null) {
        CrudManager em = EJBHelper.getInstance().getEjb(CrudManager.class);
        em.delete(partner.getClientServicing(), MethodExecutionContextTreadLocal.get());
        em.getEntityManager().flush();
      }
      partner.setClientServicing(clientServicing);
    }
  }

}
