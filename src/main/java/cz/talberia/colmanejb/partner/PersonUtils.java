/*
 * Static helpers that copy person-service response objects into Colman Person entities and their
 * child records. mapGetClientResponseToPerson copies scalar fields, converts XML calendar dates to
 * Date, deletes the person's existing contacts through PartnerManager, then builds and saves
 * emails, phone numbers and one postal address from the response.
 * mapGetClientAlertsResponseToPerson replaces the person's alert set with newly built, unsaved
 * ClientAlert objects. Each create helper builds a new entity in CREATED state linked to the
 * person and, when asked, saves it and returns the saved instance.
 */
package cz.talberia.colmanejb.partner;

import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.IdCard;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman_default.bom.service.CSServiceResult;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Client;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.Email;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientAlertsResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientProfileResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.GetClientServicingResponse;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PhoneNumber;
import cz.talberia.colman_scrm0001.services.personservice.v02_05.PostalAddress;
import cz.talberia.colmanapi.partner.PartnerManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;

import java.util.Set;

public class PersonUtils {

    /**
     * Private constructor: the class is only a holder for static methods.
     */
    private PersonUtils() {
    }

    public static void mapGetClientResponseToPerson(GetClientResponse getClientResponse, Person person, MethodExecutionContext ctx) {
        // A null response leaves the person untouched.
        if (getClientResponse == null) {
            return;
        }
        // When the status is not OK, the method returns before any field is copied or any contact
        // deleted, so the stored person stays as it was.
        if (!CSServiceResult.OK.equals(getClientResponse.getStatus().getResult())) {
            return;
        }
        // On an OK status the response is expected to carry a client; its fields are copied one by
        // one, nulls included, so a missing value clears the person's field.
        Client client = getClientResponse.getClient();

        person.setTaxResidency(client.getTaxResidency());
        person.setDegree(client.getDegree());
        person.setAdditionalDegree(client.getAdditionalDegree());
        person.setBirthCountry(client.getBirthCountry());
        person.setBirthPlace(client.getBirthPlace());
        person.setPersonalId(client.getPersonalId());
        person.setForename(client.getForename());
        person.setSurname(client.getSurname());
        person.setGender(client.getGender());
        person.setCitizenship(client.getCitizenship());
        person.setSalutation(client.getSalutation());
        person.setMaidenName(client.getMaidenName());
        // XMLGregorianCalendar values are converted through GregorianCalendar to java.util.Date; a
        // null date sets null.
        person.setBirthDate(client.getBirthDate() != null ? client.getBirthDate().toGregorianCalendar().getTime() : null);
        person.setTaxResidencyUntil(client.getTaxResidencyUntil() != null ? client.getTaxResidencyUntil().toGregorianCalendar().getTime() : null);

        // remove all contacts
        getPartnerManager().deleteContacts(person, ctx);

        // contacts
        if ((client.getContacts() != null) &&
                (client.getContacts().getEmails() != null) &&
                (client.getContacts().getEmails().getPrimary() != null)) {

            // Contacts were deleted before these checks, so a response with no contact section
            // leaves the person with none; a primary email that is present is rebuilt with type
            // "Primary" and saved.
            Email primaryEmail = client.getContacts().getEmails().getPrimary();
            PersonUtils.createPersonEmail(primaryEmail, person, "Primary", true, ctx);
        }

        if ((client.getContacts() != null) &&
                (client.getContacts().getEmails() != null) &&
                (client.getContacts().getEmails().getSecondary() != null)) {

            Email secondaryEmail = client.getContacts().getEmails().getSecondary();
            // The secondary email is rebuilt the same way with type "Secondary" and saved.
            PersonUtils.createPersonEmail(secondaryEmail, person, "Secondary", true, ctx);
        }

        if ((client.getContacts() != null) &&
                (client.getContacts().getPhoneNumbers() != null) &&
                (client.getContacts().getPhoneNumbers().getPrimary() != null)) {

            PhoneNumber primaryPhoneNumber = client.getContacts().getPhoneNumbers().getPrimary();
            // The primary phone is rebuilt with type "Primary" and saved through PartnerManager.
            PersonUtils.createPersonPhoneNumber(primaryPhoneNumber, person, "Primary", true, ctx);
        }

        if ((client.getContacts() != null) &&
                (client.getContacts().getPhoneNumbers() != null) &&
                (client.getContacts().getPhoneNumbers().getSecondary() != null)) {

            PhoneNumber secondaryPhoneNumber = client.getContacts().getPhoneNumbers().getSecondary();
            // The secondary phone is rebuilt with type "Secondary" and saved.
            PersonUtils.createPersonPhoneNumber(secondaryPhoneNumber, person, "Secondary", true, ctx);
        }

        if ((client.getContacts() != null) &&
                (client.getContacts().getPostalAddresses() != null) &&
                (client.getContacts().getPostalAddresses().getContact() != null)) {

            // TODO: jaka bude hodnota type?
            PostalAddress postalAddress = client.getContacts().getPostalAddresses().getContact();
            // The contact postal address is stored with type "Primary".
            PersonUtils.createPersonPostalAddress(postalAddress, person, "Primary", true, ctx);
        }

        person.getIdCards();
        if ((client.getIdCards() != null) &&
                (client.getIdCards().getPrimaryIdCard() != null)) {

            client.getIdCards().getPrimaryIdCard();
        }
    }

