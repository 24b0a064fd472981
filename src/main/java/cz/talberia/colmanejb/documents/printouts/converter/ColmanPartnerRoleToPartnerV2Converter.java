/*
 * Converts COLMAN partner roles into the v02_02 partner model used by printout templates, building
 * every output object through the ObjectFactory. A role becomes one of three things: a Person, a
 * SelfEmployed (an organization with party type "PE" and a linked person), or an Organisation. A
 * role that also has an sjm partner becomes CommonMaritalAssets holding two persons. The instance
 * keeps state between calls: a running order per role type, and the roles already converted in
 * full. Because of this, a partner that appears again is emitted only as a PartnerReferred
 * pointing to its first full entry, so one instance should serve a whole document. For any
 * partner, convert(role, roleType) must run before convertToReferred or convertTo2Referred.
 * Missing or inconsistent data is reported to the TemplateConverter as errors or warnings, and in
 * most cases conversion carries on. The isCHYP flag adds citizenship, city part and the sjm flag,
 * and can drop personal ids.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.LegalOrganizationRegistry;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Address;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.CommonMaritalAssets;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.LegalOrgRegistryRecord;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Organisation;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.PartnerReferred;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.SelfEmployed;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.relevantalerttypesettings.RelevantAlertTypeSettingsManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.proxy.HibernateProxy;

/**
 * Converter kolateralového partnera z aplikace COLMAN na formát pro šablony
 *
 */
@ModelConverter(sourceClass = PartnerRole.class, destinationClass = Partner.class)
public class ColmanPartnerRoleToPartnerV2Converter extends AbstractConverter implements InterfaceConverter<PartnerRole, Partner> {

    /**
     * Factory for every output object this converter creates.
     */
    private ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Code base suffix; it is prefixed with "cscollateral/" when the predefined register name is
     * looked up in the code list.
     */
    private static final String CBCOL_REGISTER_NAMES = "CBCOL_RegistryType";
    /**
     * Register name code meaning that the free text from getRegisterNameOther is used instead of a
     * code list description.
     */
    private static final String CBCOL_REGISTER_NAMES_OTHER = "OTH";

    /**
     * Manager pro práci s partnerem
     */
    private final PartnerManager partnerManager
            = EJBHelper.getInstance().getEjb(PartnerManager.class);

    /**
     * Manager pro CL
     */
    private final CodeListManager codelistManager =
            EJBHelper.getInstance().getEjb(CodeListManager.class);

    /**
     * Manager pro jazyky
     */
    private final UniversalLanguageManager universalLanguageManager =
            EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

    /**
     * Receives every error and warning raised here; callers see problems through it, not through
     * exceptions.
     */
    private final TemplateConverter templateConverter;

    /**
     * Used by getPosition to match roles by their partner and sjm partner rather than by role
     * object identity.
     */
    private PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
    /**
     * Running counter per role type; the first request for a type yields 1. Nothing shown resets
     * it, so numbering continues for the lifetime of the instance.
     */
    private Map<String, Integer> itemCounts = new HashMap<String, Integer>();
    /**
     * Roles already converted in full, each with the role type and order they were emitted under;
     * searched by partner pair in getPosition.
     */
    private Map<PartnerRole, PartnerReferredPosition> items = new HashMap<PartnerRole, PartnerReferredPosition>();

    // indikuje, jestli se jedná o CHYP nebo CBCOL
    private boolean isCHYP = false;

    /**
     * Konstruktor třídy
     *
     * @param templateConverter {@link TemplateConverter}
     */
    public ColmanPartnerRoleToPartnerV2Converter(TemplateConverter templateConverter) {
        this.templateConverter = templateConverter;
    }

    /**
     * Nastaví, jestli se jedná o CHYP
     */
    public void setCHYP(boolean isCHYP) {
        // Must be set before converting, because convertPerson, convertAddress and
        // convertMaritalAssets read the flag on every call.
        this.isCHYP = isCHYP;
    }

