/*
 * Turns persistent partner roles into the partner elements of a printout, reporting data problems
 * to the shared TemplateConverter as errors or warnings instead of throwing. A call to
 * convert(role, roleType) hands out the next order number for that role type. The first time a
 * partner pair is seen, it remembers that position and fills in the full person, self-employed,
 * organisation or marital-assets data. Later calls for the same pair return only a reference to
 * that first position. The order counters and remembered positions belong to the instance, so
 * referencing through convertToReferred works only after convert(role, roleType) has run on the
 * same instance.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.partner.LegalOrganizationRegistry;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Address;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.CommonMaritalAssets;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.LegalOrgRegistryRecord;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.ObjectFactory;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Organisation;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Partner;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.PartnerReferred;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.SelfEmployed;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.proxy.HibernateProxy;

/**
 * Declares the source and destination types this converter maps between.
 */
@ModelConverter(sourceClass = PartnerRole.class, destinationClass = Partner.class)
public class ColmanPartnerRoleToPartnerConverter extends AbstractConverter implements InterfaceConverter<PartnerRole, Partner> {

    /**
     * Every output element, whether partner, person, address or registry record, is created
     * through this factory.
     */
    private ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Ciselnik typu registru pro registerName
     */
    private static final String CBCOL_REGISTER_NAMES = "CBCOL_RegistryType";
    /**
     * Register-name code meaning the real name is in registerNameOther as free text, not in the
     * code list.
     */
    private static final String CBCOL_REGISTER_NAMES_OTHER = "OTH";

    // Manager pro praci s partnery.
    private final PartnerManager partnerManager = EJBHelper.getInstance().getEjb(PartnerManager.class);
    /**
     * The code list manager resolves register-name codes to descriptions; the language manager
     * supplies localized field labels for the registry warnings.
     */
    private final CodeListManager codelistManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    private final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    /**
     * Receives every error and warning raised while converting; nothing here throws for missing
     * data.
     */
    private final TemplateConverter templateConverter;

    /**
     * Porovnavač partnerů
     */
    private PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
    /**
     * Last order number handed out per role type; it grows across all calls on this instance and
     * is never reset here.
     */
    private Map<String, Integer> itemCounts = new HashMap<String, Integer>();
    /**
     * Partner roles already fully converted, mapped to the role type and order under which they
     * first appeared.
     */
    private Map<PartnerRole, PartnerReferredPosition> items = new HashMap<PartnerRole, PartnerReferredPosition>();

    /**
     * Kontruktor
     * @param templateConverter
     */
    public ColmanPartnerRoleToPartnerConverter(TemplateConverter templateConverter) {
        this.templateConverter = templateConverter;
    }

    /**
     * Vraci cislo pozice daneho roleType
     * @param roleType
     * @return Integer pozice roleType
     */
    private Integer getNextOrder(String roleType) {

        // An absent role type counts as 0, so the first call for "OWNER" returns 1, the next
        // returns 2, and so on.
        Integer count = itemCounts.get(roleType);
        if (count == null) {
            count = 0;
        }
        count++;
        itemCounts.put(roleType, count);
        return count;
    }

    /**
     * Ulozeni pozice partnera
     * @param partnerRole
     * @param roleType
     * @param order
     */
    private void storePosition(PartnerRole partnerRole, String roleType, Integer order) {
        // Storing under an existing key replaces its earlier position.
        items.put(partnerRole, new PartnerReferredPosition(roleType, order));
    }

    /**
     * Vraci ulozenou pozici partnera
     * @param partnerRole
     * @return pozice partnera nebo null
     */
    private PartnerReferredPosition getPosition(PartnerRole partnerRole) {

        // Lookup scans every stored role instead of using the map key, and matches when both the
        // main partner and the SJM partner compare equal by cluid. A freshly fetched role object
        // for the same pair is therefore still found.
        for (PartnerRole key : items.keySet()) {
            if ((partnerComparator.compare(partnerRole.getPartner(), key.getPartner()) == 0)
                    && (partnerComparator.compare(partnerRole.getSjmPartner(), key.getSjmPartner()) == 0)) {
                return items.get(key);
            }
        }
        return null;
    }