    /**
     * Maps the GetClientAlertsResponse into a {@link Person}
     *
     * @param getClientAlertsResponse the response from the service
     * @param person                  the person which will be filled in
     * @param ctx                     the execution context
     */
    public static void mapGetClientAlertsResponseToPerson(GetClientAlertsResponse getClientAlertsResponse, Person person, MethodExecutionContext ctx) {
        // The set returned by the person is cleared first, so if the response has no alerts the
        // person ends up with an empty alert set.
        Set<ClientAlert> colmanClientAlerts = person.getClientAlerts();
        colmanClientAlerts.clear();

        cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlerts clientAlerts = getClientAlertsResponse.getAlerts();
        if (clientAlerts == null || clientAlerts.getAlert() == null) {
            return;
        }

        for (cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert clientAlert : clientAlerts.getAlert()) {
            // Alerts are built with persist set to false, so they are only added to the person's
            // set and not saved through PartnerManager here.
            colmanClientAlerts.add(createPersonClientAlert(clientAlert, person, false, ctx));
        }
    }

    public static void mapGetClientServicingResponseToPerson(GetClientServicingResponse getClientServicingResponse, Person person) {

    }

    public static void mapGetClientProfileResponseToPerson(GetClientProfileResponse getClientProfileResponse, Person person) {

    }

    /**
     * Builds a new email row in CREATED state for the person; when save is true the instance
     * returned by saveEmail, not the one built here, is returned.
     */
    private static cz.talberia.colman.model.partner.Email createPersonEmail(Email email, Person person, String emailType, boolean save, MethodExecutionContext ctx) {
        cz.talberia.colman.model.partner.Email colmanEmail = new cz.talberia.colman.model.partner.Email();
        colmanEmail.setPartner(person);
        colmanEmail.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanEmail.setEmailType(emailType);
        colmanEmail.setEmail(email.getEmail());
        if (save) {
            colmanEmail = getPartnerManager().saveEmail(colmanEmail, ctx);
        }
        return colmanEmail;
    }

    /**
     * Same pattern as createPersonEmail for phone numbers, with persist choosing whether
     * savePhoneNumber is called.
     */
    private static cz.talberia.colman.model.partner.PhoneNumber createPersonPhoneNumber(PhoneNumber phoneNumber, Person person, String type, boolean persist, MethodExecutionContext ctx) {
        cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber = new cz.talberia.colman.model.partner.PhoneNumber();
        colmanPhoneNumber.setPartner(person);
        colmanPhoneNumber.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanPhoneNumber.setPhoneType(type);
        colmanPhoneNumber.setPhoneNumber(phoneNumber.getPhoneNumber());

        if (persist) {
            colmanPhoneNumber = getPartnerManager().savePhoneNumber(colmanPhoneNumber, ctx);
        }
        return colmanPhoneNumber;
    }

