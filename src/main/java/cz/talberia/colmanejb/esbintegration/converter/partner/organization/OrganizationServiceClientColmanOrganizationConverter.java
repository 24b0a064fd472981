/*
 * Copies an organization record from the service Client message onto an existing Organization
 * entity, replacing its contacts, industry category, legal profile and registry data. Only the
 * two-argument convert works, because the one-argument form throws, so callers must supply the
 * target entity. That form first sets scalar fields and code-mapped values, then rebuilds
 * contacts, then profiles, then the registry. Stored contacts, industry categories and profiles
 * are deleted through PartnerManager before the new ones are attached. The registry step parses
 * the registration-authority text into a courthouse type and a city, trying a separator split
 * first and a code-list prefix match second. EJB managers are looked up lazily and cached in
 * instance fields.
 */
package cz.talberia.colmanejb.esbintegration.converter.partner.organization;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.partner.Contact;
import cz.talberia.colman.model.partner.IndustryCategory;
import cz.talberia.colman.model.partner.LegalOrganizationProfile;
import cz.talberia.colman.model.partner.LegalOrganizationRegistry;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Client;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.Email;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.PhoneNumber;
import cz.talberia.colman_scrm0002.services.organizationservice.v03_01.PostalAddress;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeBase;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Konvertor přiřazuje `Organization` data ze služby do modelu `Organization`.
 */
@ModelConverter(sourceClass = Client.class, destinationClass = Organization.class)
public class OrganizationServiceClientColmanOrganizationConverter extends AbstractConverter implements InterfaceConverter<Client, Organization> {

    /**
     * These are the type values stored on the primary email and phone contacts. Their case
     * differs, and each is written exactly as given.
     */
    private static final String PRIMARY_EMAIL_TYPE_NAME = "primary";
    private static final String PRIMARY_PHONE_TYPE_NAME = "PRIMARY";

    /**
     * Address type values that tell the permanent postal address apart from the contact postal
     * address.
     */
    private static final String PERMANENT_ADDRESS_TYPE_NAME = "perm";
    private static final String CONTACT_ADDRESS_TYPE_NAME = "cont";

    /**
     * Cached manager references, filled on first use by the getters at the end of the class.
     */
    private PartnerManager partnerManager;
    private CodeTableMapManager codeTableMapManager;

    public OrganizationServiceClientColmanOrganizationConverter() {

    }

    /**
     * Always throws; use convert(Client, Organization) with an existing target instead.
     */
    @Override
    public Organization convert(Client parmSourceCscollaParty) {
        throw new UnsupportedOperationException("convert(Client client) is not supported");
    }

    @Override
    public void convert(Client client, Organization organization) {

        // The state is reset to CREATED on every conversion, also for an entity that already
        // exists.
        organization.setState("CREATED");
        organization.setRegistrationNumber(client.getRegistrationNumber());
        organization.setNameTruncate(client.getName());
        organization.setLegalForm(client.getLegalForm());
        // The registration date is turned into a java.util.Date through toGregorianCalendar(); a
        // missing date gives null.
        organization.setRegistrationDate(client.getRegistrationDate() != null ? client.getRegistrationDate().toGregorianCalendar().getTime() : null);

        organization.setTaxationId(client.getTaxationId());
        // Tax residency and the free-profession type are translated through the inherited
        // getMappedCodeValue for the CDM system, keyed by the target object and the field name. A
        // missing free profession gives null.
        organization.setTaxResidency(getMappedCodeValue(CodeTableMapSystem.CDM, organization, "taxResidency", client.getTaxResidency()));

        organization.setFreeProfession(client.getFreeProfession() != null ? getMappedCodeValue(CodeTableMapSystem.CDM, organization, "freeProfession", client.getFreeProfession().getFreeProfessionType()) : null);

        // The party type is looked up in the code table map from the legal form, using the
        // CDM_PARTY_TYPE and CBCOL_CompanyLegalForm names. No legal form means no party type.
        organization.setPartyType(
        		(client.getLegalForm() != null) ? 
        				getCodeTableMapManager().getMappedValue(
        						"CDM_PARTY_TYPE", 
        						"CBCOL_CompanyLegalForm", 
        						client.getLegalForm()) : null);
        // The identifier is set to the same value as the registration number.
        organization.setIdentifier(client.getRegistrationNumber());

        // Each of these steps rebuilds one group of related data from the client message.
        convertContacts(client, organization);
        convertProfiles(client, organization);

        convertRegistry(client, organization);

    }