    /**
     * Example with roleType "OWNER" and roles A, B, A: A gets order 1 with full data, B gets order
     * 2, and the second A gets order 3 plus a reference to OWNER/1 instead of its data.
     */
    public Partner convert(PartnerRole colmanPartnerRole, String roleType) {
        //refetch partnerRole from db
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);

        Partner partner = objectFactory.createPartner();
        // The order is taken before the lookup, so a repeated partner still uses up a number in
        // its role type.
        Integer order = getNextOrder(roleType);
        PartnerReferredPosition position = getPosition(colmanPartnerRole);
        // In the reference branch the partner carries only its own order and the reference, with
        // no person or organisation data.
        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());
            partner.setOrder(order);
            partner.setReferred(partnerReferred);
        } else {
            // The position is stored before converting, so it stays referencable even if the
            // conversion below records errors.
            storePosition(colmanPartnerRole, roleType, order);
            partner.setOrder(order);
            convert(colmanPartnerRole, partner);
        }
        return partner;
    }

    /**
     * Vraci partnera jako odkazovaneho
     * @param colmanPartnerRole
     * @return odkaz na partnera
     */
    public PartnerReferred convertToReferred(PartnerRole colmanPartnerRole) {
        //refetch partnerRole from db
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);
        // Finds a partner only if an earlier convert(role, roleType) stored it; the refetch gives
        // the same cluids to compare.
        PartnerReferredPosition position = getPosition(colmanPartnerRole);

        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());
            return partnerReferred;
        }

        // An unknown partner yields an error and a null result.
        templateConverter.addError("cscollateral/partnerNotFoundForPartnerReferred");
        
        return null;
    }

    /**
     * Tries the whole pair first. If the pair was never converted as a unit, each partner is
     * looked up alone as a role with no SJM partner. This gives one or two entries, and an entry
     * is null when that partner was never converted on its own.
     */
    public List<PartnerReferred> convertTo2Referred(PartnerRole colmanPartnerRole) {
        List<PartnerReferred> ret = new ArrayList<PartnerReferred>(2);
        //refetch partnerRole from db
        colmanPartnerRole = partnerManager.fetchPartnerRole(colmanPartnerRole);
        PartnerReferredPosition position = getPosition(colmanPartnerRole);

        if (position != null) {
            PartnerReferred partnerReferred = objectFactory.createPartnerReferred();
            partnerReferred.setRoleType(position.getRoleType());
            partnerReferred.setOrder(position.getOrder());
            ret.add(partnerReferred);
        } else {
            PartnerRole pr1 = new PartnerRole();
            pr1.setPartner(colmanPartnerRole.getPartner());
            ret.add(convertToReferred(pr1));
            // The second lookup happens only when the role has an SJM partner.
            if (colmanPartnerRole.getSjmPartner() != null) {
                PartnerRole pr2 = new PartnerRole();
                pr2.setPartner(colmanPartnerRole.getSjmPartner());
                ret.add(convertToReferred(pr2));
            }
        }
        return ret;
    }

    /**
     * Converts without an order and without storing a position, so later reference lookups will
     * not find this partner.
     */
    @Override
    public Partner convert(PartnerRole colmanPartnerRole) {
        Partner partner = objectFactory.createPartner();
        convert(colmanPartnerRole, partner);
        return partner;
    }

    /**
     * A role with an SJM partner becomes common marital assets of two persons; otherwise the
     * single partner is converted by its concrete type.
     */
    @Override
    public void convert(PartnerRole colmanPartnerRole, Partner partner) {
        if (colmanPartnerRole.getPartner() == null) {
            // A null partner description is reported as an empty string.
            templateConverter.addError("cscollateral/partnerMustBeIdentified", colmanPartnerRole.getPartnerDescription() == null ? "" : colmanPartnerRole.getPartnerDescription());
            return;
        }

        if (colmanPartnerRole.getSjmPartner() != null) {
            cz.talberia.colman.model.partner.Partner localPartner = colmanPartnerRole.getPartner();
            cz.talberia.colman.model.partner.Partner localSjmPartner = colmanPartnerRole.getSjmPartner();
           
            // Proxies are unwrapped because an instanceof check on a Hibernate proxy tests the
            // proxy class, not the real entity subclass such as Person.
            if (localPartner instanceof HibernateProxy) {
                localPartner = (cz.talberia.colman.model.partner.Partner) ((HibernateProxy) localPartner).getHibernateLazyInitializer().getImplementation();
            }
            if (localSjmPartner instanceof HibernateProxy) {
                localSjmPartner = (cz.talberia.colman.model.partner.Partner) ((HibernateProxy) localSjmPartner).getHibernateLazyInitializer().getImplementation();
            }
         
            // Only the first failing check is reported, and the partner is then left without
            // marital assets.
            if (!(localPartner instanceof Person)) {
                templateConverter.addError("cscollateral/partnerInSjmMustBePerson");
                return;
            }
            if (!(localSjmPartner instanceof Person)) {
                templateConverter.addError("cscollateral/sjmPartnerInSjmMustBePerson");
                return;
            }
            // In the marital case only commonMaritalAssets is filled; person, organisation and
            // self-employed stay unset.
            partner.setCommonMaritalAssets(convertMaritalAssets(colmanPartnerRole, localPartner, localSjmPartner));
            return;
        }

        convert(colmanPartnerRole.getPartner(), partner);
    }

    protected void convert(cz.talberia.colman.model.partner.Partner colmanPartner, Partner partner) {
        // The partner is reloaded before its type is tested. A result that is neither Person nor
        // Organization leaves the output partner empty without an error.
        colmanPartner = partnerManager.findPartner(colmanPartner);
        
        if (colmanPartner instanceof Person) {
            partner.setPerson(convertPerson((Person) colmanPartner));
        } else if (colmanPartner instanceof Organization) {
            /**
             * Pokud je PartyType PE v cscolman, tak to je samo podnikatel v CBCOL
             */
            if (colmanPartner.getPartyType() != null && colmanPartner.getPartyType().equals("PE") && ((Organization) colmanPartner).getPerson() != null) {
                // Self-employed is chosen only when the party type is exactly "PE" and the
                // organisation has a linked person. A "PE" organisation without a person falls
                // through to an ordinary organisation.
                partner.setSelfEmployed(convertSelfEmployed((Organization)colmanPartner));
            } else {
                partner.setOrganisation(convertOrganisation((Organization) colmanPartner));
            }
        }
    }

    /**
     * Konverter SelfEmployed z Organisation
     * @param colmanPartner
     * @return a  SelfEmployed
     */
    private SelfEmployed convertSelfEmployed(Organization colmanPartner) {
        // Combines the linked person's personal data with the organisation's business data and
        // addresses.
        SelfEmployed selfEmployed = objectFactory.createSelfEmployed();
        
        selfEmployed.setPerson(convertPerson(colmanPartner.getPerson()));
        // The legal form is passed through the "CBCOL_CompanyLegalForm" code mapping rather than
        // copied.
        selfEmployed.setLegalForm(TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", colmanPartner.getLegalForm()));
        selfEmployed.setName(colmanPartner.getName());
        selfEmployed.setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(colmanPartner.getRegistrationDate()));
        selfEmployed.setRegistrationNumber(colmanPartner.getRegistrationNumber());
        
        // "perm" selects the permanent address and "cont" the contact address; each is null when
        // the partner has no address of that type.
        selfEmployed.setPermanentAddress(convertAddress("perm", colmanPartner));
        selfEmployed.setPostalAddress(convertAddress("cont", colmanPartner));

        // A missing registry is only a warning, so the element is still produced without a
        // registry record.
        if (colmanPartner.getRegistry() != null) {
            LegalOrgRegistryRecord legalOrgRegistryRecord = objectFactory.createLegalOrgRegistryRecord();
            convertLegalOrgRegistryRecord(colmanPartner, colmanPartner.getRegistry(), legalOrgRegistryRecord);
            selfEmployed.setLegalOrgRegistryRecord(legalOrgRegistryRecord);
        } else {
            templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", colmanPartner.getCluid());
        }
        return selfEmployed;
    }
    
    /**
     * Konverter spolecneho jmeni
     * @param colmanPartnerRole
     * @param partner
     * @param sjmPartner
     * @return CommonMaritalAssets
     */
    private CommonMaritalAssets convertMaritalAssets(PartnerRole colmanPartnerRole, cz.talberia.colman.model.partner.Partner partner, cz.talberia.colman.model.partner.Partner sjmPartner) {
        // The casts rely on the caller having checked that both partners are Person instances.
        CommonMaritalAssets commonMaritalAssets = objectFactory.createCommonMaritalAssets();
        commonMaritalAssets.setPerson1(convertPerson((Person) partner));
        commonMaritalAssets.setPerson2(convertPerson((Person) sjmPartner));
        return commonMaritalAssets;
    }

    /**
     * Konverter Person na Person podle Colman bomu
     * @param colmanPerson
     * @return Person podle Colman bomu
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Person convertPerson(Person colmanPerson) {
        // Missing mandatory personal data records an error, but conversion continues, so the
        // output may still contain null fields.
        if (colmanPerson.getBirthDate() == null
                || colmanPerson.getForename() == null
                || colmanPerson.getSurname() == null
                || colmanPerson.getGender() == null
                || colmanPerson.getPersonalId() == null) {
            templateConverter.addError("cscollateral/partnerMissingData", colmanPerson.getCluid());
        }
        cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner.Person person = objectFactory.createPerson();
        
        person.setPersonalId(colmanPerson.getPersonalId());
        person.setAdditionalDegree(colmanPerson.getAdditionalDegree());
        person.setBirthDate(ConverterUtil.toXMLGregorianCalendar(colmanPerson.getBirthDate()));
        person.setDegree(colmanPerson.getDegree());
        person.setForename(colmanPerson.getForename());
        // Gender is translated through the "CBCOL_Gender" code mapping.
        person.setGender(TemplateConverter.getCdmMappedValue("CBCOL_Gender", colmanPerson.getGender()));
        person.setSurname(colmanPerson.getSurname());
        person.setPermanentAddress(convertAddress("perm", colmanPerson));
        person.setPostalAddress(convertAddress("cont", colmanPerson));
        
        return person;
    }

    /**
     * Konverter Organization na Organisation podle Colman bomu
     * @param colmanOrganization
     * @return Organisation podle Colman bomu
     */
    private Organisation convertOrganisation(Organization colmanOrganization) {
        
        // As with persons, a missing registration number or name adds an error, but the
        // organisation is still built.
        if (colmanOrganization.getRegistrationNumber() == null || colmanOrganization.getName() == null) {
            templateConverter.addError("cscollateral/partnerMissingData", colmanOrganization.getCluid());
        }
        Organisation organisation = objectFactory.createOrganisation();
        
        organisation.setLegalForm(TemplateConverter.getCdmMappedValue("CBCOL_CompanyLegalForm", colmanOrganization.getLegalForm()));
        organisation.setName(colmanOrganization.getName());
        organisation.setRegistrationDate(ConverterUtil.toXMLGregorianCalendar(colmanOrganization.getRegistrationDate()));
        organisation.setRegistrationNumber(colmanOrganization.getRegistrationNumber());
        organisation.setPermanentAddress(convertAddress("perm", colmanOrganization));
        organisation.setPostalAddress(convertAddress("cont", colmanOrganization));

        if (colmanOrganization.getRegistry() != null) {
            LegalOrgRegistryRecord legalOrgRegistryRecord = objectFactory.createLegalOrgRegistryRecord();
            convertLegalOrgRegistryRecord(colmanOrganization, colmanOrganization.getRegistry(), legalOrgRegistryRecord);
            organisation.setLegalOrgRegistryRecord(legalOrgRegistryRecord);
        } else {
            templateConverter.addWarning("cscollateral/legalOrgRegistryRecordMissingWarning", colmanOrganization.getCluid());
        }

        return organisation;
    }

    /**
     * Konverter LegalOrgRegistryRecord pro daneho partnera
     * @param colmanOrganization
     * @param registry
     * @param legalOrgRegistryRecord
     */
    public void convertLegalOrgRegistryRecord(Organization colmanOrganization, LegalOrganizationRegistry registry, LegalOrgRegistryRecord legalOrgRegistryRecord) {

        // Each empty registry field adds a warning that names the field in the system default
        // language, together with the partner's cluid. The raw values are copied below regardless.
        if (StringUtils.isEmpty(registry.getCity())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning", universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/city", universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        if (StringUtils.isEmpty(registry.getCourthouseType())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning", universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/courthouseType", universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
       
        if (StringUtils.isEmpty(registry.getSection())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning", universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/section", universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        if (StringUtils.isEmpty(registry.getSubSection())) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning", universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/subSection", universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        
        // The register name counts as missing when it is empty, or when it is "OTH" and the
        // free-text name is empty.
        if (StringUtils.isEmpty(registry.getRegisterName()) || (registry.getRegisterName().equals(CBCOL_REGISTER_NAMES_OTHER) && StringUtils.isEmpty(registry.getRegisterNameOther()))) {
            templateConverter.addWarning("cscollateral/legalOrgRegistryFieldMissingWarning", universalLanguageManager.getValue("cscollateral/LegalOrganizationRegistryGen/registerName", universalLanguageManager.getSystemDefaultLanguage()), colmanOrganization.getCluid());
        }
        
        legalOrgRegistryRecord.setCity(registry.getCity());
        // The courthouse type is mapped through "CBCOL_CourthouseType", while the city, section
        // and subsection are copied unchanged.
        legalOrgRegistryRecord.setCourthouseType(TemplateConverter.getCdmMappedValue("CBCOL_CourthouseType", registry.getCourthouseType()));
       
        // A null court name becomes an empty string.
        legalOrgRegistryRecord.setCourtName(registry.getCourtName() == null ? "" : registry.getCourtName());
        legalOrgRegistryRecord.setSection(registry.getSection());
        legalOrgRegistryRecord.setSubSection(registry.getSubSection());

        if (registry.getRegisterName() != null) {
            // "OTH" takes the free-text name. Any other code is resolved to its description in the
            // "cscollateral/CBCOL_RegistryType" code base, and an unknown code leaves the name
            // unset.
            if (registry.getRegisterName().equals(CBCOL_REGISTER_NAMES_OTHER)) {
                legalOrgRegistryRecord.setRegisterName(registry.getRegisterNameOther());
            } else {
                CodeElement registerNameElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + CBCOL_REGISTER_NAMES, registry.getRegisterName());
                if (registerNameElement != null) {
                    legalOrgRegistryRecord.setRegisterName(registerNameElement.getDescription());
                }
            }
        }
        // Every path that leaves the register name null ends with an empty string here.
        if (legalOrgRegistryRecord.getRegisterName() == null) {
            legalOrgRegistryRecord.setRegisterName("");
        }
    }

    /**
     * Konverter adresy daneho typu pro daneho partnera
     * @param type
     * @param colmanPartner
     * @return Address dane osoby nebo pravnicke osoby
     */
    public Address convertAddress(String type, cz.talberia.colman.model.partner.Partner colmanPartner) {
        // Returns the first address whose type equals the requested type, so later addresses of
        // that type are ignored. Null is returned when there is no match or no address at all.
        List<PostalAddress> colmanAddresses = partnerManager.getPostalAddresses(colmanPartner);
        if (CollectionUtils.isNotEmpty(colmanAddresses)) {
            for (PostalAddress postalAddress : colmanAddresses) {
                if (type.equals(postalAddress.getAddressType())) {
                   
                    Address address = objectFactory.createAddress();
                    address.setBuildingNumber(postalAddress.getBuildingNumber());
                    address.setCity(postalAddress.getCity());
                    // A missing country and an unmapped country raise different errors. In both
                    // cases the address is still returned, just without a country.
                    if (postalAddress.getCountry() == null) {
                        templateConverter.addError("cscollateral/countryNotFound", colmanPartner.getCluid());
                    } else {
                        String cdmCountry = TemplateConverter.getCdmMappedValue("CBCOL_Country", postalAddress.getCountry());
                        if (cdmCountry == null) {
                            templateConverter.addError("cscollateral/countryNotFoundInCodeTable", colmanPartner.getCluid());
                        } else {
                            address.setCountry(cdmCountry);
                        }
                    }
                    address.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
                    address.setStreet(postalAddress.getStreet());
                    address.setZipCode(postalAddress.getZipCode());
                    // All other fields are copied unchanged from the stored address.
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Pozice odkazovaneho partnera
     */
    private class PartnerReferredPosition {

        /**
         * Role type and order under which a partner was first converted; both are fixed at
         * construction.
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
