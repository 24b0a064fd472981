/*
 * Local EJB business interface for partners and the records around them. It covers lookups by id,
 * cluid, personal id, registration number, bank code, document or role, and saving and deleting
 * contacts, id cards, profiles and notifications. It also covers loading and merging client data,
 * register searches chosen by the nested enums, duplicity checks on association changes, building
 * and comparing ELNNV participants and pledge owners, and syndication and loan-role helpers. Each
 * save method takes the entity with an execution context and returns the same type.
 */
package cz.talberia.colmanapi.partner;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantOrg;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CRMPosition;
import cz.talberia.colman.model.partner.CSEmployee;
import cz.talberia.colman.model.partner.ClientAlert;
import cz.talberia.colman.model.partner.ClientServicing;
import cz.talberia.colman.model.partner.CompanyRepresentative;
import cz.talberia.colman.model.partner.Email;
import cz.talberia.colman.model.partner.EmusCase;
import cz.talberia.colman.model.partner.FscsClientRating;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.IdCard;
import cz.talberia.colman.model.partner.IndustryCategory;
import cz.talberia.colman.model.partner.LegalOrganizationProfile;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.PhoneNumber;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.PreProcessedAllocateCollateralsResponse;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman.model.partner.SyndicationPartner;
import cz.talberia.colman.model.workout.CostAndRevenue;
import cz.talberia.colman.model.workout.DCCostAndRevenue;
import cz.talberia.colman.model.workout.DCRealizationRevenue;
import cz.talberia.colman.model.workout.RealizationRevenue;
import cz.talberia.colmanapi.exception.CSWebServiceException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.association.AssociationModificationInfo;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Business interface of {@code PartnerManagerBean}.
 */
@Local
public interface PartnerManager {

    Organization findOrganization(String id);

    /**
     * Takes a primitive long, unlike findOrganization's String id, so a caller holding a null Long
     * gets a NullPointerException from auto-unboxing before the call is made.
     */
    Partner findPartnerById(long id);

    Partner savePartner(Partner partner, MethodExecutionContext executionContext);

    Partner findPartner(Partner parmPartner);

    IdCard getIdCardByPerson(Person person);

    IndustryCategory getIndustryCategoryByName(String industryCategoryName);

    Email saveEmail(Email email, MethodExecutionContext executionContext);

    PhoneNumber savePhoneNumber(PhoneNumber phoneNumber, MethodExecutionContext executionContext);

    PostalAddress savePostalAddress(PostalAddress postalAddress, MethodExecutionContext executionContext);

    List<PostalAddress> getPostalAddresses(Partner partner);

    List<PostalAddress> getPermanentPostalAddresses(Partner partner);

    IdCard saveIdCard(IdCard idCard, MethodExecutionContext executionContext);

    IndustryCategory saveIndustryCategory(IndustryCategory industryCategory, MethodExecutionContext executionContext);

    LegalOrganizationProfile saveLegalOrganizatinProfile(LegalOrganizationProfile legalOrganizationProfile, MethodExecutionContext executionContext);

    ClientAlert saveClientAlert(ClientAlert clientAlert, MethodExecutionContext executionContext);

    EmusCase saveEmusCase(EmusCase emusCase, MethodExecutionContext executionContext);

    ClientServicing saveClientServicing(ClientServicing clientServicing, MethodExecutionContext executionContext);

    CRMPosition saveCRMPosition(CRMPosition cRMPosition, MethodExecutionContext executionContext);

    CSEmployee saveCSEmployee(CSEmployee cSEmployee, MethodExecutionContext executionContext);

    /**
     * Delete methods differ in what they need. This one, deleteIdCard, deleteClientServicing,
     * deleteProfiles, deleteIndustryCategories and deleteNotifications take an execution context,
     * while deleteIdCards, deleteClientAlerts, deleteEmusCases and deletePartnerRelationship take
     * none.
     */
    void deleteContacts(Partner partner, MethodExecutionContext executionContext);

    void deleteIdCard(IdCard idCard, MethodExecutionContext executionContext);

    void deleteIdCards(Person person);

    void deleteClientAlerts(Partner partner);

    void deleteEmusCases(Partner partner);

    void deleteClientServicing(ClientServicing clientServicing, MethodExecutionContext executionContext);

