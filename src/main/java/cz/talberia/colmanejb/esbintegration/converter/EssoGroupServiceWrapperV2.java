/*
 * Queries a group membership web service in two directions: the groups a client belongs to, and
 * the members of a given group. Each public lookup trims the identifier and builds a nested
 * request through private factory helpers. A call method then sets the message header, rejects a
 * null response and checks the status, and the wrapped list is converted into model objects with
 * ModelConversationHandler. A null identifier gives an empty list without contacting the service,
 * while a failed call ends in an exception from the call method rather than an empty result.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.EssoClientMembershipData;
import cz.talberia.colman.model.partner.EssoEssoGroupMemberData;
import cz.talberia.colman_default.bom.v02.service.Paging;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.EssoGroupService;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.EssoGroupService_Service;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetClientMembershipsRequest;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetClientMembershipsResponse;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembersRequest;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembersResponse;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoMembers;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetMembershipsClient;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetMembershipsEsso;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.ObjectFactory;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.partner.PartnerManagerBean;
import cz.talberia.colmanejb.util.ConverterUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EssoGroupServiceWrapperV2 extends ServiceWrapper<EssoGroupService> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PartnerManagerBean.class);
    /**
     * Generated JAXB factory for this service version. The constructor creates it, so every
     * request builder depends on the constructor having run.
     */
    private ObjectFactory objectFactory;

    public EssoGroupServiceWrapperV2() {
        super(EssoGroupService.class, new EssoGroupService_Service().getEssoGroupService());
        objectFactory = new cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.ObjectFactory();
    }


    public List<EssoClientMembershipData> getClientMemberships(final String cluid) {
        // The one-argument form asks for all memberships, not only primary ones.
        return getClientMemberships(cluid, false);
    }

    public List<EssoClientMembershipData> getClientMemberships(String cluid, boolean primaryOnly) {
        List<EssoClientMembershipData> result = Lists.newArrayList();
        if (cluid == null) {
            return result;
        }
        // Trimming happens after the null check, so " 123 " is sent as "123".
        cluid = cluid.trim();

        GetClientMembershipsRequest req = createGetClientMembershipsRequest(cluid, primaryOnly);
        GetClientMembershipsResponse response = callEssoClientMembership(req);

        // Conversion happens only when the response contains a membership list; otherwise the
        // empty list created above is returned. The converter receives the wrapper object and
        // List.class, and its result is cast unchecked to the element type.
        if (response != null && response.getEssoMemberships() != null && response.getEssoMemberships().getEssoMembership() != null) {
            ModelConversationHandler converter = ModelConversationHandler.getInstance();
            result = (List<EssoClientMembershipData>) converter.convert(response.getEssoMemberships(), List.class);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Builds request, then client with the cluid, then esso group with primaryOnly, so the flag
     * travels in the nested group element rather than on the client.
     */
    private GetClientMembershipsRequest createGetClientMembershipsRequest(String cluid, boolean primaryOnly) {
        GetClientMembershipsRequest result = objectFactory.createGetClientMembershipsRequest();
        result.setClient(createGetMembershipsClient(cluid, primaryOnly));

        return result;
    }

    private GetMembershipsClient createGetMembershipsClient(String cluid, boolean primaryOnly) {
        GetMembershipsClient result = objectFactory.createGetMembershipsClient();
        result.setCluid(cluid);
        result.setEssoGroup(createGetMembershipsEsso(primaryOnly));

        return result;
    }

    private GetMembershipsEsso createGetMembershipsEsso(boolean primaryOnly) {
        GetMembershipsEsso result = objectFactory.createGetMembershipsEsso();
        result.setPrimaryOnly(primaryOnly);

        return result;
    }

    /**
     * Either returns a non-null response or throws. A null response raises a runtime exception
     * that this method's own catch block receives, and anything thrown by the call or by
     * errorHandling goes to exceptionHandling. If exceptionHandling returns normally, the final
     * throw reports a generic error for the operation.
     */
    private GetClientMembershipsResponse callEssoClientMembership(GetClientMembershipsRequest request) {
        String serviceName = "getClientMemberships";
        setMessageHeader();
        try {
            GetClientMembershipsResponse response = this.getService().getClientMemberships(request);
            if (response == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            } else {
                errorHandling(response.getStatus(), serviceName);
            }
            return response;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
        }
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }

    public List<EssoEssoGroupMemberData> getEssoGroupMembers(String essoGroupCluid) {
        List<EssoEssoGroupMemberData> result = Lists.newArrayList();
        if (essoGroupCluid == null) {
            return result;
        }
        essoGroupCluid = essoGroupCluid.trim();

        GetEssoGroupMembersRequest req = createGetEssoGroupMembersRequest(essoGroupCluid);
        GetEssoGroupMembersResponse response = callGetEssoGroupMembers(req);

        if (response != null && response.getMembers() != null && response.getMembers().getMember() != null) {
            ModelConversationHandler converter = ModelConversationHandler.getInstance();
            result = (List<EssoEssoGroupMemberData>) converter.convert(response.getMembers(), List.class);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Unlike the membership request, this one carries paging, which may be null.
     */
    private GetEssoGroupMembersRequest createGetEssoGroupMembersRequest(String essoGroupCluid) {
        GetEssoGroupMembersRequest result = objectFactory.createGetEssoGroupMembersRequest();
        result.setEssoGroup(createGetEssoMembers(essoGroupCluid));
        result.setPaging(createPaging());
        return result;
    }

    private GetEssoMembers createGetEssoMembers(String essoGroupCluid) {
        GetEssoMembers result = objectFactory.createGetEssoMembers();
        result.setCluid(essoGroupCluid);

        return result;
    }

    private Paging createPaging() {
        // The page size comes from the integration property "EssoGroupService.pageSize" and
        // defaults to 100.
        int pageSize = ConverterUtil.getIntegrationPropertyValue("EssoGroupService.pageSize", 100);

        // a non-positive page size disables paging
        if (pageSize < 1) {
            return null;
        }

        Paging result = new Paging();
        result.setPageSize(pageSize);
        // Page numbering starts at 0, and only this first page is requested; no further pages are
        // fetched here.
        result.setPageNumber(0);
        return result;
    }

    /**
     * Follows the same contract as callEssoClientMembership: it returns a non-null, status-checked
     * response or throws a runtime exception.
     */
    private GetEssoGroupMembersResponse callGetEssoGroupMembers(GetEssoGroupMembersRequest request) {
        String serviceName = "getEssoGroupMembers";
        setMessageHeader();
        try {
            GetEssoGroupMembersResponse response = this.getService().getEssoGroupMembers(request);
            if (response == null) {
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            } else {
                errorHandling(response.getStatus(), serviceName);
            }
            return response;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
        }
        throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
    }
}
