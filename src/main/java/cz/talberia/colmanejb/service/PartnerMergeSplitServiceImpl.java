/*
 * Exposes the partner merge/split SOAP endpoint as a stateless bean under the colman-online-ws
 * context. It uses BASIC authentication, admits only the servicerole role and runs the handler
 * chain listed in handler-chain.xml. The operation does not read its request. It builds an empty
 * BusinessErrors, so CSServiceUtil.getStatus yields an OK status with no errors, and returns that
 * status in a new response.
 */
package cz.talberia.colmanejb.service;

import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitRequest;
import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitResponse;
import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitService;
import cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitServiceFault;
import cz.talberia.colman_default.bom.service.BusinessErrors;
import cz.talberia.colman_default.bom.service.ObjectFactory;
import cz.talberia.colman_default.bom.service.Status;

import hu.appello.webdp.api.user.UserManager;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.HandlerChain;
import javax.jws.WebService;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.WebContext;

@Stateless
@WebContext(contextRoot = "colman-online-ws", authMethod = "BASIC", secureWSDLAccess = false)
@WebService(endpointInterface = "cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.PartnerMergeSplitService")
@HandlerChain(file = "../handler-chain.xml")
@RolesAllowed({"servicerole"})
@SecurityDomain("collateral-security-domain")
public class PartnerMergeSplitServiceImpl implements PartnerMergeSplitService {

    @EJB
  private UserManager userManager;

    @Override
  public PartnerMergeSplitResponse partnerMergeSplit(PartnerMergeSplitRequest partnerMergeSplitRequest) throws PartnerMergeSplitServiceFault {

    // An empty error list makes CSServiceUtil.getStatus return OK without attaching errors.
    BusinessErrors be = new ObjectFactory().createBusinessErrors();

    Status status = CSServiceUtil.getStatus(be);
    // Written fully qualified because the imported ObjectFactory is the shared BOM factory, which
    // has the same simple name as this service's factory.
    PartnerMergeSplitResponse resp = new cz.talberia.colman_clm0001.services.partnermergesplitservice.v01_01.ObjectFactory().createPartnerMergeSplitResponse();
    resp.setStatus(status);
    return resp;
  }

}