    void deletePartnerRelationship(Partner partner);

    CSEmployee findPrimaryCSEmployee(Partner partner);

    /**
     * Its ClientServicing result is the type getCRMPositions takes, and each CRMPosition in that
     * set is the type getCSEmployees takes, so these three calls can be chained from a partner to
     * its employees.
     */
    ClientServicing getClientServicing(Partner partner);

    Set<CRMPosition> getCRMPositions(ClientServicing clientServicing);

    Set<CSEmployee> getCSEmployees(CRMPosition cRMPosition);

    void deleteProfiles(Organization organization, MethodExecutionContext executionContext);

    <T extends Partner> T loadClient(String cluid, MethodExecutionContext ctx);

    <T extends Partner> T loadClientWithoutException(String cluid, MethodExecutionContext ctx);

    <T extends Partner> T loadClientForCMS(String cluid, MethodExecutionContext ctx);

    /**
     * fetchPartner is a boxed Boolean, so null is a value callers can pass; the two-argument
     * overloads of this method and of loadClientData leave it out.
     */
    Partner loadOutdatedClientData(Partner partner, MethodExecutionContext executionContext);

    Partner loadOutdatedClientData(Partner partner, MethodExecutionContext executionContext, Boolean fetchPartner);

    Partner loadClientData(Partner partner, MethodExecutionContext executionContext);

    Partner loadClientData(Partner partner, MethodExecutionContext executionContext, Boolean fetchPartner);

    List<Partner> getEssoGroupMembersByColmanDb(Partner partner);

    Long getCountOfActiveLoansByPartner(String cluid);

    Partner fireClientCategoryRule(Partner partner, Long webdpUserId);

    void calculatePartnerDescription(Partner partner);

    void deleteIndustryCategories(Organization organization, MethodExecutionContext executionContext);

    void deleteNotifications(Partner partner, MethodExecutionContext executionContext);

    Partner deleteNestedPropertiesAndNotifications(Partner partner, MethodExecutionContext executionContext);

    Partner fetchContacts(Partner partner);

    <T extends PartnerSearch> List<T> searchPersonClients(SearchPersonBy criteria, String value);

    <T extends PartnerSearch> List<T> searchOrganizationClients(SearchOrganizationBy criteria, String value);

    /**
     * Takes the same enum criteria and value string as searchPersonClients, but returns Partner
     * entities, where searchPersonClients returns PartnerSearch elements of the type the caller's
     * target infers.
     */
    List<Partner> searchPersonPartners(SearchPersonBy criteria, String value);

    /**
     * The organization counterpart of searchPersonPartners, returning Partner entities rather than
     * PartnerSearch elements.
     */
    List<Partner> searchOrganizationPartners(SearchOrganizationBy criteria, String value);

    Partner loadSelectedEssoPartner(Partner parmPartner, MethodExecutionContext context);

    /**
     * Only this overload declares the checked CSWebServiceException, so callers must catch or
     * declare it; the SearchClientAttributes overload needs no such handling.
     */
    List<PartnerSearch> searchCombinedClients(String cluid, String birthNumberOrRegistrationNumber) throws CSWebServiceException;

    List<PartnerSearch> searchCombinedClients(SearchClientAttributes searchClientAttributes);

    <E extends AuditedEntity<?>> void delete(Partner partner, MethodExecutionContext executionContext);

    /**
     * Both cluids are plain Strings, so the compiler cannot catch master and slave passed in the
     * wrong order.
     */
    Partner mergeClientData(String cluidMaster, String cluidSlave, MethodExecutionContext executionContext);

    Partner getPartner(String cluid);

    /**
     * Adds the execution context and a withWarning flag to the one-argument lookup by cluid.
     */
    Partner getPartner(String cluid, MethodExecutionContext executionContext, boolean withWarning);

    /**
     * The four checkPartnerDuplicity overloads add an optional leading messageId and an optional
     * BillOfExchangeAsset before the role attributes. The attributes are varargs, so zero or more
     * may be passed, and passing none gives an empty array.
     */
    void checkPartnerDuplicity(List<AssociationModificationInfo> infos, PartnerRole partnerRole, String... roleAttributes);

