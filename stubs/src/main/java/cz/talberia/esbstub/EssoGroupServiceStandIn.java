package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.EssoGroupService;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetClientMembershipsRequest;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetClientMembershipsResponse;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembers;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembersRequest;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoGroupMembersResponse;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoMembership;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.GetEssoMemberships;
import cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.MemberIdentification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): the CRM ESSO group service. Keeps "essoMember" records keyed
 * by the group's cluid (one per member, with its membership); a client's memberships are the
 * groups that list it as a member.
 */
@WebService(endpointInterface = "cz.talberia.colman_scrm0003.services.essogroupservice.v02_03.EssoGroupService",
        targetNamespace = "http://talberia.cz/colman_scrm0003/services/essogroupservice/v02_03",
        serviceName = "EssoGroupService", portName = "EssoGroupServicePort")
public class EssoGroupServiceStandIn extends EsbService implements EssoGroupService {

    public EssoGroupServiceStandIn() {
        EsbRecords.kind("essoGroup", GetEssoMembership.class);
        EsbRecords.kind("essoMember", MemberIdentification.class);
    }

    @Override
    public GetEssoGroupMembersResponse getEssoGroupMembers(GetEssoGroupMembersRequest request) {
        String groupCluid = request.getEssoGroup() == null ? null : request.getEssoGroup().getCluid();
        GetEssoGroupMembersResponse response = new GetEssoGroupMembersResponse();
        if (records().one("essoGroup", String.valueOf(groupCluid), GetEssoMembership.class) == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "EssoGroup", groupCluid));
            return response;
        }
        List<MemberIdentification> members = records().all("essoMember", groupCluid, MemberIdentification.class);
        Integer pageNumber = request.getPaging() == null ? null : request.getPaging().getPageNumber();
        Integer pageSize = request.getPaging() == null ? null : request.getPaging().getPageSize();
        response.setMembers(new GetEssoGroupMembers());
        response.getMembers().getMember().addAll(page(members, pageNumber, pageSize));
        Status status = EsbStatus.ok(Status.class);
        status.setQueryLastPage(lastPage(members.size(), pageNumber, pageSize));
        response.setStatus(status);
        return response;
    }

    @Override
    public GetClientMembershipsResponse getClientMemberships(GetClientMembershipsRequest request) {
        String cluid = request.getClient() == null ? null : request.getClient().getCluid();
        List<GetEssoMembership> memberships = new ArrayList<>();
        for (Map.Entry<String, List<MemberIdentification>> group : records().byId("essoMember", MemberIdentification.class).entrySet()) {
            for (MemberIdentification member : group.getValue()) {
                String memberCluid = member.getPerson() != null ? member.getPerson().getCluid()
                        : member.getOrganization() != null ? member.getOrganization().getCluid() : null;
                if (cluid != null && cluid.equals(memberCluid)) {
                    GetEssoMembership m = records().one("essoGroup", group.getKey(), GetEssoMembership.class);
                    if (m != null) {
                        memberships.add(m);
                    }
                }
            }
        }
        GetClientMembershipsResponse response = new GetClientMembershipsResponse();
        response.setEssoMemberships(new GetEssoMemberships());
        response.getEssoMemberships().getEssoMembership().addAll(memberships);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
