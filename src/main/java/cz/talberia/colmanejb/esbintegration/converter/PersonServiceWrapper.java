/*
 * Wraps the person web service and turns its responses into partner model objects. The thin
 * getClient, getClientAlerts, getClientServicing and getClientProfile methods set the message
 * header, call the port and pass a non-null response's status to errorHandling. The searchClients
 * overloads build SearchClientsRequest objects from a cluid, a birth number or a surname with a
 * birth date, and convert each ClientOverview into a PartnerSearch. A name search pages through
 * results and keeps only surnames that start with the given text. getPersonClient and the conver
 * methods load one client's data and write it into a Partner, replacing stored alerts or attaching
 * a servicing record.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Paging;
import cz.talberia.colman_scrm0001.bom.v02.service.steering.party.CSClientId;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.AlertCriteria;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientOverview;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Fault;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientAlertsRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientAlertsResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientIdentification;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientProfileRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientProfileResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientServicingRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientServicingResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.ObjectFactory;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PersonService;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PersonService_Service;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchClientsRequest;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchClientsResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.SearchCriteria;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.partner.ClientAlerts;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class PersonServiceWrapper extends ServiceWrapper<PersonService> {
	
	public PersonServiceWrapper() {
		// Creates a new service client and takes its port on every construction, and hands both to
		// ServiceWrapper together with the port interface.
		super(PersonService.class, (new PersonService_Service()).getPersonService());
	}


	public GetClientResponse getClient(GetClientRequest getClientRequest) throws Fault {
		setMessageHeader();
		// A null response is returned to the caller unchecked; only a non-null response's status
		// goes through errorHandling.
		GetClientResponse getClientResponse = getService().getClient(getClientRequest);

		//error handling
		if(getClientResponse != null) {
			errorHandling(getClientResponse.getStatus(), "getClient");
        };

		return getClientResponse;
	}
	
	public GetClientAlertsResponse getClientAlerts(GetClientAlertsRequest getClientAlertsRequest) throws Fault {
		setMessageHeader();
		GetClientAlertsResponse getClientAlertsResponse = getService().getClientAlerts(getClientAlertsRequest);
		
		//error handling
        if(getClientAlertsResponse != null) {
        	errorHandling(getClientAlertsResponse.getStatus(), "getClientAlerts");
        }
		
		return getClientAlertsResponse;
	}
	
	public GetClientServicingResponse getClientServicing(GetClientServicingRequest getClientServicingRequest) throws Fault {
		setMessageHeader();
		GetClientServicingResponse getClientServicingResponse = getService().getClientServicing(getClientServicingRequest);
		
		//error handling
        if(getClientServicingResponse != null) {
        	errorHandling(getClientServicingResponse.getStatus(), "getClientServicing");
        }
		
		return getClientServicingResponse;
	}
	
	public GetClientProfileResponse getClientProfile(GetClientProfileRequest getClientProfileRequest) throws Fault {
		setMessageHeader();
		GetClientProfileResponse getClientProfileResponse = getService().getClientProfile(getClientProfileRequest);

		//error handling
        if(getClientProfileResponse != null) {
        	errorHandling(getClientProfileResponse.getStatus(), "getClientProfile");
        }
		
		return getClientProfileResponse;
	}

    /**
     * A null response skips errorHandling and yields an empty list, because
     * createPersonOverviewList checks for null.
     */
    public List<PartnerSearch> searchClients(PartnerManager.SearchPersonBy criteria, String value) throws Fault {
        setMessageHeader();
        SearchClientsResponse searchClientsResponse = getService().searchClients(createSearchClientsRequest(criteria, value));

        //error handling
        if(searchClientsResponse != null) {
            errorHandling(searchClientsResponse.getStatus(), "searchClients");
        };
        return createPersonOverviewList(searchClientsResponse);
    }
    public List<PartnerSearch> searchClients(SearchClientAttributes searchClientAttributes) {
        List<PartnerSearch> partnerSearchList = Lists.newArrayList();
        // A cluid or birth number takes priority over name and birth date; if all four are empty,
        // no service call is made and an empty list is returned.
        if(StringUtils.isNotEmpty(searchClientAttributes.getCluid()) || StringUtils.isNotEmpty(searchClientAttributes.getBirthNumberOrRegistrationNumber())) {
            partnerSearchList = searchClients(searchClientAttributes.getCluid(), searchClientAttributes.getBirthNumberOrRegistrationNumber());
        }else if(StringUtils.isNotEmpty(searchClientAttributes.getName()) || searchClientAttributes.getBirthDate() != null) {
            partnerSearchList = searchClientsByName(searchClientAttributes);
        }
        return partnerSearchList;
    }

    public List<PartnerSearch> searchClients(String cluid, String birthNumber) {
        String serviceName = "searchClients";
        setMessageHeader();
        try {
            SearchClientsResponse searchClientsResponse = getService().searchClients(createSearchClientsRequest(cluid, birthNumber));
            //error handling
            if(searchClientsResponse == null) {
                // This exception is thrown inside the try, so it is also caught below like any
                // other failure.
                throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
            } else {
                errorHandling(searchClientsResponse.getStatus(), serviceName);
            }
            return createPersonOverviewList(searchClientsResponse);
        } catch (Exception e) {
            // Any failure, including a Fault or the null-response exception above, is passed to
            // exceptionHandling. If that returns normally, callers receive a generic
            // "searchClients error" runtime exception rather than the original one.
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }

    public List<PartnerSearch> searchClientsByName(SearchClientAttributes searchClientAttributes) {
        String serviceName = "searchClients";
        setMessageHeader();
        List<PartnerSearch> partnerSearchList = Lists.newArrayList();

        try {
            SearchClientsResponse searchClientsResponse = null;
            boolean lastPage = false;
            int pageNumber = 0;
            // The page bound is inclusive: a maxPageNumber of 2 allows pages 0, 1 and 2, three
            // requests in all. A name search with maxPageNumber below 0 makes no call and returns
            // an empty list.
            while(!lastPage && (pageNumber <= searchClientAttributes.getMaxPageNumber())) {
                // pageNumber is incremented after it is read, so the first request asks for page
                // 0.
                searchClientsResponse = getService().searchClients(createSearchClientsRequest(searchClientAttributes.getName(), searchClientAttributes.getBirthDate(), pageNumber++, searchClientAttributes.getPageSize()));
                //error handling
                if(searchClientsResponse == null) {
                    throw ErrorHandlerUtil.createRuntimeException(serviceName + " response is null");
                } else {
                    errorHandling(searchClientsResponse.getStatus(), serviceName);
                }
                // Each page is filtered by surname before it is appended, so a page can add fewer
                // entries than its page size, or none.
                partnerSearchList.addAll(createPersonOverviewList(searchClientsResponse, searchClientAttributes.getName()));
                // A missing status ends the loop. A status with no last-page flag counts as not
                // last, because BooleanUtils.isTrue(null) is false, so paging continues until
                // maxPageNumber.
                if (searchClientsResponse.getStatus() == null){
                    lastPage = true;
                }else {
                    lastPage = BooleanUtils.isTrue(searchClientsResponse.getStatus().isQueryLastPage());
                }
            }
            return partnerSearchList;
        } catch (Exception e) {
            exceptionHandling(e, serviceName);
            throw ErrorHandlerUtil.createRuntimeException(serviceName + " error");
        }
    }
	
	/// service request create ///
	
	private SearchClientsRequest createSearchClientsRequest(PartnerManager.SearchPersonBy criteria, String value) {
		ObjectFactory of = new ObjectFactory();
		// Only the value is trimmed; criteria must be non-null, because a switch on a null enum
		// throws NullPointerException.
		if(value != null) {
			value = value.trim();
		}
		SearchCriteria searchCriteria = of.createSearchCriteria();
		switch (criteria) {
			case BIRTH_NUMBER:
				searchCriteria.setBirthNumber(value);
				break;
			case CLUID:
				searchCriteria.setCluid(value);
				break;
			// Any other SearchPersonBy constant produces a request with empty search criteria.
			default:
				break;
			}
		SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest();
		searchClientsRequest.setSearchCriteria(searchCriteria);
		
		return searchClientsRequest;
	}

	private SearchClientsRequest createSearchClientsRequest(String cluid, String birthNumber) {
		ObjectFactory of = new ObjectFactory();
		SearchCriteria searchCriteria = of.createSearchCriteria();
		if(cluid != null) {
			cluid = cluid.trim();
		}
		// Both cluid and birth number are set when given, so the service receives them together as
		// combined criteria.
		searchCriteria.setCluid(cluid);
        if(birthNumber != null) {
            birthNumber = birthNumber.trim();
        }
		searchCriteria.setBirthNumber(birthNumber);
		SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest();
		searchClientsRequest.setSearchCriteria(searchCriteria);
		
		return searchClientsRequest;
	}

    private SearchClientsRequest createSearchClientsRequest(String surname, Date birthDate, int pageNumber, int pageSize) {
        ObjectFactory of = new ObjectFactory();
        SearchCriteria searchCriteria = of.createSearchCriteria();
        if(surname != null) {
            surname = surname.trim();
        }
        searchCriteria.setSurname(surname);

        // The birth date is converted to an XML calendar through ConverterUtil and set
        // unconditionally, even when no date was given.
        searchCriteria.setBirthDate(ConverterUtil.toXMLGregorianCalendar(birthDate));
        SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest();
        searchClientsRequest.setSearchCriteria(searchCriteria);

        // This overload always sends explicit paging, so the caller's page number and size decide
        // which slice the service returns.
        Paging paging = new Paging();
        paging.setPageNumber(pageNumber);
        paging.setPageSize(pageSize);
        searchClientsRequest.setPaging(paging);

        return searchClientsRequest;
    }

	
	
	private List<PartnerSearch> createPersonOverviewList(SearchClientsResponse searchClientsResponse) {
		List<PartnerSearch> personOverviewList = Lists.newArrayList();
		
		// Each level of the response is checked for null, so a response without overviews gives an
		// empty list rather than an exception.
		if (searchClientsResponse != null && searchClientsResponse.getClientOveviews() != null && searchClientsResponse.getClientOveviews().getClientOverview() != null) {
			List<ClientOverview> clientOverviewList = searchClientsResponse.getClientOveviews().getClientOverview();
            for (ClientOverview clientOverview : clientOverviewList) {
                personOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
            }
		}
		return personOverviewList;
	}

    private List<PartnerSearch> createPersonOverviewList(SearchClientsResponse searchClientsResponse, String surname) {
        List<PartnerSearch> personOverviewList = Lists.newArrayList();

        if (searchClientsResponse != null && searchClientsResponse.getClientOveviews() != null && searchClientsResponse.getClientOveviews().getClientOverview() != null) {
            List<ClientOverview> clientOverviewList = searchClientsResponse.getClientOveviews().getClientOverview();
            // The search text is normalised once, outside the loop, and every client surname is
            // normalised the same way before comparison.
            String tempSurname = ConverterUtil.removeDiacritics(surname);
            for (ClientOverview clientOverview : clientOverviewList) {
                // With no surname given, every overview is kept; this happens when a name search
                // was started by birth date alone.
                if(StringUtils.isEmpty(surname)){
                    personOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
                } else {
                    String clientSurname = ConverterUtil.removeDiacritics(clientOverview.getSurname());
                    // The comparison is a prefix match that ignores case and surrounding spaces,
                    // taken after ConverterUtil.removeDiacritics has run on both sides. For
                    // example, the search " nov" becomes "NOV" and matches a client surname
                    // "Novak", which becomes "NOVAK". A client with no surname is never kept.
                    if (clientSurname != null && tempSurname != null && clientSurname.toUpperCase().trim().startsWith(tempSurname.toUpperCase().trim())) {
                        personOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
                    }
                }
            }
        }
        return personOverviewList;
    }


	
	/**
	 * Returns the same partner instance it was given. The client data is written into it only when
	 * the partner is a Person and the response has a status whose result is not ERR.
	 */
	public Partner getPersonClient(String cluid, Partner partner) throws Fault {
		String serviceName = "getPersonClient";
		setMessageHeader();
		
		ObjectFactory of = new ObjectFactory();
		GetClientRequest getClientRequest = of.createGetClientRequest();
		
		getClientRequest.setClient(createGetClientIdentification(cluid));
		GetClientResponse getPersonClientResponse = getService().getClient(getClientRequest);
		
		// error handling
		if(getPersonClientResponse != null && getPersonClientResponse.getStatus() != null) {
			errorHandling(getPersonClientResponse.getStatus(), serviceName);
		}
		// conversion
		if(getPersonClientResponse != null && getPersonClientResponse.getStatus() != null
				&& !CSServiceResult.ERR.equals(getPersonClientResponse.getStatus().getResult())) {
			if(partner instanceof Person){
				ModelConversationHandler.getInstance().convert(getPersonClientResponse.getClient(), partner);
			}
		}
		
		return partner;
	}
	
	/**
	 * Builds the steering-party client id used by the alert, servicing and profile requests;
	 * getClient instead takes a GetClientIdentification built below.
	 */
	private CSClientId createPersonClientId(String cluid) {
		cz.talberia.colman_scrm0001.bom.v02.service.steering.party.ObjectFactory steeringObjectFactory = new cz.talberia.colman_scrm0001.bom.v02.service.steering.party.ObjectFactory();
		CSClientId clientId = steeringObjectFactory.createCSClientId();
		if(cluid != null) {
			cluid = cluid.trim();
		}
		clientId.setCluid(cluid);
		return clientId;
	}
	
	private GetClientIdentification createGetClientIdentification(String cluid) {
		ObjectFactory of = new ObjectFactory();
		GetClientIdentification getClientIdentification = of.createGetClientIdentification();
		if(cluid != null) {
			cluid = cluid.trim();
		}
		getClientIdentification.setCluid(cluid);
		return getClientIdentification;
	}
	
	/**
	 * Requests active alerts only, and calls the port directly without setMessageHeader or
	 * errorHandling, so a raw and possibly null response is returned.
	 */
	public GetClientAlertsResponse getGetClientAlertsResponse(String cluid) throws Fault {
		ObjectFactory of = new ObjectFactory();
		AlertCriteria alertCriteria = of.createAlertCriteria();
		alertCriteria.setActiveOnly(true);
		GetClientAlertsRequest getClientAlertsRequest = of.createGetClientAlertsRequest();
		getClientAlertsRequest.setClient(createPersonClientId(cluid));
		getClientAlertsRequest.setAlert(alertCriteria);
		return getService().getClientAlerts(getClientAlertsRequest);
	}
	
	public GetClientAlertsResponse getClientAlerts(String cluid) throws Fault {
		ObjectFactory of = new ObjectFactory();
		GetClientAlertsRequest getClientAlertsRequest = of.createGetClientAlertsRequest();
		AlertCriteria alertCriteria = of.createAlertCriteria();
		CSClientId cSClientId = new CSClientId();
		// The Paging object is sent with no page number or size set.
		Paging paging = new Paging();
		
		alertCriteria.setActiveOnly(true);
		alertCriteria.setMinExpirationDate(null);
		
		if(cluid != null) {
			cluid = cluid.trim();
		}
		cSClientId.setCluid(cluid);
		
		getClientAlertsRequest.setAlert(alertCriteria);
		getClientAlertsRequest.setClient(cSClientId);
		getClientAlertsRequest.setPaging(paging);
		
		// Unlike getGetClientAlertsResponse, this goes through getClientAlerts(request), so the
		// header is set and the status is checked.
		GetClientAlertsResponse response = this.getClientAlerts(getClientAlertsRequest);
		return response;
	}
	
	public void converClientAlert(String cluid, Partner partner) throws Fault {
		GetClientAlertsResponse response = getClientAlerts(cluid);
		// Nothing changes when the response carries no alert list; in that case the partner's
		// stored alerts are kept.
		if(response != null && response.getAlerts() != null && response.getAlerts().getAlert() != null) {
			ClientAlerts colmanClientAlerts = new ClientAlerts(partner);
			ModelConversationHandler.getInstance().convert(response.getAlerts(), colmanClientAlerts);
			PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
			// The stored alerts are deleted only after the conversion has run, and the converted
			// list then replaces them on the partner.
			partnerManager.deleteClientAlerts(partner);
			partner.setClientAlerts(colmanClientAlerts.getAlerts());
		}
	}
	
	public void converClientServicing(String cluid, Partner partner) throws Fault {
		GetClientServicingRequest getClientServicingRequest = new GetClientServicingRequest();
		CSClientId cSClientId = new CSClientId();
		
		if(cluid != null) {
			cluid = cluid.trim();
		}
		cSClientId.setCluid(cluid);
		getClientServicingRequest.setClient(cSClientId);
		
		GetClientServicingResponse response = this.getClientServicing(getClientServicingRequest);
		if(response != null && response.getClientServicing() != null) {
			// A new ClientServicing linked back to the partner is attached only when the partner
			// has none; an existing one is kept as it is.
			if(partner.getClientServicing() == null) {
        		ClientServicing clientServicing = new ClientServicing();
        		clientServicing.setPartner(partner);
        		if (partner.getClientServicing() != null) {
        			CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        			crudManager.delete((AuditedEntity) partner.getClientServicing(), MethodExecutionContextTreadLocal.get());
        			crudManager.getEntityManager().flush();
        		}
            	partner.setClientServicing(clientServicing);
        	}
			//TODO how to convert
			response.getClientServicing().getHomeBranch();
		}
	}
	
	/**
	 * Like getClientProfileResponse below, this skips setMessageHeader and errorHandling and
	 * returns the raw port response.
	 */
	public GetClientServicingResponse getClientServicingResponse (String cluid) throws Fault {
		ObjectFactory of = new ObjectFactory();
		GetClientServicingRequest getClientServicingRequest = of.createGetClientServicingRequest();
		getClientServicingRequest.setClient(createPersonClientId(cluid));
        return getService().getClientServicing(getClientServicingRequest);
	}
	
	public GetClientProfileResponse getClientProfileResponse(String cluid) throws Fault {
		ObjectFactory of = new ObjectFactory();
		GetClientProfileRequest getClientProfileRequest = of.createGetClientProfileRequest();
		getClientProfileRequest.setClient(createPersonClientId(cluid));
		return getService().getClientProfile(getClientProfileRequest);
	}

}