    /**
     * checkPartnerDuplicity(infos, role, null) does not reach this method: Java tries fixed-arity
     * matches first, and only the asset-less overload fits three arguments, so it takes null as
     * its roleAttributes array. A null asset needs a cast to BillOfExchangeAsset to land here, and
     * the same holds for the messageId pair.
     */
    void checkPartnerDuplicity(List<AssociationModificationInfo> infos, PartnerRole partnerRole, BillOfExchangeAsset asset, String... roleAttributes);

    void checkPartnerDuplicity(String messageId, List<AssociationModificationInfo> infos, PartnerRole partnerRole, String... roleAttributes);

    void checkPartnerDuplicity(String messageId, List<AssociationModificationInfo> infos, PartnerRole partnerRole, BillOfExchangeAsset asset, String... roleAttributes);

    void checkPreProcessedAllocateCollateralsResponsePartnerDuplicity(PreProcessedAllocateCollateralsResponse entity);

    boolean partnerExistWithCluid(String cluid);

    boolean organizationExistWithCluid(String cluid);

    boolean personExistWithCluid(String cluid);

    /**
     * Takes the document's Long id, while getPartnerByDocument takes the Document itself; both
     * return one Partner.
     */
    Partner getPartnerByDocumentId(Long documentID);

    Partner getPartnerByDocument(Document document);

    Partner getPartnerByModelingEntityId(Long modelingEntityID);

    Person findPersonByPersonalId(String personalId);

    Organization findOrganizationByRegistrationNumber(String registrationNumber);

    /**
     * Has the same parameter and return types as getPartnerByPartnerRole; both map a PartnerRole
     * to one Partner.
     */
    Partner findByPartnerRole(PartnerRole partnerRole);

    PartnerRole fetchPartnerRole(PartnerRole partnerRole);

    /**
     * Returns a BusinessEntityHolder whose id type is Long, for the given partner role id.
     */
    BusinessEntityHolder<Long> fetchRelevantRelatedEntity(Long partnerRoleId);

    List<PartnerRole> getPartnerRoles(Long partnerId);

    boolean partnerExistsWithEssoCluid(String essoCluid);

    Partner getPartnerByBankCode(String bankCode);

