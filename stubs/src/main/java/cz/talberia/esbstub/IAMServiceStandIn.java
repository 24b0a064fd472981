package cz.talberia.esbstub;

import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetOrgStructureFragmentRequest;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetOrgStructureFragmentResponse;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetUserRequest;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetUserResponse;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.IAMService;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.NamedOrganizationUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.RequestedOrgUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.SubordinatedOrgUnits;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.SuperordinatedOrgUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.User;

import java.util.List;
import java.util.Map;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): a plain stand-in for the identity and access management
 * service. It signs no one in; it gives the "user" records (keyed by username) and the
 * organization structure of the "orgUnit" records (keyed by unit id, each naming its
 * superordinated unit in {@code orgUnitId}).
 */
@WebService(endpointInterface = "cz.talberia.colman_siam0001.services.iamservice.v02_05.IAMService",
        targetNamespace = "http://talberia.cz/colman_siam0001/services/iamservice/v02_05",
        serviceName = "IAMService", portName = "IAMServicePort")
public class IAMServiceStandIn extends EsbService implements IAMService {

    public IAMServiceStandIn() {
        EsbRecords.kind("user", User.class);
        EsbRecords.kind("orgUnit", SuperordinatedOrgUnit.class);
    }

    @Override
    public GetUserResponse getUser(GetUserRequest request) {
        String username = request.getUser() == null ? null : request.getUser().getUsername();
        GetUserResponse response = new GetUserResponse();
        User user = records().one("user", String.valueOf(username), User.class);
        response.setUser(user);
        response.setStatus(user == null ? EsbStatus.notFound(Status.class, "User", username) : EsbStatus.ok(Status.class));
        return response;
    }

    @Override
    public GetOrgStructureFragmentResponse getOrgStructureFragment(GetOrgStructureFragmentRequest request) {
        String unitId = request.getOrgUnit() == null ? null : request.getOrgUnit().getOrgUnitId();
        GetOrgStructureFragmentResponse response = new GetOrgStructureFragmentResponse();
        SuperordinatedOrgUnit unit = records().one("orgUnit", String.valueOf(unitId), SuperordinatedOrgUnit.class);
        if (unit == null) {
            response.setStatus(EsbStatus.notFound(Status.class, "OrganizationUnit", unitId));
            return response;
        }
        RequestedOrgUnit requested = new RequestedOrgUnit();
        if (!blank(unit.getOrgUnitId())) {
            SuperordinatedOrgUnit parent = new SuperordinatedOrgUnit();
            parent.setOrgUnitId(unit.getOrgUnitId());
            requested.setSuperordinatedOrgUnit(parent);
        }
        requested.setSubordinatedOrgUnits(new SubordinatedOrgUnits());
        for (Map.Entry<String, List<SuperordinatedOrgUnit>> e : records().byId("orgUnit", SuperordinatedOrgUnit.class).entrySet()) {
            if (unitId.equals(e.getValue().get(0).getOrgUnitId())) {
                NamedOrganizationUnit child = new NamedOrganizationUnit();
                child.setOrgUnitId(e.getKey());
                requested.getSubordinatedOrgUnits().getSubordinatedOrgUnit().add(child);
            }
        }
        response.setOrdUnit(requested);
        response.setStatus(EsbStatus.ok(Status.class));
        return response;
    }
}
