/*
 * Fetches a user and that user's organisational-unit hierarchy from the IAM web service. Each
 * public call first fills the outbound message header through the inherited setMessageHeader. It
 * then swaps the thread's MethodExecutionContext for a fresh CSMethodExecutionContext with the
 * same user id, calls the service and checks the returned status. The original context is restored
 * in a finally block. getUser converts one response into two model objects, while
 * setColmanUserOrgStructureFragment walks the hierarchy upward and downward by recursive service
 * calls, collecting unit ids into lists that it then stores on the ColmanUser.
 */
package cz.talberia.colmanejb.esbintegration;

import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_siam0001.bom.v02.service.steering.party.OrganizationUnitId;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.Fault;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetOrgStructureFragmentRequest;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetOrgStructureFragmentResponse;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetUserRequest;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.GetUserResponse;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.IAMService;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.IAMService_Service;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.NamedOrganizationUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.ObjectFactory;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.OrganizationUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.RequestedOrgUnit;
import cz.talberia.colman_siam0001.services.iamservice.v02_05.UserId;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class IAMServiceWrapper extends ServiceWrapper<IAMService> {

	
	/**
	 * Binds the base wrapper to the IAMService port from a newly created IAMService_Service, so
	 * credentials and header settings are read under the "IAMService." property keys.
	 */
	public IAMServiceWrapper() {
		super(IAMService.class, (new IAMService_Service()).getIAMService());
	}

	/**
	 * Ziska uzivatele 
	 * 
	 * @param username
	 * @return
	 * @throws Fault
	 */
	public Pair<User, ColmanUser> getUser(String username) throws Fault{

		// The header is filled before the context swap, so the MSG_UID and ENDPOINT_ADDRESS
		// parameters and the trnuser lookup act on the caller's context, not on the temporary one.
		setMessageHeader();
		MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
        try {
            // Requires a context on the thread: executionContext is dereferenced here, so a call
            // with no context set fails before the service is reached.
            MethodExecutionContext ctx = new CSMethodExecutionContext(executionContext.getUserId(), false );
            MethodExecutionContextTreadLocal.set(ctx);
			GetUserResponse  getUserResponse = getService().getUser(createGetUserRequest(username));
			if (getUserResponse != null) {
				// A status whose result is ERR becomes a runtime exception here, so the
				// conversions below run only for a successful or status-less response.
				errorHandling(getUserResponse.getStatus(), "getUser");
			}
	    
			// The same IAM user object is converted twice, once into User and once into
			// ColmanUser, using the converters ModelConversationHandler has registered for its
			// runtime class and each target class.
			return new Pair<User, ColmanUser>(
	    	ModelConversationHandler.getInstance().convert(getUserResponse.getUser(), User.class),
	    	ModelConversationHandler.getInstance().convert(getUserResponse.getUser(), ColmanUser.class));
		}finally {
			MethodExecutionContextTreadLocal.set(executionContext);
		}
	}

    /**
     * vytvori user request a nastavi username
     * @param userName
     * @return GetUserRequest object
     */
    private GetUserRequest createGetUserRequest(String userName){
        ObjectFactory of = new ObjectFactory();

        UserId createUserId= of.createUserId();
        GetUserRequest createGetUserRequest = of.createGetUserRequest();

        createUserId.setUsername(userName);
        createGetUserRequest.setUser(createUserId);

        return createGetUserRequest;
    }
	
	/**
	 * Nastavi a ulozi do ColmanUser strukturu organizacnich a podrizenych organizacnich jednotek
	 * viz. {@link #setColmanUserSuperOrgStructureFragment} a {@link #setColmanUserSubOrgStructureFragment}
     *
	 * @param colmanUser
	 * @throws Fault
	 */
	public void setColmanUserOrgStructureFragment(ColmanUser colmanUser) throws Fault{
		// Both lists start empty and are filled in place by the recursive walks; the user's own
		// unit id is never added, only units reached from it.
		List<String> subOrdinatedOrgUnitIds = new ArrayList<String>();
		List<String> superOrdinatedOrgUnitIds = new ArrayList<String>();

		setColmanUserSubOrgStructureFragment(subOrdinatedOrgUnitIds, colmanUser.getOrgUnitId());
		
		setColmanUserSuperOrgStructureFragment(superOrdinatedOrgUnitIds, colmanUser.getOrgUnitId());
    	
		colmanUser.setSubOrdinatedOrgUnits(subOrdinatedOrgUnitIds);
		colmanUser.setSuperOrdinatedOrgUnits(superOrdinatedOrgUnitIds);
	}
	
	/**
	 * vyhleda a ulozi do listu ID tridy zamestnance.
	 * Prochasi rekurzivne organizacni strukturu vsechnych nadrizenych trid zmestnance.
     *
	 * @param superOrdinatedOrgUnitIds list do ktereho se ukladaji ID tridy zamestnance
	 * @param orgUnitId
	 * @throws Fault
	 */
	public void setColmanUserSuperOrgStructureFragment(List<String> superOrdinatedOrgUnitIds, String orgUnitId) throws Fault{
		
		// The request carries only the unit id; each recursion level issues a new request for the
		// unit one step higher.
		OrganizationUnitId organizationUnitId = new OrganizationUnit();
    	organizationUnitId.setOrgUnitId(orgUnitId);
 		GetOrgStructureFragmentRequest getOrgStructureFragmentRequest = new GetOrgStructureFragmentRequest();
		getOrgStructureFragmentRequest.setOrgUnit(organizationUnitId);

        setMessageHeader();
        MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
        try {
            MethodExecutionContext ctx = new CSMethodExecutionContext(executionContext.getUserId(), false );
            MethodExecutionContextTreadLocal.set(ctx);

            GetOrgStructureFragmentResponse getOrgStructureFragmentResponse = getService().getOrgStructureFragment(getOrgStructureFragmentRequest);
            if (getOrgStructureFragmentResponse != null) {
                errorHandling(getOrgStructureFragmentResponse.getStatus(), "getOrgStructureFragment");
            }
            RequestedOrgUnit ordUnit = getOrgStructureFragmentResponse.getOrdUnit();
            // Stops when the unit has no superior, the superior has no id, or the id was already
            // collected; the last check keeps a cyclic hierarchy from recursing forever. Example:
            // for a chain C to B to A starting at C, B is added, then A, and the walk stops
            // because A has no superior, leaving [B, A].
            if (ordUnit.getSuperordinatedOrgUnit() != null
                    && ordUnit.getSuperordinatedOrgUnit().getOrgUnitId() != null
                    && !superOrdinatedOrgUnitIds.contains(ordUnit.getSuperordinatedOrgUnit().getOrgUnitId())) {
                superOrdinatedOrgUnitIds.add(ordUnit.getSuperordinatedOrgUnit().getOrgUnitId());
                // The recursion runs inside this call's try block, so the inner call restores this
                // call's temporary context and the outer finally then restores the caller's.
                setColmanUserSuperOrgStructureFragment(superOrdinatedOrgUnitIds, ordUnit.getSuperordinatedOrgUnit().getOrgUnitId());
            }
        }finally {
            MethodExecutionContextTreadLocal.set(executionContext);
        }

	}
	
	/**
	 * vyhleda a ulozi do listu ID tridy zamestnance. 
	 * Prochasi rekurzivne organizacni strukturu vsechnych podrizenych trid zmestnance.
     *
	 * @param subOrdinatedOrgUnitIds list do ktereho se ukladaji ID tridy zamestnance
	 * @param orgUnitId
	 * @throws Fault
	 */
	public void setColmanUserSubOrgStructureFragment(List<String> subOrdinatedOrgUnitIds, String orgUnitId) throws Fault{

		OrganizationUnitId organizationUnitId = new OrganizationUnit();
    	organizationUnitId.setOrgUnitId(orgUnitId);
 		GetOrgStructureFragmentRequest getOrgStructureFragmentRequest = new GetOrgStructureFragmentRequest();
		getOrgStructureFragmentRequest.setOrgUnit(organizationUnitId);
    	
		setMessageHeader();
    	MethodExecutionContext executionContext = MethodExecutionContextTreadLocal.get();
        try {
        	MethodExecutionContext ctx = new CSMethodExecutionContext(executionContext.getUserId(), false );
    		MethodExecutionContextTreadLocal.set(ctx);
	        GetOrgStructureFragmentResponse getOrgStructureFragmentResponse 
	        	= getService().getOrgStructureFragment(getOrgStructureFragmentRequest);
	        if(getOrgStructureFragmentResponse != null){
	            errorHandling(getOrgStructureFragmentResponse.getStatus(), "getOrgStructureFragment");
	        }
	        RequestedOrgUnit ordUnit = getOrgStructureFragmentResponse.getOrdUnit();
	        // A unit with no subordinate list adds no ids and ends this branch of the walk.
	        if(ordUnit.getSubordinatedOrgUnits() != null
	        		&& ordUnit.getSubordinatedOrgUnits().getSubordinatedOrgUnit() != null){
		        // list pro jednotlive volani sluzby
		        for (NamedOrganizationUnit namedOrgUnitWithTeam : ordUnit.getSubordinatedOrgUnits().getSubordinatedOrgUnit()) {
		        	// Ids are added before descending, so the list ends up in depth-first
		        	// pre-order and a unit reachable by two paths is visited only once.
		        	if(!subOrdinatedOrgUnitIds.contains(namedOrgUnitWithTeam.getOrgUnitId())){
		        		subOrdinatedOrgUnitIds.add(namedOrgUnitWithTeam.getOrgUnitId());
		        		setColmanUserSubOrgStructureFragment(subOrdinatedOrgUnitIds, namedOrgUnitWithTeam.getOrgUnitId());
		        	}
				}
	        }

        }finally {
        	MethodExecutionContextTreadLocal.set(executionContext);
        }
	}

}