    /**
     * Vrátí další pořadové číslo pro daný typ
     */
    private Integer getNextOrder(String roleType) {
        // Example: with counts {"CB"=2}, a call for "CB" stores and returns 3; a type never seen
        // before starts at 1.
        Integer count = itemCounts.get(roleType);
        if (count == null) {
            count = 0;
        }
        count++;
        itemCounts.put(roleType, count);
        return count;
    }

    /**
     * Uloží pozici
     */
    private void storePosition(PartnerRole partnerRole, String roleType, Integer order) {
        // The stored order is the one assigned in convert, which may come from the loan role's ord
        // and not from the counter.
        items.put(partnerRole, new PartnerReferredPosition(roleType, order));
    }

    /**
     * Vrátí pozici
     */
    private PartnerReferredPosition getPosition(PartnerRole partnerRole) {
        // Linear scan of the stored roles; a match needs both the partner and the sjm partner to
        // compare equal. HashMap iteration order is unspecified, so if several stored roles match,
        // which one is returned is not fixed.
        for (PartnerRole key : items.keySet()) {
            if (partnerComparator.compare(partnerRole.getPartner(), key.getPartner()) == 0
                    && partnerComparator.compare(partnerRole.getSjmPartner(), key.getSjmPartner()) == 0) {
                return items.get(key);
            }
        }
        // Null means the partner pair has not yet been converted in full.
        return null;
    }

    /**
     * Vrátí konvertorvaného partnera
     *
     * @param colmanPartnerRole {@link PartnerRole}
     * @return {@link Partner}
     */
    public Partner convert(PartnerRole colmanPartnerRole, String roleType) {
        // Reloads the role through the manager before its type and partners are read.
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);
        Partner partner = objectFactory.createPartner();
        Integer order = null;

        // pokud je dané CB, je vztažen k úvěru a má vyplněné pole 'ord', pak se sloupci order nastavuje hodnota pole 'ord'
        if ("CB".equals(roleType) && ((PartnerLoanRole)colmanPartnerRole).getOrd() != null) {
            order = ((PartnerLoanRole)colmanPartnerRole).getOrd();
        } else {
            // The counter advances even when the entry turns out to be a reference, so each output
            // entry of a role type gets its own number.
            order = getNextOrder(roleType);
        }