    /**
     * Copies every address field from the service object into a new CREATED entity and optionally
     * saves it via savePostalAddress.
     */
    private static cz.talberia.colman.model.partner.PostalAddress createPersonPostalAddress(PostalAddress postalAddress, Person person, String type, boolean persist, MethodExecutionContext ctx) {
        cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress = new cz.talberia.colman.model.partner.PostalAddress();
        colmanPostalAddress.setPartner(person);
        colmanPostalAddress.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanPostalAddress.setAddressType(type);
        colmanPostalAddress.setStreet(postalAddress.getStreet());
        colmanPostalAddress.setBuildingNumber(postalAddress.getBuildingNumber());
        colmanPostalAddress.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
        colmanPostalAddress.setCity(postalAddress.getCity());
        colmanPostalAddress.setCityPart(postalAddress.getCityPart());
        colmanPostalAddress.setZipCode(postalAddress.getZipCode());
        colmanPostalAddress.setCountry(postalAddress.getCountry());
        colmanPostalAddress.setMasterAddressId(postalAddress.getMasterAddressId());

        if (persist) {
            colmanPostalAddress = getPartnerManager().savePostalAddress(colmanPostalAddress, ctx);
        }
        return colmanPostalAddress;
    }

    /**
     * Unlike the other helpers, this reuses the person's existing IdCard when PartnerManager finds
     * one, overwriting its fields and resetting its state to CREATED; only when none exists is a
     * new card made.
     */
    private static IdCard createIdCard(cz.talberia.colman_scrm0001.services.personservice.v02_05.IdCard idCard, Person person, boolean persist, MethodExecutionContext ctx) {
        IdCard colmanIdCard = getPartnerManager().getIdCardByPerson(person);
        if (colmanIdCard == null) {
            colmanIdCard = new IdCard();
        }
        colmanIdCard.setPerson(person);
        colmanIdCard.setState(DefaultStateMachine.Status.CREATED.toString());
        colmanIdCard.setCardType(idCard.getCardType());
        colmanIdCard.setIssuer(idCard.getIssuer());
        colmanIdCard.setCardNumber(idCard.getCardNumber());
        colmanIdCard.setPrimary(idCard.isPrimary());
        colmanIdCard.setValidUntil(idCard.getValidUntil() != null ? idCard.getValidUntil().toGregorianCalendar().getTime() : null);

        if (persist) {
            colmanIdCard = getPartnerManager().saveIdCard(colmanIdCard, ctx);
        }

        return colmanIdCard;
    }

    private static ClientAlert createPersonClientAlert(cz.talberia.colman_scrm0001.services.personservice.v02_05.ClientAlert clientAlert, Person person, boolean persist, MethodExecutionContext ctx) {
        ClientAlert colmanClientAlert = new ClientAlert();
        colmanClientAlert.setPartner(person);
        colmanClientAlert.setActive(clientAlert.isActive());
        colmanClientAlert.setCategory(clientAlert.getCategory());
        colmanClientAlert.setDirectiveNumber(clientAlert.getDirectiveNumber());
        colmanClientAlert.setDuration(clientAlert.getDuration());
        colmanClientAlert.setDurationUnit(clientAlert.getDurationUnit());
        colmanClientAlert.setExpirationDate(clientAlert.getExpirationDate() != null ? clientAlert.getExpirationDate().toGregorianCalendar().getTime() : null);
        if (clientAlert.getMessage() != null) {
            // Messages of 2000 characters or more are cut to their first 2000, e.g. a
            // 2500-character message keeps characters 0 to 1999; a null message leaves the field
            // unset.
            if (clientAlert.getMessage().length() >= 2000) {
                colmanClientAlert.setMessage(clientAlert.getMessage().substring(0, 2000));
            } else {
                colmanClientAlert.setMessage(clientAlert.getMessage());
            }
        }
        colmanClientAlert.setPriority(clientAlert.getPriority());
        colmanClientAlert.setSourceSystemId(clientAlert.getSourceSystemId());
        colmanClientAlert.setSourceSystemRecordId(clientAlert.getSourceSystemRecordId());
        colmanClientAlert.setType(clientAlert.getType());
        colmanClientAlert.setValidFrom(clientAlert.getValidFrom() != null ? clientAlert.getValidFrom().toGregorianCalendar().getTime() : null);
        // The alert must carry a createdBy user, since its username is read without a null check.
        colmanClientAlert.setCreatedBy(clientAlert.getCreatedBy().getUsername());

        if (persist) {
            colmanClientAlert = getPartnerManager().saveClientAlert(colmanClientAlert, ctx);
        }
        return colmanClientAlert;
    }

    /**
     * Looks up the PartnerManager EJB on every call; nothing is cached in this class.
     */
    private static PartnerManager getPartnerManager() {
        return EJBHelper.getInstance().getEjb(PartnerManager.class);
    }
}
