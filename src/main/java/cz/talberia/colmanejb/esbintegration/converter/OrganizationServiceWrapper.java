/*
 * Calls the organization client service and turns its responses into partner model objects: it
 * looks up one client by cluid, searches by cluid, registration number or name, and runs a paged
 * name search. Each call sets the message header, takes the service port from ServiceWrapper,
 * sends a request built by one of the createSearchClientsRequest overloads, and hands a non-null
 * response status to errorHandling. Found overviews are mapped to PartnerSearch through
 * ModelConversationHandler. The single-client result is converted into the given Organization in
 * place.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.bom.v03.service.technical.ENServiceResult;
import cz.talberia.bom.v03.service.technical.OffsetBasedPaging;
import cz.talberia.colman.integration.utils.ErrorHandlerUtil;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.CSClientId;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ClientOverview;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Fault;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.GetClientRequest;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.GetClientResponse;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.ObjectFactory;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.OrganizationService;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.OrganizationService_Service;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchClientsRequest;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchClientsResponse;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.SearchCriteria;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.StringUtils;

import java.util.List;

public class OrganizationServiceWrapper extends ServiceWrapper<OrganizationService> {

	public OrganizationServiceWrapper()
	{
		// The service port is created once for each wrapper from the generated service class and
		// handed to ServiceWrapper, which getService later returns.
		super(OrganizationService.class, new OrganizationService_Service().getOrganizationService());
	}

	public GetClientResponse getClient(GetClientRequest getClientRequest) throws Fault {

		setMessageHeader();
		OrganizationService organizationService = getService();

		GetClientResponse getClientResponse = organizationService.getClient(getClientRequest);
		if (getClientResponse != null) {
			errorHandling(getClientResponse.getStatus(), "getClient");
		}
		return getClientResponse;
	}

	/**
	 * Fault is not caught here. A null response skips the status check and yields an empty list,
	 * because createOrganizationOverviewList accepts null.
	 */
	public List<PartnerSearch> searchClients(PartnerManager.SearchOrganizationBy criteria, String value) throws Fault {
		SearchClientsResponse searchClientsResponse;

		setMessageHeader();
		OrganizationService organizationService = getService();

		searchClientsResponse = organizationService.searchClients(createSearchClientsRequest(criteria, value));
		if (searchClientsResponse != null) {
			errorHandling(searchClientsResponse.getStatus(), "searchClients");
		}
		return createOrganizationOverviewList(searchClientsResponse);
	}

	/**
	 * Cluid or birth/registration number takes priority over name: if either is non-empty, the
	 * name is ignored. If all three are empty, no request is sent and an empty list is returned.
	 */
	public List<PartnerSearch> searchClients (SearchClientAttributes searchClientAttributes)
	{
		List<PartnerSearch> partnerSearchList = Lists.newArrayList();
		if (StringUtils.isNotEmpty(searchClientAttributes.getCluid()) || StringUtils.isNotEmpty(searchClientAttributes.getBirthNumberOrRegistrationNumber()))
		{
			partnerSearchList = searchClients(searchClientAttributes.getCluid(), searchClientAttributes.getBirthNumberOrRegistrationNumber());
		}
		else if (StringUtils.isNotEmpty(searchClientAttributes.getName()))
		{
			partnerSearchList = searchClientsByName(searchClientAttributes);
		}
		return partnerSearchList;
	}

	public List<PartnerSearch> searchClients (String cluid, String birthNumberOrRegistrationNumber )
	{
		String serviceName = "searchClients";
		setMessageHeader();
		List<PartnerSearch> partnerSearchList = Lists.newArrayList();
		try
		{
			SearchClientsResponse searchClientsResponse = getService().searchClients(createSearchClientsRequest(cluid, birthNumberOrRegistrationNumber));

			// The null-response exception is thrown inside the try, so it is caught below as well.
			// When exceptionHandling returns, callers see only the generic "searchClients error"
			// runtime exception, never the original message or a Fault.
			if (searchClientsResponse == null)
			{
				throw ErrorHandlerUtil.createRuntimeException( serviceName + " response is null");
			}
			else
			{
				errorHandling(searchClientsResponse.getStatus(), serviceName);
			}
			partnerSearchList = createOrganizationOverviewList(searchClientsResponse);
		}
		catch (Exception e)
		{
			exceptionHandling(e, serviceName);
			throw  ErrorHandlerUtil.createRuntimeException(serviceName + " error");
		}

		return partnerSearchList;
	}


	public List<PartnerSearch> searchClientsByName (SearchClientAttributes searchClientAttributes)
	{
		String serviceName = "searchClients";
		setMessageHeader();
		List<PartnerSearch> partnerSearchList = Lists.newArrayList();
		try
		{
			boolean lastPage = false;
			// Pages are numbered from zero.
			int pageNumber = 0;

			// The loop stops after the page the service marks as last, or after page maxPageNumber
			// inclusive. With maxPageNumber 2, at most three requests go out, for pages 0, 1 and
			// 2.
			while (!lastPage && pageNumber <= searchClientAttributes.getMaxPageNumber())
			{

				// pageNumber++ sends the current number and then advances it for the next round.
				SearchClientsResponse searchClientsResponse = getService().searchClients(createSearchClientsRequest(searchClientAttributes.getName(), pageNumber++, searchClientAttributes.getPageSize()));
				if (searchClientsResponse == null)
				{
					throw ErrorHandlerUtil.createRuntimeException( serviceName + " response is null");
				}
				else
				{
					errorHandling(searchClientsResponse.getStatus(), serviceName);
				}

				// Each page's rows are filtered by name before being appended, so the result can
				// hold fewer clients than the pages returned.
				partnerSearchList.addAll(createOrganizationOverviewList(searchClientsResponse, searchClientAttributes.getName()));
				// A missing status ends the loop. A null isQueryLastPage counts as not last, so
				// paging then continues up to maxPageNumber.
				if (searchClientsResponse.getStatus() == null)
				{
					lastPage = true;
				}
				else
				{
					lastPage = Boolean.TRUE.equals( searchClientsResponse.getStatus().isQueryLastPage());
				}
			}
		}
		catch (Exception e)
		{
			exceptionHandling(e, serviceName);
			throw  ErrorHandlerUtil.createRuntimeException(serviceName + " error");
		}

		return partnerSearchList;
	}


	private SearchClientsRequest createSearchClientsRequest(PartnerManager.SearchOrganizationBy criteria, String value)
	{
		ObjectFactory of = new ObjectFactory();
		// Trimming happens before the switch, so every criterion gets the trimmed value. Criteria
		// values other than the three handled cases leave the search criteria empty.
		if (value != null)
		{
			value = value.trim();
		}
		SearchCriteria searchCriteria = of.createSearchCriteria();

		switch (criteria)
		{
		case CLUID:
			searchCriteria.setCluid(value);
			break;

		case NAME:
			searchCriteria.setName(value);
			break;

		case REGISTRATION_NUMBER:
			searchCriteria.setRegistrationNumber(value);
			break;
		default:
			break;
		}
		SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest ();
		searchClientsRequest.setSearchCriteria(searchCriteria);
		return searchClientsRequest;
	}


	/**
	 * Both identifiers go into one criteria object; the cluid is trimmed but the birth or
	 * registration number is sent exactly as given.
	 */
	private SearchClientsRequest createSearchClientsRequest(String cluid, String birthNumberOrRegistrationNumber)
	{
		ObjectFactory of = new ObjectFactory();
		SearchCriteria searchCriteria = of.createSearchCriteria();
		if (cluid != null)
		{
			cluid = cluid.trim();
		}
		searchCriteria.setCluid(cluid);
		searchCriteria.setRegistrationNumber(birthNumberOrRegistrationNumber);
		SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest ();
		searchClientsRequest.setSearchCriteria(searchCriteria);
		return searchClientsRequest;
	}

	/**
	 * Unlike the other overloads, this one adds offset paging, with the page number and size
	 * passed straight from searchClientsByName.
	 */
	private SearchClientsRequest createSearchClientsRequest(String name, int pageNumber, int pageSize)
	{
		ObjectFactory of = new ObjectFactory();
		SearchCriteria searchCriteria = of.createSearchCriteria();
		if (name != null)
		{
			name = name.trim();
		}

		searchCriteria.setName(name);

		SearchClientsRequest searchClientsRequest = of.createSearchClientsRequest ();
		searchClientsRequest.setSearchCriteria(searchCriteria);

		OffsetBasedPaging paging = new OffsetBasedPaging();
		paging.setPageNumber(pageNumber);
		paging.setPageSize(pageSize);

		searchClientsRequest.setPaging(paging);
		return searchClientsRequest;
	}


	/**
	 * Builds the client identifier for getClient with the cluid trimmed; a null cluid stays null.
	 */
	private CSClientId createOrganizationClientId(String cluid)
	{
		ObjectFactory of = new ObjectFactory();
		CSClientId clientId = of.createCSClientId();
		if (cluid != null)
		{
			cluid = cluid.trim();
		}

		clientId.setCluid(cluid);
		return clientId;
	}


	/**
	 * The partner must be an Organization whenever the response carries a non-error status,
	 * because it is cast and filled in place. The same object is returned in every path that does
	 * not throw.
	 */
	public Partner getOrganizationClient(String cluid, Partner partner) throws Fault {
		String serviceName = "getOrganizationClient";
		setMessageHeader();
		ObjectFactory of;
		GetClientRequest getClientRequest;
		GetClientResponse getOrganizationClientResponse;
		
		of = new ObjectFactory();
		
		getClientRequest = of.createGetClientRequest();
		getClientRequest.setClient(createOrganizationClientId(cluid));
		getOrganizationClientResponse = getService().getClient(getClientRequest);
		// The status goes to errorHandling only when present, so a response without a status is
		// not checked.
		if (getOrganizationClientResponse != null && getOrganizationClientResponse.getStatus() != null )
		{
				errorHandling(getOrganizationClientResponse.getStatus(), serviceName);
		}

		// A response without client data is rejected with a validation message key before any
		// conversion, whatever its status.
		if (getOrganizationClientResponse != null && getOrganizationClientResponse.getClient() == null ) {
			throw new ValidationException("cscollateral/crmLoadFailed", true);
		}

		// Conversion needs both a status and a result other than ERR. A null response, a missing
		// status or an ERR result returns the partner untouched.
		if (getOrganizationClientResponse != null && getOrganizationClientResponse.getStatus() != null && !ENServiceResult.ERR.equals(getOrganizationClientResponse.getStatus().getResult())) {
			Organization organization = (Organization) partner;
			ModelConversationHandler.getInstance().convert(getOrganizationClientResponse.getClient(), organization);
			return organization;
		}
		return partner;
	}

	private List<PartnerSearch> createOrganizationOverviewList(
			SearchClientsResponse searchClientsResponse) {
		List<PartnerSearch> organizationOverviewList = Lists.newArrayList();
		// A null response, a null overview wrapper or a null list each give an empty, mutable
		// list.
		if (searchClientsResponse != null && searchClientsResponse.getClientOveviews() != null ) {
			if (searchClientsResponse.getClientOveviews().getClientOverview() != null) {
				for (ClientOverview clientOverview : searchClientsResponse.getClientOveviews().getClientOverview()) {
					organizationOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
				}
			}
		}
		return organizationOverviewList;
	}

	private List<PartnerSearch> createOrganizationOverviewList(SearchClientsResponse searchClientsResponse, String name)
	{
		List<PartnerSearch> organizationOverviewList = Lists.newArrayList();
		if (searchClientsResponse != null && searchClientsResponse.getClientOveviews() != null ) {
			if (searchClientsResponse.getClientOveviews().getClientOverview() != null) {
				// The searched name is stripped of diacritics once for each page rather than once
				// for each client.
				String tempName =  ConverterUtil.removeDiacritics(name);

				for (ClientOverview clientOverview : searchClientsResponse.getClientOveviews().getClientOverview())
				{
					// An empty search name turns filtering off, so every overview is kept.
					if (StringUtils.isEmpty(name))
					{
						organizationOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
					}
					else
					{
						// keep only clients whose name starts with the searched name, ignoring diacritics and case
						String clientName = ConverterUtil.removeDiacritics(clientOverview.getName());

						// Clients with no name are dropped. Example: a search for " alfa" becomes
						// "ALFA" after trimming and upper-casing, and keeps a client named "Alfa
						// Trade" but not "Beta Alfa".
						if (clientName != null && tempName != null && clientName.toUpperCase().trim().startsWith(tempName.toUpperCase().trim()))
						{
							organizationOverviewList.add(ModelConversationHandler.getInstance().convert(clientOverview, PartnerSearch.class));
						}
					}
				}
			}
		}
		return organizationOverviewList;
	}

}