        // Example: partner A first converted as "CB" with ord 1 is stored as ("CB",1) and filled
        // in full. A later call for A with another role type takes the next counter value as its
        // order and gets referred=("CB",1) with no person data.
        PartnerReferredPosition position = getPosition(colmanPartnerRole);
        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());

            // The entry keeps its own order within its role type while pointing at the first full
            // entry.
            partner.setOrder(order);
            partner.setReferred(partnerReferred);
        } else {
            // The position is stored before the data is filled, so it is registered even when the
            // conversion below only records an error.
            storePosition(colmanPartnerRole, roleType, order);
            partner.setOrder(order);
            convert(colmanPartnerRole, partner);
        }
        return partner;
    }

    /**
     * Vrátí referranosu na partnera
     *
     * @param colmanPartnerRole partner role
     * @return {@link PartnerReferred}
     */
    public PartnerReferred convertToReferred(PartnerRole colmanPartnerRole) {
        // Never assigns a position; it succeeds only for partner pairs already converted in full
        // through convert(role, roleType).
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);
        PartnerReferredPosition position = getPosition(colmanPartnerRole);
        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());
            return partnerReferred;
        }

        // Callers receive null in place of the reference, with the error recorded.
        templateConverter.addError("cscollateral/partnerNotFoundForPartnerReferred");
        return null;
    }

    /**
     * Returns a single reference when the whole pair was already converted in full. Otherwise it
     * splits the role into one or two single-partner roles and looks up each one, so a couple
     * emitted as separate persons can still be referenced. The list has one or two elements, and
     * each may be null with an error recorded.
     */
    public List<PartnerReferred> convertTo2Referred(PartnerRole colmanPartnerRole) {
        List<PartnerReferred> ret = new ArrayList<PartnerReferred>(2);
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);
        PartnerReferredPosition position = getPosition(colmanPartnerRole);
        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());
            ret.add(partnerReferred);
        } else {
            // The new role carries only the partner and no sjm partner, so it is compared against
            // stored roles with that single partner.
            PartnerRole pr1 = new PartnerRole();
            pr1.setPartner(colmanPartnerRole.getPartner());
            ret.add(convertToReferred(pr1));

            if (colmanPartnerRole.getSjmPartner() != null) {
                PartnerRole pr2 = new PartnerRole();
                pr2.setPartner(colmanPartnerRole.getSjmPartner());
                ret.add(convertToReferred(pr2));
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Partner convert(PartnerRole colmanPartnerRole) {
        // Plain conversion: it assigns no order and stores no position, so later references cannot
        // find this partner.
        Partner partner = objectFactory.createPartner();
        convert(colmanPartnerRole, partner);
        return partner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convert(PartnerRole colmanPartnerRole, Partner partner) {
        // A role without an identified partner gets an error carrying its description (or an empty
        // string), and the output partner is left empty.
        if (colmanPartnerRole.getPartner() == null) {
            templateConverter.addError("cscollateral/partnerMustBeIdentified",
                    colmanPartnerRole.getPartnerDescription() == null ? "" : colmanPartnerRole.getPartnerDescription());
            return;
        }

        // With an sjm partner the output carries CommonMaritalAssets instead of a person or
        // organisation.
        if (colmanPartnerRole.getSjmPartner() != null) {
            cz.talberia.colman.model.partner.Partner localPartner = colmanPartnerRole.getPartner();
            cz.talberia.colman.model.partner.Partner localSjmPartner = colmanPartnerRole.getSjmPartner();

            // A lazy proxy's class comes from the declared type, so the Person checks below need
            // the real implementation.
            if (localPartner instanceof HibernateProxy) {
                localPartner =
                        (cz.talberia.colman.model.partner.Partner) ((HibernateProxy) localPartner).getHibernateLazyInitializer().getImplementation();
            }

            if (localSjmPartner instanceof HibernateProxy) {
                localSjmPartner =
                        (cz.talberia.colman.model.partner.Partner) ((HibernateProxy) localSjmPartner).getHibernateLazyInitializer().getImplementation();
            }
            // Both partners must be persons; if either is not, an error is added and no marital
            // assets are set.
            if (!(localPartner instanceof Person)) {
                templateConverter.addError("cscollateral/partnerInSjmMustBePerson");
                return;
            }
            if (!(localSjmPartner instanceof Person)) {
                templateConverter.addError("cscollateral/sjmPartnerInSjmMustBePerson");
                return;
            }
            partner.setCommonMaritalAssets(convertMaritalAssets(colmanPartnerRole, localPartner, localSjmPartner));
        } else {
            convert(colmanPartnerRole.getPartner(), partner);
        }
    }

    /**
     * Nastaví dodatečná data dle typu partnera
     *
     * @param colmanPartner Colman model
     * @param partner CDM model
     */
    protected void convert(cz.talberia.colman.model.partner.Partner colmanPartner, Partner partner) {
        // Reloads the partner through the manager, and the returned object's type decides the
        // branch. A partner that is neither Person nor Organization leaves the output empty, with
        // no error.
        colmanPartner = partnerManager.findPartner(colmanPartner);
        if (colmanPartner instanceof Person) {
            partner.setPerson(convertPerson((Person)colmanPartner));
        } else if (colmanPartner instanceof Organization) {
            // Self-employed only when the party type is exactly "PE" and a linked person exists; a
            // "PE" organization without a person is converted as a plain organisation.
            if ((colmanPartner.getPartyType() != null && colmanPartner.getPartyType().equals("PE")
                    && ((Organization) colmanPartner).getPerson() != null)) {
                // Samostatně výdělečný podnikatel
                partner.setSelfEmployed(convertSelfEmployed((Organization) colmanPartner));
            } else {
                // Klasická firma
                partner.setOrganisation(convertOrganisation((Organization)colmanPartner));
            }
        }
    }

    /**
     * Nests the linked owner's person data beside the organization data. Unlike
     * convertOrganisation, no contract-register flag is set.
     */
    private SelfEmployed convertSelfEmployed(Organization colmanPartner) {
        SelfEmployed selfEmployed = objectFactory.createSelfEmployed();
        selfEmployed.setPerson(convertPerson(colmanPartner.getPerson()));
        selfEmployed.setLegalForm(TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", colmanPartner.getLegalForm()));
        selfEmployed.setName(colmanPartner.getName());
        selfEmployed.setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(colmanPartner.getRegistrationDate()));
        selfEmployed.setRegistrationNumber(colmanPartner.getRegistrationNumber());

        PostalAddress permAddress = getMatchingAddress("perm", colmanPartner);
        selfEmployed.setPermanentAddress(convertAddress(permAddress, colmanPartner.getCluid()));
        PostalAddress contAddress = getMatchingAddress("cont", colmanPartner);
        // The postal address is set only when a permanent address exists and the contact address
        // differs from it. With no permanent address, the contact address is never emitted.
        if (permAddress != null && !permAddress.equals(contAddress)) {
            selfEmployed.setPostalAddress(convertAddress(contAddress, colmanPartner.getCluid()));
        }

        if (colmanPartner.getRegistry() != null) {
            LegalOrgRegistryRecord legalOrgRegistryRecord = objectFactory.createLegalOrgRegistryRecord();
            convertLegalOrgRegistryRecord(colmanPartner, colmanPartner.getRegistry(), legalOrgRegistryRecord);
            // The record is attached only if the mapped courthouse type is non-empty. Warnings
            // raised while filling it stay recorded even when the record is dropped.
            if (!StringUtils.isEmpty(legalOrgRegistryRecord.getCourthouseType())) {
                selfEmployed.setLegalOrgRegistryRecord(legalOrgRegistryRecord);
            }
        } else {
            // A missing registry is only a warning, and the output simply has no registry record.
            templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", colmanPartner.getCluid());
        }
        return selfEmployed;
    }

    /**
     * Doplní data zadaného typu partnera v sjm
     *
     * @param colmanPartnerRole partner role v kolateralu
     * @param partner {@link Person}
     * @param sjmPartner {@link Person}
     */
    private CommonMaritalAssets convertMaritalAssets(PartnerRole colmanPartnerRole,
            cz.talberia.colman.model.partner.Partner partner, cz.talberia.colman.model.partner.Partner sjmPartner) {
        // Person1 comes from the role's partner and person2 from the sjm partner, both already
        // checked to be Person.
        CommonMaritalAssets commonMaritalAssets = objectFactory.createCommonMaritalAssets();
        commonMaritalAssets.setPerson1(convertPerson((Person)partner));
        commonMaritalAssets.setPerson2(convertPerson((Person)sjmPartner));
        // The sjm flag is filled only for CHYP and only when the first partner's client category
        // is retail; the sjm partner's category is not checked.
        if (isCHYP && cz.talberia.colman.model.partner.Partner.ClientCategories.RETAIL.getText().equals(partner.getClientCategory())) {
            RealEstatePledger pledger = null;
            // The pledger comes from a collateral provider's original role when that unproxies to
            // a RealEstatePledger, or from the role itself when it is a RealEstatePledger with a
            // non-empty getPartnerRole collection.
            if (colmanPartnerRole instanceof CollateralProvider) {
                CollateralProvider provider = (CollateralProvider) colmanPartnerRole;
                if (provider.getOriginalPartnerRole() != null
                    && EntityUtil.unproxy(provider.getOriginalPartnerRole()) instanceof RealEstatePledger)
                {
                    pledger = (RealEstatePledger) EntityUtil.unproxy(provider.getOriginalPartnerRole());
                }

            } else if (colmanPartnerRole instanceof RealEstatePledger
                    && !CollectionUtils.isEmpty(colmanPartnerRole.getPartnerRole()))
            {
                pledger = (RealEstatePledger) colmanPartnerRole;
            }

            if (pledger != null) {
                // A cadastre share, when present, decides the flag; Boolean.TRUE.equals turns null
                // into false. Example: share present with sjm null gives false even if the
                // pledger's own sjm is true.
                commonMaritalAssets.setSjm(Boolean.TRUE.equals(pledger.getCadastreREShare() != null ?
                    pledger.getCadastreREShare().getSjm() : pledger.getSjm()));
            }
        }
        return commonMaritalAssets;
    }

    /**
     * Doplní data fyzické osoby dle COLMANBOM
     *
     * @param colmanPerson fyzická osoba v aplikaci COLMAN
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Person convertPerson(Person colmanPerson) {
        // Any of these five fields missing records one error, but the person is still built with
        // the null values.
        if (colmanPerson.getBirthDate() == null
                || colmanPerson.getForename() == null
                || colmanPerson.getSurname() == null
                || colmanPerson.getGender() == null
                || colmanPerson.getPersonalId() == null
                ) {
            templateConverter.addError("cscollateral/partnerMissingData", colmanPerson.getCluid());
        }

        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Person person =
                objectFactory.createPerson();
        person.setPersonalId(colmanPerson.getPersonalId());

        // For CHYP the personal id is removed when isPersonalIdValid rejects it and a birth date
        // is known; citizenship is filled only in this mode.
        if (isCHYP) {
            if (!isPersonalIdValid(colmanPerson) && colmanPerson.getBirthDate() != null) {
                person.setPersonalId(null);
            }
            person.setCitizenship(colmanPerson.getCitizenship());
        }

        person.setAdditionalDegree(colmanPerson.getAdditionalDegree());
        person.setBirthDate(ConverterUtil.toXMLGregorianCalendar(colmanPerson.getBirthDate()));
        person.setDegree(colmanPerson.getDegree());
        person.setForename(colmanPerson.getForename());
        // Gender is translated through the CBCOL_Gender mapping, not copied.
        person.setGender(TemplateConverter.getCdmMappedValue("CBCOL_Gender", colmanPerson.getGender()));
        person.setSurname(colmanPerson.getSurname());

        PostalAddress permAddress = getMatchingAddress("perm", colmanPerson);
        person.setPermanentAddress(convertAddress(permAddress, colmanPerson.getCluid()));

        PostalAddress contAddress = getMatchingAddress("cont", colmanPerson);

        // Objects.equals handles nulls. Both missing means no postal address; permanent missing
        // with a contact present emits the contact as the postal address.
        if (!Objects.equals(permAddress, contAddress)) {
            person.setPostalAddress(convertAddress(contAddress, colmanPerson.getCluid()));
        }
        return person;
    }

    /**
     * Example: citizenship "SK" with an id ending "9999" is invalid, while "CZ" with the same
     * suffix is valid. A null citizenship counts as non-CZ.
     */
    private boolean isPersonalIdValid(Person person) {
        if (person.getPersonalId() == null) {
            return false;
        }
        if (!"CZ".equals(person.getCitizenship()) && person.getPersonalId().endsWith("9999")) {
            return false;
        }
        return true;
    }

    /**
     * Doplní data Organizace dle COLMANBOM
     *
     * @param colmanOrganization firma v aplikaci COLMAN
     */
    private Organisation convertOrganisation(Organization colmanOrganization) {
        // Missing registration number or name records an error, but the organisation is still
        // built.
        if (colmanOrganization.getRegistrationNumber() == null
                || colmanOrganization.getName() == null) {
            templateConverter.addError("cscollateral/partnerMissingData", colmanOrganization.getCluid());
        }
        Organisation organisation = objectFactory.createOrganisation();
        organisation.setLegalForm(TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", colmanOrganization.getLegalForm()));
        organisation.setName(colmanOrganization.getName());
        organisation.setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(colmanOrganization.getRegistrationDate()));
        organisation.setRegistrationNumber(colmanOrganization.getRegistrationNumber());

        PostalAddress permAddress = getMatchingAddress("perm", colmanOrganization);
        organisation.setPermanentAddress(convertAddress(permAddress, colmanOrganization.getCluid()));
        PostalAddress contAddress = getMatchingAddress("cont", colmanOrganization);
        if (!Objects.equals(permAddress, contAddress)) {
            organisation.setPostalAddress(convertAddress(contAddress, colmanOrganization.getCluid()));
        }

        // The manager is looked up on each call rather than held in a field like the other
        // managers.
        RelevantAlertTypeSettingsManager manager =
                EJBHelper.getInstance().getEjb(RelevantAlertTypeSettingsManager.class);
        // The contract-register flag is decided by the manager per cluid.
        organisation.setSubjectToContractRegister(manager.isContractRegisterRegistrationNecessary(colmanOrganization.getCluid()));

        if (colmanOrganization.getRegistry() != null) {
            LegalOrgRegistryRecord legalOrgRegistryRecord = objectFactory.createLegalOrgRegistryRecord();
            convertLegalOrgRegistryRecord(colmanOrganization, colmanOrganization.getRegistry(), legalOrgRegistryRecord);
            if (!StringUtils.isEmpty(legalOrgRegistryRecord.getCourthouseType())) {
                organisation.setLegalOrgRegistryRecord(legalOrgRegistryRecord);
            }
        } else {
            templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", colmanOrganization.getCluid());
        }
        return organisation;
    }

    /**
     * Nastaví údaje o registraci obchodní korporace v obchodním rejstříku
     *
     * @param colmanOrganization {@link Organization}
     * @param registry {@link LegalOrganizationRegistry}
     * @param legalOrgRegistryRecord {@link LegalOrgRegistryRecord}
     */
    public void convertLegalOrgRegistryRecord(Organization colmanOrganization,
                                              LegalOrganizationRegistry registry, LegalOrgRegistryRecord legalOrgRegistryRecord) {
        // Each missing field adds its own warning, carrying the field label in the system default
        // language and the cluid. The record is filled regardless.
        if (StringUtils.isEmpty(registry.getCity())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning",
                    universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/city",
                            universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        if (StringUtils.isEmpty(registry.getCourthouseType())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning",
                    universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/courthouseType",
                            universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        if (StringUtils.isEmpty(registry.getSection())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning",
                    universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/section",
                            universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        if (StringUtils.isEmpty(registry.getSubSection())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning",
                    universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/subSection",
                            universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        // Because && binds tighter than ||, this warns when the name is empty, or when it is "OTH"
        // with no free text.
        if (StringUtils.isEmpty(registry.getRegisterName()) ||
                registry.getRegisterName().equals(CBCOL_REGISTER_NAMES_OTHER) &&
                        StringUtils.isEmpty(registry.getRegisterNameOther())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning",
                    universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/registerName",
                            universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }

        legalOrgRegistryRecord.setCity(registry.getCity());
        legalOrgRegistryRecord.setCourthouseType(TemplateConverter.getCdmMappedValue("CBCOL_CourthouseType", registry.getCourthouseType()));
        // A null court name becomes an empty string; city, section and subsection are copied as
        // they are, nulls included.
        legalOrgRegistryRecord.setCourtName(registry.getCourtName() == null ? "" : registry.getCourtName());
        legalOrgRegistryRecord.setSection(registry.getSection());
        legalOrgRegistryRecord.setSubSection(registry.getSubSection());

        // registrační jméno
        if (registry.getRegisterName() != null)
        {
            // "OTH" takes the free text. Any other code takes the description from code base
            // "cscollateral/CBCOL_RegistryType", and an unknown code leaves the name unset.
            if (registry.getRegisterName().equals(CBCOL_REGISTER_NAMES_OTHER)) {
                // pokud není zadán preddefinovaný název, použije se jiný název
                legalOrgRegistryRecord.setRegisterName(registry.getRegisterNameOther());
            } else {
                // použije se preddefinovaný název
                CodeElement registerNameElement =
                        codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_REGISTER_NAMES, registry.getRegisterName());
                if (registerNameElement != null) {
                    legalOrgRegistryRecord.setRegisterName(registerNameElement.getDescription());
                }
            }
        }

        // The register name is never null in the output. It is empty when no code was given, the
        // code is unknown, or the "OTH" text is null.
        if (legalOrgRegistryRecord.getRegisterName() == null) {
            legalOrgRegistryRecord.setRegisterName("");
        }
    }

    /**
     * Vrátí danou adresu.
     *
     * @param type typ adresy
     * @param colmanPartner {@link cz.talberia.colman.model.partner.Partner}
     * @return {@link PostalAddress}
     */
    public PostalAddress getMatchingAddress(String type, cz.talberia.colman.model.partner.Partner colmanPartner) {
        // Loads the partner's addresses through the manager on each call; the first address of the
        // requested type wins. Returns null for an empty list or when no address matches; callers
        // ask for "perm" and "cont".
        List<cz.talberia.colman.model.partner.PostalAddress> colmanAddresses = partnerManager.getPostalAddresses(colmanPartner);
        if (CollectionUtils.isNotEmpty(colmanAddresses))  {
            for (cz.talberia.colman.model.partner.PostalAddress postalAddress : colmanAddresses) {
                if (type.equals(postalAddress.getAddressType())) {
                    return postalAddress;
                }
            }
        }
        return null;
    }

    /**
     * Konvertuje adresu z formátu colmanBOM na formát CDM
     *
     * @param postalAddress adresa k provedení konverze
     * @return {@link Address}
     *
     */
    public Address convertAddress(PostalAddress postalAddress, String cluid) {
        // A null address gives a null result with no error, so a missing address is simply left
        // out.
        if (postalAddress == null) {return null;}
        Address address = objectFactory.createAddress();

        address.setBuildingNumber(postalAddress.getBuildingNumber());
        address.setCity(postalAddress.getCity());
        // City part is emitted only in CHYP mode.
        if (isCHYP) {
            address.setCityPart(postalAddress.getCityPart());
        }
        // A missing country and a country absent from the CBCOL_Country mapping raise different
        // errors. In both cases the country stays unset while the rest of the address is filled.
        if (postalAddress.getCountry() == null) {
            templateConverter.addError("cscollateral/countryNotFound", cluid);
        } else {
            String cdmCountry = TemplateConverter.getCdmMappedValue("CBCOL_Country", postalAddress.getCountry());
            if (cdmCountry == null) {
                templateConverter.addError("cscollateral/countryNotFoundInCodeTable", cluid);
            } else {
                address.setCountry(cdmCountry);
            }
        }

        address.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
        address.setStreet(postalAddress.getStreet());
        address.setZipCode(postalAddress.getZipCode());

        return address;
    }

    /**
     * Třída pro uložení typ partnera a pořadového čísla
     */
    private class PartnerReferredPosition {
        /**
         * An immutable pair of role type and order, copied into each PartnerReferred that points
         * to this entry.
         */
        private final String roleType;
        private final Integer order;

        public PartnerReferredPosition(String roleType, Integer order) {
            this.roleType = roleType;
            this.order = order;
        }

        public String getRoleType() {
            return roleType;
        }

        public Integer getOrder() {
            return order;
        }
    }
}
