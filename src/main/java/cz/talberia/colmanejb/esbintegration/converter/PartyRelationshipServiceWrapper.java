/*
 * Synchronizes a partner's relationship list with the relationships the party relationship service
 * returns for a cluid. convertClientRelationships builds a paged request. For each returned
 * relationship it either updates the partner's entry with the same relationshipId or appends a new
 * one, filling it through ModelConversationHandler. Afterwards, entries whose id is not in the
 * response are removed, so the list mirrors that response.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRelationship;
import cz.talberia.colman_default.bom.v02.service.Paging;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.CSClientType;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.Fault;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.GetRelationshipsRequest;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.GetRelationshipsResponse;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipGet;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipGetResponse;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipService;
import cz.talberia.colman_scrm0004.services.partyrelationshipservice.v02_03.PartyRelationshipService_Service;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.statemachine.DefaultStateMachine;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class PartyRelationshipServiceWrapper extends ServiceWrapper<PartyRelationshipService>{

	public PartyRelationshipServiceWrapper() {

		super(PartyRelationshipService.class, new PartyRelationshipService_Service().getPartyRelationshipService());
	}

	/**
	 * A null response is returned as is; errorHandling sees only the status of a non-null
	 * response, and Fault propagates.
	 */
	public GetRelationshipsResponse getClientRelationships(GetRelationshipsRequest getRelationshipsRequest) throws Fault {

		setMessageHeader();
		PartyRelationshipService partyRelationshipService = getService();

		GetRelationshipsResponse getRelationshipsResponse = partyRelationshipService.getRelationships(getRelationshipsRequest);
		if (getRelationshipsResponse != null) {
			errorHandling(getRelationshipsResponse.getStatus(), "getRelationshipsResponse");
		}
		return getRelationshipsResponse;
	}


	public void convertClientRelationships(String cluid, Partner partner) throws Fault {

		GetRelationshipsRequest getRelationshipsRequest = new GetRelationshipsRequest();

		final CSClientType csClientType = new CSClientType();
		// Unlike the organization wrappers, this one sends the cluid untrimmed.
		csClientType.setCluid(cluid);
		final PartyRelationshipGet partyRelationship = new PartyRelationshipGet();
		partyRelationship.setClient(csClientType);

		getRelationshipsRequest.setRelationship(partyRelationship);
		// createPaging asks only for page zero; if it returns null, the request is sent without
		// paging.
		getRelationshipsRequest.setPaging(createPaging());
		GetRelationshipsResponse response = getClientRelationships(getRelationshipsRequest);
		// When the response or its list is missing, the partner's relationships are left
		// unchanged, including the removal step.
		if (response != null && response.getRelationships() != null && response.getRelationships().getRelationship() != null) {
			for (PartyRelationshipGetResponse fromRelationship : response.getRelationships().getRelationship()) {
				if (fromRelationship == null) {
					// TODO - what to do ?
				} else {
					PartnerRelationship toRelationship = findExistingRelationship(partner, fromRelationship);

					// A relationship not yet on the partner starts in state CREATED, points back
					// to the partner, and is appended before conversion fills it.
					if (toRelationship == null) {
						toRelationship = new PartnerRelationship();
						toRelationship.setState(DefaultStateMachine.Status.CREATED.name());
						toRelationship.setRelatedPartner(partner);
						partner.getPartnerRelationships().add(toRelationship);
					}

					final ModelConversationHandler converter = ModelConversationHandler.getInstance();
					converter.convert(fromRelationship, toRelationship);
				}
			}
			// This runs after all updates, so newly appended relationships, whose ids came from
			// the response, are kept.
			removeUnnecessaryRelationships(partner, response.getRelationships().getRelationship());
		}
	}

	private Paging createPaging() {
		// The page size comes from the integration property, with 100 passed as the fallback; a
		// value of zero or less yields null paging.
		final int pageSize = ConverterUtil.getIntegrationPropertyValue("PartyRelationshipService.pageSize", 100);
		if (pageSize < 1) {
			return null;
		}
		final Paging result = new Paging();
		result.setPageSize(pageSize);
		result.setPageNumber(0);

		return result;
	}

	private void removeUnnecessaryRelationships(final Partner partner, final List<PartyRelationshipGetResponse> relationshipsReceived) {
		// Collections2.filter returns a live view over the partner's list, so its members are
		// copied into a separate set before removeAll changes that list.
		Collection<PartnerRelationship> toBeRemoved = Collections2.filter(partner.getPartnerRelationships(), new Predicate<PartnerRelationship>() {

			@Override
			public boolean apply(PartnerRelationship relationship) {
				return notExistsInResponse(relationship, relationshipsReceived);
			}
		});
		Collection<PartnerRelationship> removeable = new HashSet<PartnerRelationship>();
		for (PartnerRelationship relationship : toBeRemoved) {
			removeable.add(relationship);
		}
		partner.getPartnerRelationships().removeAll(removeable);
	}

	/**
	 * Returns the first relationship on the partner whose relationshipId equals the received one,
	 * or null. The partner's relationships need non-null ids for the equals call.
	 */
	private PartnerRelationship findExistingRelationship(Partner partner, PartyRelationshipGetResponse fromRelationship) {
		PartnerRelationship toRelationship = null;
		for (PartnerRelationship relationship : partner.getPartnerRelationships()) {
			if (relationship.getRelationshipId().equals(fromRelationship.getRelationshipId())) {
				toRelationship = relationship;
				break;
			}
		}
		return toRelationship;
	}

	/**
	 * Returns true when no received relationship has the same relationshipId. Each check scans the
	 * whole response, so removal takes the partner's size times the response size in comparisons.
	 */
	private boolean notExistsInResponse(final PartnerRelationship relationship, final List<PartyRelationshipGetResponse> relationshipsReceived) {
		return Collections2.filter(relationshipsReceived, new Predicate<PartyRelationshipGetResponse>() {

			@Override
			public boolean apply(PartyRelationshipGetResponse received) {
				return received.getRelationshipId().equals(relationship.getRelationshipId());
			}
		}).isEmpty();
	}


}
