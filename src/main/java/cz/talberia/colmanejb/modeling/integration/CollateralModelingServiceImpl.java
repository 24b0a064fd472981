/*
 * Exposes the collateral allocation SOAP operation. A request may carry a request UUID, which asks
 * for the response to be stored under that key, or a stored request UUID, which asks for a
 * previously stored response. A request that carries both is rejected. Otherwise the call is
 * answered, in this order, by an offline error, a preprocessed response found by client CLUID, or
 * a fresh computation by the PDB service. After a computation, connected modelings are updated
 * unless the result is "ERR". Failures become an error response for validation problems, or the
 * declared fault otherwise, and the outcome is stored under the UUID when one was given.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsRequest;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Client;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.Clients;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingService;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingServiceFault;
import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.ENAllocateCollateralsDataProjection;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.fault.v01.CSFault;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.offline.OfflineSystemManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.modeling.PDBService;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.exception.ValidationMessage;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.HandlerChain;
import javax.jws.WebService;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.ws.api.annotation.WebContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@WebService(endpointInterface = "cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.CollateralModellingService")
@WebContext(contextRoot = "colman-online-ws", authMethod = "BASIC", secureWSDLAccess = false)
@HandlerChain(file = "../../handler-chain.xml")
@RolesAllowed("servicerole")
@SecurityDomain(value = "collateral-security-domain")
public class CollateralModelingServiceImpl extends AbstractManager implements CollateralModellingService {

    private static final Logger logger = LoggerFactory.getLogger(CollateralModelingServiceImpl.class);

    @EJB
    private PDBService pdbService;

    @EJB
    private ModelingManager modelingManager;

    @EJB
    private OfflineSystemManager offlineSystemManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    /**
     * Used as a store keyed by request UUID: requests are registered and checked for pending
     * status, responses and throwables are saved, and stored responses are loaded.
     */
    @EJB
    AsynchronousCollateralModelingService asynchronousService;

    @EJB
    private PreProcessedAllocateCollateralsResponseManager preProcessedAllocateCollateralsResponseManager;

    @Override
    public AllocateCollateralsResponse allocateCollaterals(AllocateCollateralsRequest request) throws CollateralModellingServiceFault {
        // Chooses the mode from the two UUID fields. For example, a request UUID of "a" with an
        // empty stored UUID selects save mode with uuid "a". Empty strings count as absent.
        boolean saveResponse = false;
        boolean loadResponse = false;
        String uuid = null;
        if (request.getRequestUuid() != null && !request.getRequestUuid().isEmpty()) {
            saveResponse = true;
            uuid = request.getRequestUuid();
        }
        if (request.getStoredRequestUuid() != null && !request.getStoredRequestUuid().isEmpty()) {
            loadResponse = true;
            uuid = request.getStoredRequestUuid();
        }
        if (saveResponse && loadResponse) {
            // This is thrown before the try block, so it reaches the caller as is and is not
            // converted into a service fault.
            throw new IllegalArgumentException("Request UUID and StoredRequestUUID is filled in the request! " + request);
        }

        try {
            boolean systemOffline = offlineSystemManager.isSystemOffline();
            if (systemOffline) {
                // The offline message is localized in the calling user's language. The user is
                // found through the id in the thread-local context, so a context must be set; any
                // exception here ends in the fault path.
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(MethodExecutionContextTreadLocal.get().getUserId());
                String lang = user.getLanguageCode();
                return PDBServiceExecutor.createErrorResponse(Arrays.asList(PDBServiceExecutor.createBusinessError("COLMAN_OFFLINE", univ("cscollateral/systemOffline", lang), null, null, null)));
            }

            MethodExecutionContext methodExecutionContext = MethodExecutionContextTreadLocal.get();

            // The preprocessed lookup runs before any UUID handling. A match is therefore returned
            // without being registered or stored, even when a stored request UUID asked for a
            // saved response.
            AllocateCollateralsResponse response = findPreprocessedResponse(request);
            if (response != null) {
                return response;
            }

            // The PDB service call collects related modelings into this set, which is then passed
            // to updateConnectedModelings.
            Set<ModelingEntity> relatedModelings = Sets.newHashSet();

            if (saveResponse) {
                // A UUID that already has a pending request gets a REQUEST_UUID_DUPLICITY error
                // response with no computation. Otherwise the UUID is registered before processing
                // starts.
                if (asynchronousService.getPendigRequest(uuid) != null) {
                    return PDBServiceExecutor.createErrorResponse(Lists.newArrayList(PDBServiceExecutor.createBusinessError("REQUEST_UUID_DUPLICITY", null, null, null, null)));
                } else {
                    asynchronousService.saveRequest(uuid);
                }
            }

            if (loadResponse) {
                // Load mode returns the stored response and skips the computation entirely.
                return asynchronousService.loadResponse(uuid);
            }

            // trimRequest changes the request in place before it reaches the service.
            response = pdbService.service(
                    trimRequest(request),
                    relatedModelings,
                    methodExecutionContext);

            // The response is saved before the "ERR" check, so error results are stored under the
            // UUID as well.
            if (saveResponse) {
                asynchronousService.saveResponse(uuid, response);
            }

            if (!"ERR".equals(response.getStatus().getResult().value())) {
                modelingManager.updateConnectedModelings(relatedModelings, methodExecutionContext);
            }
            return response;
        } catch (Throwable throwable) {
            // Only a ValidationException that is the direct cause gets an error response. Its
            // message id comes from the first validation message, or a default id when there is
            // none. The transaction is marked rollback-only first. If building the response fails,
            // the error is logged and execution falls through to the fault path.
            if (throwable.getCause() instanceof ValidationException) {
                ValidationException ve = (ValidationException) throwable.getCause();
                String messageUniv = !ve.getValidationMessages().isEmpty() ? ve.getValidationMessages().get(0).getMessageUnivId() : "cscollateral/unexpectedValidationError";
                try {
                    pdbService.setRollbackOnly();
                    AllocateCollateralsResponse response = PDBServiceExecutor.createErrorResponse(Lists.newArrayList(PDBServiceExecutor.createBusinessError("UNEXPECTED_VALIDATION_ERROR", messageUniv, null, null, null)));
                    if (saveResponse) {
                        asynchronousService.saveResponse(uuid, response);
                    }
                    return response;
                } catch (Exception e) {
                    logger.error("Validation exception occurred!", e);
                }
            }
            logger.error("PDB service failed", throwable);
            // In save mode, the throwable is recorded under the UUID before the fault is thrown.
            if (saveResponse && !loadResponse) {
                asynchronousService.saveThrowable(uuid, throwable);
            }
            // The fault carries the throwable's message and an empty CSFault.
            throw new CollateralModellingServiceFault(throwable.getMessage(), new CSFault());

        }
    }

    /**
     * A null id returns an empty string without any lookup.
     */
    private String univ(String id, String lang) {
        return id == null ? "" : universalLanguageManager.getValue(id, lang);
    }

    /**
     * Trims leading and trailing whitespace from client CLUIDs in the request.
     */
    private AllocateCollateralsRequest trimRequest(AllocateCollateralsRequest request) {
        // The given object is changed and then returned, so the caller's request also holds the
        // trimmed values. Null client lists and null CLUIDs are skipped.
        Clients clients = request.getClients();
        if (clients != null) {
            List<Client> clientList = clients.getClient();
            if (clientList != null) {
                for (Client client : clientList) {
                    if (client.getCluid() != null) {
                        client.setCluid(client.getCluid().trim());
                    }
                }
            }
        }
        return request;
    }

    /**
     * Check if an already preprocessed full response exists for given input request.
     *
     * @param request Given input.
     * @return found preprocessed full response or null.
     */
    private AllocateCollateralsResponse findPreprocessedResponse(AllocateCollateralsRequest request) throws Throwable {
        // A stored response is used only for a BASIC projection that asks for the legal structure
        // alone, with no to-be model, proposal or collateral sheet document, and at least one
        // client. Only the first client's CLUID is looked up, and because this runs before
        // trimRequest, it is looked up untrimmed.
        if (ENAllocateCollateralsDataProjection.BASIC.equals(request.getDataAttributesProjection()) && request.isComputeLegalStructure() &&
                !request.isComputeToBeModel() && !request.isProposeToBeModel() && !request.isGenerateCollateralSheetDocument()
                && request.getClients() != null && CollectionUtils.isNotEmpty(request.getClients().getClient())) {
            Client client = request.getClients().getClient().get(0);
            AllocateCollateralsResponse response = preProcessedAllocateCollateralsResponseManager.findByCluid(client.getCluid());
            return response;
        }
        return null;
    }

}
