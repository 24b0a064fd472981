/*
 * Fills an existing Person entity from a Client message of the person service. Scalar fields are
 * copied or mapped through code tables, and then contacts and ID cards are rebuilt. The person's
 * stored contacts and ID cards are deleted through PartnerManager and replaced by new entities
 * that ModelConversationHandler makes from the message, each linked back to the person. Only the
 * two-argument convert works, so callers must supply the Person to fill. The PartnerManager is
 * looked up from EJBHelper: in one place it is cached in a field, elsewhere it is fetched anew.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.person;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.IdCard;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Client;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Email;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PhoneNumber;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PostalAddress;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;

import java.util.HashSet;
import java.util.Set;

@ModelConverter(sourceClass = Client.class, destinationClass = Person.class)
public class PersonServiceClientColmanPersonConverter extends AbstractConverter implements InterfaceConverter<Client, Person> {

	/**
	 * Type names written onto the created e-mail, phone and address entities; their case differs
	 * by kind, and each is stored exactly as written.
	 */
	private static final String PRIMARY_EMAIL_TYPE_NAME = "primary";
	private static final String SECONDARY_EMAIL_TYPE_NAME = "secondary";
	private static final String PRIMARY_PHONE_TYPE_NAME = "PRIMARY";
	private static final String SECONDARY_PHONE_TYPE_NAME = "SECONDARY";
	private static final String PERMANENT_ADDRESS_TYPE_NAME = "perm";
	private static final String CONTACT_ADDRESS_TYPE_NAME = "cont";
	/**
	 * Cached PartnerManager, filled on first use by getPartnerManager.
	 */
	private PartnerManager partnerManager;

	@Override
	public Person convert(Client toConvert) {
		// Always throws, because this converter only fills a Person passed in by the caller.
		throw new UnsupportedOperationException("convert(Client client) is not supported");
	}

	@Override
	public void convert(Client client, Person resultPerson) {
		// Tax residency, gender and citizenship are not copied raw; each is passed with its
		// attribute name to getMappedCodeValue for the CDM code-table system.
		resultPerson.setTaxResidency(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) resultPerson, "taxResidency", client.getTaxResidency()));
		resultPerson.setDegree(client.getDegree());
		resultPerson.setAdditionalDegree(client.getAdditionalDegree());
		resultPerson.setBirthCountry(client.getBirthCountry());
		resultPerson.setBirthPlace(client.getBirthPlace());
		resultPerson.setPersonalId(client.getPersonalId());
		resultPerson.setForename(client.getForename());
		resultPerson.setSurname(client.getSurname());
		resultPerson.setGender(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) resultPerson, "gender", client.getGender()));
		resultPerson.setCitizenship(getMappedCodeValue(CodeTableMapSystem.CDM, (BusinessEntityHolder) resultPerson, "citizenship", client.getCitizenship()));
		resultPerson.setSalutation(client.getSalutation());
		resultPerson.setMaidenName(client.getMaidenName());
		// Message dates are turned into java.util.Date through GregorianCalendar; a missing date
		// clears the field.
		resultPerson.setBirthDate(client.getBirthDate() != null ? client.getBirthDate().toGregorianCalendar().getTime() : null);
		resultPerson.setTaxResidencyUntil(client.getTaxResidencyUntil() != null ? client.getTaxResidencyUntil().toGregorianCalendar().getTime() : null);
		// Every converted person gets party type "PE" and also uses its personal id as its
		// identifier.
		resultPerson.setPartyType("PE");
		resultPerson.setIdentifier(client.getPersonalId());
		// Contacts
		convertContacts(client, resultPerson);

		// IdCards
		convertIdCards(client, resultPerson);

	}

	/**
	 * Builds the complete new contact set first, then deletes the person's stored contacts, and
	 * only then swaps the set in. A failure while building therefore happens before anything is
	 * deleted.
	 */
	private void convertContacts(Client client, Person resultPerson) {
		Set<Contact> out = new HashSet<Contact>();

		// Postal addresses
		convertPostalAddresses(client, resultPerson, out);

		// Primary email
		if (client.getContacts() != null && client.getContacts().getEmails() != null && client.getContacts().getEmails().getPrimary() != null) {
			Email primaryEmail = client.getContacts().getEmails().getPrimary();
			out.add(createPersonEmail(primaryEmail, resultPerson, PRIMARY_EMAIL_TYPE_NAME, true));
		}

		// Secondary email
		if (client.getContacts() != null && client.getContacts().getEmails() != null && client.getContacts().getEmails().getSecondary() != null) {
			Email secondaryEmail = client.getContacts().getEmails().getSecondary();
			out.add(createPersonEmail(secondaryEmail, resultPerson, SECONDARY_EMAIL_TYPE_NAME, true));
		}

		// Primary phone number
		if (client.getContacts() != null && client.getContacts().getPhoneNumbers() != null && client.getContacts().getPhoneNumbers().getPrimary() != null) {
			PhoneNumber primaryPhoneNumber = client.getContacts().getPhoneNumbers().getPrimary();
			out.add(createPersonPhoneNumber(primaryPhoneNumber, resultPerson, PRIMARY_PHONE_TYPE_NAME, true));
		}

		// Secondary phone number
		if (client.getContacts() != null && client.getContacts().getPhoneNumbers() != null && client.getContacts().getPhoneNumbers().getSecondary() != null) {
			PhoneNumber secondaryPhoneNumber = client.getContacts().getPhoneNumbers().getSecondary();
			out.add(createPersonPhoneNumber(secondaryPhoneNumber, resultPerson, SECONDARY_PHONE_TYPE_NAME, true));
		}

		// Delete old Partner Contacts
		PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
		// Deletion runs even when the message holds no contacts, so such a message leaves the
		// person with an empty contact set.
		partnerManager.deleteContacts(resultPerson, MethodExecutionContextTreadLocal.get());

		// Set Partner Contacts
		resultPerson.setContacts(out);

	}

	/**
	 * Adds the permanent address and the contact address to the given set, each only when present;
	 * a null result from the conversion is skipped.
	 */
	private void convertPostalAddresses(Client client, Person resultPerson, Set<Contact> contacts) {
		if (client.getContacts() != null && client.getContacts().getPostalAddresses() != null) {

			// Permanent postal address
			if (client.getContacts().getPostalAddresses().getPermanent() != null) {
				PostalAddress postalAddress = client.getContacts().getPostalAddresses().getPermanent();
				cz.talberia.colman.model.partner.PostalAddress address = createPersonPostalAddress(postalAddress, resultPerson, PERMANENT_ADDRESS_TYPE_NAME, true);
				if (address != null) {
					contacts.add(address);
				}
			}

			// Contact postal address
			if (client.getContacts().getPostalAddresses().getContact() != null) {
				PostalAddress postalAddress = client.getContacts().getPostalAddresses().getContact();
				cz.talberia.colman.model.partner.PostalAddress address = createPersonPostalAddress(postalAddress, resultPerson, CONTACT_ADDRESS_TYPE_NAME, true);
				if (address != null) {
					contacts.add(address);
				}
			}

		}
	}

	private void convertIdCards(Client client, Person resultPerson) {
		// A person that already has an id gets its stored ID cards deleted and an empty set, so
		// the message replaces them; a new person is left as it is.
		if (resultPerson.getId() != null) {
			PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
			partnerManager.deleteIdCards(resultPerson);
			resultPerson.setIdCards(new HashSet<cz.talberia.colman.model.partner.IdCard>());
		}
		// Only the primary ID card of the message is carried over; without it, a stored person
		// ends up with no ID cards.
		if (client.getIdCards() != null && client.getIdCards().getPrimaryIdCard() != null) {
			Set<IdCard> idCards = Sets.newHashSet();
			idCards.add(createIdCard(client.getIdCards().getPrimaryIdCard(), resultPerson, true));
			if (!idCards.isEmpty()) {
				resultPerson.setIdCards(idCards);
			}
		}

	}

	/**
	 * Field values come from ModelConversationHandler; this method adds the owning person, the
	 * type and a descriptor id built from the runtime class name, e.g. "cscollateral/Email".
	 */
	private cz.talberia.colman.model.partner.Email createPersonEmail(Email email, Person resultPerson, String emailType, boolean persist) {
		cz.talberia.colman.model.partner.Email colmanEmail = ModelConversationHandler.getInstance().convert(email, cz.talberia.colman.model.partner.Email.class);
		colmanEmail.setPartner(resultPerson);
		colmanEmail.setEmailType(emailType);
		colmanEmail.setBusinessEntityDescriptorId("cscollateral/" + colmanEmail.getClass().getSimpleName());
		return colmanEmail;
	}

	/**
	 * Same pattern as createPersonEmail, for phone numbers: converted fields plus the person, the
	 * phone type and a class-based descriptor id.
	 */
	private cz.talberia.colman.model.partner.PhoneNumber createPersonPhoneNumber(PhoneNumber phoneNumber, Person resultPerson, String type, boolean persist) {
		cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber = ModelConversationHandler.getInstance().convert(phoneNumber, cz.talberia.colman.model.partner.PhoneNumber.class);
		colmanPhoneNumber.setPartner(resultPerson);
		colmanPhoneNumber.setPhoneType(type);
		colmanPhoneNumber.setBusinessEntityDescriptorId("cscollateral/" + colmanPhoneNumber.getClass().getSimpleName());
		return colmanPhoneNumber;
	}

	/**
	 * Same pattern for postal addresses, with the address type.
	 */
	private cz.talberia.colman.model.partner.PostalAddress createPersonPostalAddress(PostalAddress postalAddress, Person resultPerson, String type, boolean persist) {
		cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress = ModelConversationHandler.getInstance()
				.convert(postalAddress, cz.talberia.colman.model.partner.PostalAddress.class);
		colmanPostalAddress.setPartner(resultPerson);
		colmanPostalAddress.setAddressType(type);
		colmanPostalAddress.setBusinessEntityDescriptorId("cscollateral/" + colmanPostalAddress.getClass().getSimpleName());
		return colmanPostalAddress;
	}

	/**
	 * For a stored person, the card returned by getIdCardByPerson is reused; otherwise a new card
	 * linked to the person gets its base fields from EntityUtil. Either way the descriptor id is
	 * set, and ModelConversationHandler then copies the message fields onto the card in place.
	 */
	private IdCard createIdCard(cz.talberia.colman_scrm0001.services.personservice.v02_05.IdCard idCard, Person resultPerson, boolean persist) {
		IdCard colmanIdCard = null;
		if (resultPerson.getId() != null) {
			colmanIdCard = getPartnerManager().getIdCardByPerson(resultPerson);
			if (colmanIdCard != null) {
				colmanIdCard.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(cz.talberia.colman_scrm0001.services.personservice.v02_05.IdCard.class));
			}
		}
		if (colmanIdCard == null) {
			colmanIdCard = new IdCard();
			colmanIdCard.setPerson(resultPerson);
			colmanIdCard.setBusinessEntityDescriptorId(CSCollateralModuleConstant.getDescriptorId(cz.talberia.colman_scrm0001.services.personservice.v02_05.IdCard.class));
			EntityUtil.setBaseFields(colmanIdCard);
		}
		ModelConversationHandler.getInstance().convert(idCard, colmanIdCard);

		return colmanIdCard;
	}

	/**
	 * Looks the bean up once and reuses it for later calls on this converter instance.
	 */
	private PartnerManager getPartnerManager() {
		if (partnerManager == null) {
			partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
		}
		return partnerManager;
	}

}