    <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext);

    Partner getMainDebtor(BasicLoan basicLoan);

    /**
     * Returns nothing, so its effect can only show on the given loans or elsewhere; getMainDebtor
     * is the form that returns the Partner for one loan.
     */
    void fetchmainDebtorOfLoans(List<BasicLoan> loans);

    /**
     * Methods for RealizationRevenue and CostAndRevenue come in pairs with DC-typed twins of the
     * same shape: other loan splits, revenues per partner, fillPartner, and lookups by id with a
     * new entity manager.
     */
    List<RealizationRevenue> getOtherLoanSplits(RealizationRevenue realizationRevenue);

    List<DCRealizationRevenue> getDCOtherLoanSplits(DCRealizationRevenue realizationRevenue);

    List<RealizationRevenue> getRealizationRevenues(Partner partner);

    List<CompanyRepresentative> getCompanyRepresentatives(Organization organization);

    List<DCRealizationRevenue> getDcRealizationRevenues(Partner partner);

    void fillPartner(CostAndRevenue entity);

    void fillPartner(DCCostAndRevenue entity);

    RealizationRevenue getRealizationRevenueWithNewEntityManager(Long id);

    DCRealizationRevenue getDCRealizationRevenueWithNewEntityManager(Long id);

    boolean isCSParticipant(ELNNVParticipant participant);

    /**
     * Builds a set of participants from one pledger. The single-participant creators take either a
     * Partner or a CadastreRealEstateShareOwner, and each of those splits again into person and
     * organization forms.
     */
    Set<ELNNVParticipant> createELNNVParticipants(RealEstatePledger realEstatePledger);

    ELNNVParticipant createELNNVParticipant(Partner partner);

    ELNNVParticipant createELNNVParticipant(CadastreRealEstateShareOwner partner);

    /**
     * Returns a boxed Boolean, so a caller that tests it directly in a condition unboxes it and
     * would get a NullPointerException on a null result. It takes the same partner, ELNNV and
     * participant as createCRAttachment.
     */
    Boolean contactRegisterRegistrationcheck(Partner partner, ELNNV elnnv, ELNNVParticipant participant);

    void createCRAttachment(Partner partner, ELNNV elnnv, ELNNVParticipant participant);

    ELNNVParticipantPers createELNNVParticipantPerson(Person person);

    ELNNVParticipantOrg createELNNVParticipantOrganization(Organization organization);

    ELNNVParticipantPers createELNNVParticipantPerson(CadastreREShareOwnerPerson person);

    ELNNVParticipantOrg createELNNVParticipantOrganization(CadastreREShareOwnerOrganization organization);

    void updateParticipant(ELNNVParticipant participant, Partner partner);

    Set<RealEstatePledger> removeSameIdentifiedPledgers(Set<RealEstatePledger> realEstatePledgers);

    boolean hasSamePledger(ELNNVParticipant participant, RealEstatePledger pledger);

    boolean hasSamePledgerPartner(ELNNVParticipant participant, RealEstatePledger pledger);

    boolean hasSamePledgerSjmPartner(ELNNVParticipant participant, RealEstatePledger pledger);

    /**
     * isSameOwner has eleven overloads. The two-argument forms compare two owners of the listed
     * types, and the four-argument forms take, for each side, an owner followed by its Sjm partner
     * or share owner. Java picks among them by the arguments' declared types at compile time, so a
     * variable declared as a supertype selects that type's overload whatever the runtime object
     * is.
     */
    boolean isSameOwner(Partner partner1, Partner partner2);

    boolean isSameOwner(Partner partner1, Partner partnerSjm1, Partner partner2, Partner partnerSjm2);

    boolean isSameOwner(Partner partner1, Partner partnerSjm1, CadastreRealEstateShareOwner partner2, CadastreRealEstateShareOwner partnerSjm2);

    boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partnerSjm1, Partner partner2, Partner partnerSjm2);

    boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partnerSjm1, CadastreRealEstateShareOwner partner2, CadastreRealEstateShareOwner partnerSjm2);

    boolean isSameOwner(RealEstatePledger realEstatePledger1, RealEstatePledger realEstatePledger2);

    boolean isSameOwner(ELNNVParticipant partner1, CadastreRealEstateShareOwner partner2);

    boolean isSameOwner(ELNNVParticipant partner1, Partner partner2);

    boolean isSameOwner(Partner partner1, CadastreRealEstateShareOwner partner2);

    boolean isSameOwner(ELNNVParticipant partner1, ELNNVParticipant partner2);

    boolean isSameOwner(CadastreRealEstateShareOwner partner1, CadastreRealEstateShareOwner partner2);

    boolean isRxRating(FscsClientRating fscsClientRating);

    boolean isCSPartner(PartnerRole partnerRole);

    SyndicationPartner createSyndicationPartner(boolean isCS, Collateral collateral);

    void actualizeSyndicationPartner(SyndicationPartner syndicationPartner, Collateral collateral);

    SyndicationPartner getCSSyndicationPartner(Collateral collateral);

    boolean hasSyndicationPartner(Partner partner, Collateral collateral);

    FutureOwner createFutureOwner();

    boolean hasActiveProduct(Partner partner);

    boolean hasValidPartnerRoleOnActiveCollateralAsset(Partner partner);

    boolean hasValidPartnerRoleOnActiveInsurance(Partner partner);

    boolean isCollateralProviderOnActiveCollateral(Partner partner);

    /**
     * orderNumber is a boxed Integer, so null is a value a caller can pass.
     */
    PartnerLoanRole createCoDebtor(Partner partner, Integer orderNumber);

    List<Partner> getCollateralProviderPartners(Collateral collateral);

    Partner getPartnerByPartnerRole(PartnerRole partnerRole);

    /** What a person search in the client register looks for. */
    enum SearchPersonBy {
        /**
         * Enums nested in an interface are implicitly public and static, and ordinal() follows
         * declaration order, so inserting or reordering constants changes the ordinals of those
         * after them.
         */
        CLUID,
        BIRTH_NUMBER
    }

    /** What an organization search in the client register looks for. */
    enum SearchOrganizationBy {
        /**
         * SearchOrganizationBy.CLUID is a different constant from SearchPersonBy.CLUID, and the
         * parameter types keep each search method to its own enum.
         */
        CLUID,
        NAME,
        REGISTRATION_NUMBER
    }
}