    private void convertContacts(Client client, Organization organization) {

        // The set is built from scratch, so no contact missing from the message carries over.
        Set<Contact> contacts = new HashSet<>();
        convertPostalAddresses(client, organization, contacts);
         
        // The email and the phone are taken only when the contacts block and the specific entry
        // both exist, and each one becomes a primary-typed contact.
        if (client.getContacts() != null && client.getContacts().getPrimaryEmail() != null) {
            Email primaryEmail = client.getContacts().getPrimaryEmail();
            cz.talberia.colman.model.partner.Email email = createOrganizationEmail(primaryEmail, organization, PRIMARY_EMAIL_TYPE_NAME, true);
            if (email != null) {
                contacts.add(email);
            }
        }

        if (client.getContacts() != null && client.getContacts().getPrimaryPhone() != null) {
            PhoneNumber primaryPhoneNumber = client.getContacts().getPrimaryPhone();
            cz.talberia.colman.model.partner.PhoneNumber phoneNumber = createOrganizationPhoneNumber(primaryPhoneNumber, organization, PRIMARY_PHONE_TYPE_NAME, true);
            if (phoneNumber != null) {
                contacts.add(phoneNumber);
            }
        }
        // Stored contacts are deleted, using the execution context held in the thread local,
        // before the new set is assigned.
        this.getPartnerManager().deleteContacts(organization, MethodExecutionContextTreadLocal.get());
        organization.setContacts(contacts);
    }

    private void convertPostalAddresses(Client client, Organization organization, Set<Contact> contacts) {

        PostalAddress postalAddress;

        // The permanent and the contact address are each optional. Each is marked with its own
        // type and added to the shared set.
        if (client.getContacts() != null && client.getContacts().getPostallAddresses() != null) {

            if (client.getContacts().getPostallAddresses().getPermanent() != null) {
                postalAddress = client.getContacts().getPostallAddresses().getPermanent();
                cz.talberia.colman.model.partner.PostalAddress address = createOrganizationPostalAddress(postalAddress, organization, PERMANENT_ADDRESS_TYPE_NAME, true);
                if (address != null) {
                    contacts.add(address);
                }
            }

            if (client.getContacts().getPostallAddresses().getContact() != null) {
                postalAddress = client.getContacts().getPostallAddresses().getContact();
                cz.talberia.colman.model.partner.PostalAddress address = createOrganizationPostalAddress(postalAddress, organization, CONTACT_ADDRESS_TYPE_NAME, true);
                if (address != null) {
                    contacts.add(address);
                }
            }

        }

    }

    private void convertProfiles(Client client, Organization organization) {

        // Stored industry categories are deleted first. The entity then gets either a one-element
        // set holding a new category, or null when the profile or its category text is empty.
        this.getPartnerManager().deleteIndustryCategories(organization, MethodExecutionContextTreadLocal.get());
        if ((client.getProfile() != null) && (!StringUtils.isEmpty(client.getProfile().getIndustryCategory()))) {
            organization.setIndustryCategory(Sets.newHashSet(this.createIndustryCategory(organization, client.getProfile().getIndustryCategory(), true)));
        } else {
            organization.setIndustryCategory(null);
        }

        // Stored profiles are deleted, and an entity that already has an id also has its profile
        // collection cleared, so the profile created below starts a fresh set. An entity without
        // an id keeps its current collection.
        this.getPartnerManager().deleteProfiles(organization, MethodExecutionContextTreadLocal.get());
        if (organization.getId() != null) {
            organization.setProfiles(null);
        }

        // A profile is created only when the message has a profile block.
        // createLegalOrganizationProfile still skips it when both the CNB client type and the
        // sector are empty.
        if (client.getProfile() != null) {
            this.createLegalOrganizationProfile(organization, client.getProfile().getCnbClientType(), client.getProfile().getSector(), true);
        }
    }

    /**
     * Converts the service email through ModelConversationHandler, then ties it to the
     * organization and sets its type. It also sets the descriptor id, which is "cscollateral/"
     * plus the runtime class's simple name.
     */
    private cz.talberia.colman.model.partner.Email createOrganizationEmail(Email src, Organization dst, String emailType, boolean persist) {
        cz.talberia.colman.model.partner.Email colmanEmail = ModelConversationHandler.getInstance().convert(src, cz.talberia.colman.model.partner.Email.class);
        colmanEmail.setPartner(dst);
        colmanEmail.setEmailType(emailType);
        colmanEmail.setBusinessEntityDescriptorId("cscollateral/"+colmanEmail.getClass().getSimpleName());
        return colmanEmail;
    }

    /**
     * Follows the same pattern as the email: conversion through the handler, the partner link, the
     * phone type and the descriptor id.
     */
    private cz.talberia.colman.model.partner.PhoneNumber createOrganizationPhoneNumber(PhoneNumber srcPhone, Organization organization, String type, boolean persist) {
        cz.talberia.colman.model.partner.PhoneNumber colmanPhoneNumber = ModelConversationHandler.getInstance()
                .convert(srcPhone, cz.talberia.colman.model.partner.PhoneNumber.class);
        colmanPhoneNumber.setPartner(organization);
        colmanPhoneNumber.setPhoneType(type);
        colmanPhoneNumber.setBusinessEntityDescriptorId("cscollateral/"+colmanPhoneNumber.getClass().getSimpleName());
        return colmanPhoneNumber;
    }

    /**
     * Follows the same pattern for a postal address, with the address type passed in by
     * convertPostalAddresses.
     */
    private cz.talberia.colman.model.partner.PostalAddress createOrganizationPostalAddress(PostalAddress source, Organization dst, String type, boolean persist) {
        cz.talberia.colman.model.partner.PostalAddress colmanPostalAddress = ModelConversationHandler.getInstance().convert(source,
                cz.talberia.colman.model.partner.PostalAddress.class);
        colmanPostalAddress.setPartner(dst);
        colmanPostalAddress.setAddressType(type);
        colmanPostalAddress.setBusinessEntityDescriptorId("cscollateral/"+colmanPostalAddress.getClass().getSimpleName());
        return colmanPostalAddress;
    }

    private IndustryCategory createIndustryCategory(Organization organization, String industryCategory, boolean persist) {

        IndustryCategory industryCategoryEntity = new IndustryCategory();
        industryCategoryEntity.setOrganizations(organization);
        industryCategoryEntity.setState(DefaultStateMachine.Status.CREATED.toString());

        // The category text is mapped through the CDM code mapping, keyed on the new category
        // entity and its field name.
        industryCategoryEntity.setIndustryCategory(getMappedCodeValue(CodeTableMapSystem.CDM, industryCategoryEntity, "industryCategory", industryCategory));
        industryCategoryEntity.setBusinessEntityDescriptorId("cscollateral/"+industryCategoryEntity.getClass().getSimpleName());
        return industryCategoryEntity;

    }

    private LegalOrganizationProfile createLegalOrganizationProfile(Organization organization, String cnbClientType, String sector, boolean persist) {

        // Returns null and leaves the profiles untouched when both inputs are empty. One non-empty
        // value is enough to create a profile.
        if (StringUtils.isEmpty(cnbClientType) && StringUtils.isEmpty(sector)) {
            return null;
        }

        LegalOrganizationProfile legalOrganizationProfile = new LegalOrganizationProfile();
        legalOrganizationProfile.setOrganization(organization);
        legalOrganizationProfile.setState(DefaultStateMachine.Status.CREATED.toString());
        legalOrganizationProfile.setCnbClientType(cnbClientType);
        legalOrganizationProfile.setSector(sector);
        legalOrganizationProfile.setBusinessEntityDescriptorId("cscollateral/"+legalOrganizationProfile.getClass().getSimpleName());
        this.getPartnerManager().deleteProfiles(organization, MethodExecutionContextTreadLocal.get());
        // A null collection is replaced with an empty set before the profile is added.
        if (organization.getProfiles() == null) {
            Set<LegalOrganizationProfile> profiles = Sets.newHashSet();
            organization.setProfiles(profiles);
        }
        organization.getProfiles().add(legalOrganizationProfile);
        return legalOrganizationProfile;
    }

    private void convertRegistry(Client src, Organization dst) {

        dst.setRegistry(createRegistry(src, dst));

    }

    private LegalOrganizationRegistry createRegistry(Client src, Organization dst) {

        // An existing registry is updated in place. Otherwise a new one gets its base fields from
        // EntityUtil and a link back to the organization.
        LegalOrganizationRegistry registry = dst.getRegistry();

        if (registry == null) {
            registry = new LegalOrganizationRegistry();
            EntityUtil.setBaseFields(registry);
            registry.setOrganization(dst);
        }

        registry.setRegisterName(src.getTypeOfRegister());
        registry.setSection(src.getSection());
        registry.setSubSection(src.getSubSection());

        // The courthouse type and the city are cleared first, so an empty or unmatched authority
        // keeps no values from an earlier conversion.
        registry.setCourthouseType(null);
        registry.setCity(null);
        if (StringUtils.isEmpty(src.getRegistrationAuthority())) {
            return registry;
        }

        // For example, "soud v Brně" splits into the type "soud" and the city "Brně". The type is
        // then looked up by display name in the CBCOL_CourthouseType code base, with cscollateral
        // as the third key, and only its reference name is stored. The city is stored even when
        // that lookup finds nothing.
        Pair<String, String> courtHouse = this.getCourtHouse(src.getRegistrationAuthority());
        if (courtHouse != null) {
            String courtHouseType = courtHouse.getFirst();
            String courtHouseCity = courtHouse.getSecond();

            CodeElement courtHouseTypeCodeElement = CodeBaseUtils.getCodeElementByCodeBaseCodeAndCodeElementDisplayName("CBCOL_CourthouseType", courtHouseType, "cscollateral");
            if (courtHouseTypeCodeElement != null) {                
					registry.setCourthouseType(courtHouseTypeCodeElement.getReferenceName());
            }
            registry.setCity(courtHouseCity);

        }

        return registry;
    }

    /**
     * Tries the separator split first, then a prefix match against the code list. If neither
     * matches, the whole text becomes the type with a null city, so a non-empty authority never
     * gives null here.
     */
    private Pair<String, String> getCourtHouse(String registrationAuthority) {

        if (StringUtils.isEmpty(registrationAuthority)) {
            return null;
        }

        Pair<String, String> result = this.getCourtHouseSimple(registrationAuthority);

        if (result != null) {
            return result;
        }

        result = this.getCourtHouseFromCodeBase(registrationAuthority);
        if (result != null) {
            return result;
        }
        return new Pair<>(registrationAuthority, null);
    }

    private Pair<String, String> getCourtHouseFromCodeBase(String registrationAuthority) {

        if (StringUtils.isEmpty(registrationAuthority)) {
            return null;
        }

        // Returns null when the CBCOL_CourthouseType code base is not found.
        CodeBase codeBase = EJBHelper.getInstance().getEjb(CodeListManager.class).getCodeBaseByCode("CBCOL_CourthouseType", "cscollateral");
        if (codeBase == null) {
            return null;
        }

        final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        // The first element whose Czech ("cz") display text is a prefix of the authority wins, and
        // the trimmed rest becomes the city. For the prefix "Městský soud" and the text "Městský
        // soud Praha", the result is ("Městský soud", "Praha").
        for (final CodeElement ce : codeBase.getCodeElements()) {
            final String ceUniv = universalLanguageManager.getValue(ce.getDisplayNameUniv(), "cz");
            if (!StringUtils.isEmpty(ceUniv) && registrationAuthority.startsWith(ceUniv)) {
                return new Pair<>(ceUniv, registrationAuthority.substring(ceUniv.length(), registrationAuthority.length()).trim());
            }
        }

        return null;
    }

    private Pair<String, String> getCourtHouseSimple(String registrationAuthority) {

        if (StringUtils.isEmpty(registrationAuthority)) {
            return null;
        }

        // The separators include spaces, so a letter v inside a word does not split the text. The
        // split keeps at most two parts and breaks at the first occurrence. If both separators
        // occur, the later check for " ve " replaces the " v " result.
        String[] SEPARATORS = new String[]{" v ", " ve "};
        String[] result = null;
        for (String SEPARATOR : SEPARATORS) {
            if (registrationAuthority.contains(SEPARATOR)) {
                result = registrationAuthority.split(SEPARATOR, 2);
            }
        }
        if (result != null) {
            return new Pair<>(result[0], result[1]);
        }
        return null;
    }

    /**
     * Looks up the EJB on the first call and reuses the cached reference afterwards.
     */
    private PartnerManager getPartnerManager() {
        if (this.partnerManager == null) {
            this.partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
        }
        return this.partnerManager;
    }
    /**
     * Looks up the code table map manager on the first call and caches it the same way.
     */
    private CodeTableMapManager getCodeTableMapManager() {
        if (this.codeTableMapManager == null) {
            this.codeTableMapManager = EJBHelper.getInstance().getEjb(CodeTableMapManager.class);
        }
        return this.codeTableMapManager;
    }
}
