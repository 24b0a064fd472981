/*
 * Builds a cadastre registration request from an ELNNV record: proposal id and header fields, the
 * pledged lots, buildings, building units and construction rights found through pledge containers,
 * notes, a direct-debit bank account, parties with their deputies, attachments, deeds, and one
 * group of legal relations per pledge container. A real estate can be reached several ways, for
 * example as a pledged building and again as the building of a pledged unit. To emit it only once,
 * three instance maps keyed by real estate ID record the entity id that was emitted. Legal
 * relations are built after all real estates, and they read those maps so that each share points
 * at the emitted entity id. The maps are cleared only by the one-argument convert. The CS party id
 * object starts empty, is filled in when an organization participant's partner carries the
 * configured CLUID, and is referred to by the bank account and every legal relation.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidenceREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.documents.Attachment;
import cz.talberia.colman.model.documents.Deed;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.ELNNVParticipantOrg;
import cz.talberia.colman.model.documents.ELNNVParticipantPers;
import cz.talberia.colman.model.documents.Submission;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.partner.PostalAddress;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.AbstractParty;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ActingPerson;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.AddressForeign;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.AddressInCR;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Attachments;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BankAccount;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingId;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingNumber;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingNumbers;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingUnit;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingUnitChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.BuildingUnits;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Buildings;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.CadastreProposal;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.CollateralRight;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.CommonLots;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ConstructionRight;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ConstructionRights;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ContactParty;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Debt;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Debts;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.DeedChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Deeds;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ENCadastreLotType;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ENPledgeProposalPartyRole;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LegalNote;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LegalOrganization;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LegalRelationChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LegalRelationDelete;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LegalRelations;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LotChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LotId;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.LotSimplifiedEvidence;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lots;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Notes;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.OtherDeed;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Parties;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyDetail;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyDetailWithShare;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyDetails;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyDetailsWithShare;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyId;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyRole;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PartyRoles;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Person;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PersonalIdChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PersonalIdValue;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.PostalAddressChoice;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.RealEstateDetailWithShare;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.RealEstateDetailsWithShare;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.RealEstateId;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.RealEstates;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.TypedDeed;
import cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.TypedLegalRelation;
import cz.talberia.colman_sknp0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.ProposalId;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.RegisterProposalAsyncRequest;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.documents.ELNNVManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.hibernate.Hibernate;

/**
 * Conversion of ELNNV to RegisterProposalAsyncRequest
 */
@ModelConverter(sourceClass = ELNNV.class,
        destinationClass = RegisterProposalAsyncRequest.class)
public class SubmissionToRegisterProposalAsyncRequestConverter implements InterfaceConverter<ELNNV, RegisterProposalAsyncRequest> {

    /**
     * Manager beans are looked up once in the constructor and reused for every code-list,
     * code-table-map and related-real-estate query during a conversion.
     */
    private final CodeTableMapManager codeTableMapManager;
    private final CollateralAssetItemManager collateralAssetItemManager;
    private final CollateralAssetManager collateralAssetManager;
    private final CodeListManager codeListManager;
    /**
     * Mapping system passed to every getMappedValue call. Enum name() returns the constant's
     * identifier, so this equals the literal "CDM" used directly in the plain-lot territory
     * lookup.
     */
    private static final String CODE_TABLE_MAP_SYSTEM_CODE = CodeTableMapSystem.CDM.name();
    /**
     * Read once when the class is initialised, so a later change of the system property is not
     * seen until the class is loaded again. Participants whose partner CLUID equals this value get
     * the bank's contact, address and data box data taken from the ELNNV instead of from the
     * participant.
     */
    private static final String CS_CLUID = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsString("cscollateral", "ELNNV", "defaultCLUIDforCS");
    /**
     * Building unit real estate ID mapped to the keys of the buildings the unit was attached to. A
     * null entry is stored when the unit has no related building, which still marks the unit as
     * seen.
     */
    private final Map<String, List<String>> processedBuildingUnits = new HashMap<String, List<String>>();
    /**
     * Building real estate ID mapped to the entity ids emitted under that key. The first id in
     * each list is treated as the canonical one when lots, units or shares refer to the building.
     */
    private final Map<String, List<Long>> processedBuildings = new HashMap<String, List<Long>>();
    /**
     * Lot key mapped to the entity id emitted for it. The key is the real estate ID, or the
     * technical key for a lot that has no property certificate but has a cadastre territory. Each
     * lookup site must build the key the same way, or the lot is emitted twice.
     */
    private final Map<String, Long> processedLots = new HashMap<String, Long>();

    /**
     * Codes passed as source values to the "CBCOL_CadastreLegalRelType" mapping. Erasures iterate
     * the constants flagged on a container, and entries add the last two directly.
     */
    private enum LegalRelationTypes {
        PLEDGE("32"),
        NEGATIVE_PLEDGE("231"),
        PROHIBITION_OF_ALIENATION("230");

        private final String text;

        private LegalRelationTypes(final String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Appends to the list for the key and creates the list on first use. Repeated ids are kept,
     * and position 0 stays the canonical id.
     */
    private void addProcessedBuilding(String key, Long id) {
        if (!this.processedBuildings.containsKey(key)) {
            this.processedBuildings.put(key, new ArrayList<Long>());
        }
        this.processedBuildings.get(key).add(id);
    }

    /**
     * Returns null both when the key was never recorded and when its list is empty.
     */
    private Long getFirstProcessedBuilding(String key) {
        if (this.processedBuildings.containsKey(key) && !this.processedBuildings.get(key).isEmpty()) {
            return this.processedBuildings.get(key).get(0);
        }
        return null;
    }

    /**
     * Returns the stored list itself, or a new empty list that is not put into the map, so adding
     * to the result of a missing key changes nothing.
     */
    private List<Long> getProcessedBuildings(String key) {
        if (!this.processedBuildings.containsKey(key)) {
            return new ArrayList<Long>();
        }
        return this.processedBuildings.get(key);
    }

    /**
     * Appends the building key for the unit's key. Null is accepted and is used to mark a unit
     * that has no related building.
     */
    private void addProcessedBuildingUnit(String key, String building) {
        if (!this.processedBuildingUnits.containsKey(key)) {
            this.processedBuildingUnits.put(key, new ArrayList<String>());
        }
        this.processedBuildingUnits.get(key).add(building);
    }

    /**
     * All four beans are resolved through EJBHelper, so the converter can only be built where that
     * lookup works.
     */
    public SubmissionToRegisterProposalAsyncRequestConverter() {
        this.codeTableMapManager = EJBHelper.getInstance().getEjb(CodeTableMapManager.class);
        this.collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
        this.collateralAssetManager = EJBHelper.getInstance().getEjb(CollateralAssetManager.class);
        this.codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    }

    @Override
    public RegisterProposalAsyncRequest convert(ELNNV elnnv) {
        RegisterProposalAsyncRequest request = new RegisterProposalAsyncRequest();
        this.processedBuildingUnits.clear();
        this.processedBuildings.clear();
        this.processedLots.clear();
        convert(elnnv, request);
        return request;
    }

    @Override
    public void convert(ELNNV elnnv, RegisterProposalAsyncRequest request) {
        Submission pendingSubmission = elnnv.getActualSubmission();
        CadastreProposal cadastreProposal = new CadastreProposal();
        // Without an actual submission the proposal id is left unset on both the request and the
        // cadastre proposal.
        if (pendingSubmission != null) {
            // Call ID
            ProposalId proposalId = new ProposalId();
            // The same call id text is used for the request-level ProposalId and for the
            // proposal's own ProposalId entity id.
            proposalId.setProposalId(String.valueOf(pendingSubmission.getCallID()));
            request.setProposalId(proposalId);
            cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ProposalId cProposalId = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.ProposalId();
            cProposalId.setEntityId(String.valueOf(pendingSubmission.getCallID()));
            cadastreProposal.setProposalId(cProposalId);
            // Agreement number
            if (pendingSubmission.getElnnv() != null && StringUtils.isNotEmpty(pendingSubmission.getElnnv().getFileNumber())) {
                cadastreProposal.setAgreementNumber(pendingSubmission.getElnnv().getFileNumber());
            }
        }
        // Agreement number
        if (StringUtils.isNotEmpty(elnnv.getFileNumber())) {
            cadastreProposal.setAgreementNumber(elnnv.getFileNumber());
        }
        if (StringUtils.isNotEmpty(elnnv.getCadastreSite())) {
            cadastreProposal.setCadastreSite(elnnv.getCadastreSite());
        }
        if (StringUtils.isNotEmpty(elnnv.getElnnvFileName())) {
            cadastreProposal.setName(elnnv.getElnnvFileName());
        }

        request.setCadastreProposal(cadastreProposal);

        RealEstates realEstates = new RealEstates();
        // Containers are fetched with their pledger links loaded, by ELNNV id. The legal-relation
        // pass further down iterates the entity's own container collection instead.
        Set<PrnRealEstatePledgeContainer> containers = EJBHelper.getInstance().getEjb(ELNNVManager.class).fetchPrnRealEstatePledgeContainersWithLinks(elnnv.getId());
        for (PrnRealEstatePledgeContainer container : containers) {
            for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
                // Realestates
                if (pledger.getRealEstateAssetItem() instanceof LotREAI) {
                    convertLot(realEstates, pledger);
                } else if (pledger.getRealEstateAssetItem() instanceof BuildingREAI) {
                    convertBuilding(realEstates, pledger);
                } else if (pledger.getRealEstateAssetItem() instanceof BuildingUnitREAI) {
                    convertBuildingUnit(realEstates, pledger);
                } else if (pledger.getRealEstateAssetItem() instanceof ConstructionRightREAI) {
                    convertConstructionRight(realEstates, pledger);
                }
            }
        }

        cadastreProposal.setRealEstates(realEstates);

        // Notes
        convertNotes(elnnv, cadastreProposal);

        // CS party id
        PartyId CSPartyId = new PartyId();
        // System properties are read on every conversion, so changes to the bank connection values
        // apply to the next request.
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);

        BankAccount bankAccount = new BankAccount();
        // The client category picks one of three sets of bank account properties. Any other
        // category, or null, leaves the account with no prefix, number or bank code.
        if ("CORPORATE".equals(elnnv.getClientCategory())) {
            bankAccount.setAccountPrefix(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "CorpBankConnectionAccountNumberPrefix"));
            bankAccount.setAccountNumber(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "CorpBankConnectionAccountNumber"));
            bankAccount.setBankCode(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "CorpBankConnectionBankCode"));
        } else if ("RETAIL".equals(elnnv.getClientCategory())) {
            bankAccount.setAccountPrefix(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "RetailBankConnectionAccountNumberPrefix"));
            bankAccount.setAccountNumber(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "RetailBankConnectionAccountNumber"));
            bankAccount.setBankCode(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "RetailBankConnectionBankCode"));
        } else if ("MSE".equals(elnnv.getClientCategory())) {
            bankAccount.setAccountPrefix(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "MSEBankConnectionAccountNumberPrefix"));
            bankAccount.setAccountNumber(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "MSEBankConnectionAccountNumber"));
            bankAccount.setBankCode(systemPropertyManager.getPropertyValueAsString("cscollateral", "ELNNV", "MSEBankConnectionBankCode"));
        }

        // The payer is the same PartyId object that convertOrganization fills in later, so the
        // entity id appears here even though it is still empty at this point.
        bankAccount.setPayerParticipant(CSPartyId);

        // The account is attached only when delivery is electronic and the flag is TRUE. A null
        // flag is checked first so the unboxing cannot throw.
        if (elnnv.getDeliverElectronically() != null && elnnv.getDeliverElectronically() == true) {
            cadastreProposal.setDirectDebitingBankAccount(bankAccount);
        }

        // Parties
        Parties parties = new Parties();
        // The Czech country code element is compared with address countries to choose domestic or
        // foreign address forms. The contact address conversion reads its reference name directly,
        // so the element must exist.
        CodeElement czCountry = this.codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_Country", "CZ", "cscollateral");
        // First pass: every participant becomes a party, none treated as a deputy, so the deputy
        // pass can find the parties it needs to link.
        for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
            if (participant instanceof ELNNVParticipantOrg) {
                convertOrganization(parties, czCountry, CSPartyId, participant, false);
            } else if (participant instanceof ELNNVParticipantPers) {
                convertPerson(parties, czCountry, participant, false);
            }
        }

        // Second pass: for each participant with a deputy, either point the participant's party at
        // an existing party of the deputy, or add the deputy as a new party that sets the link
        // itself.
        for (ELNNVParticipant participant : elnnv.getElnnvParticipants()) {
            ELNNVParticipant deputy = participant.getElnnvParticipantDeputy();

            if (deputy != null) {
                // Re-reads a saved deputy by id so the type checks below work on the loaded
                // entity. An unsaved deputy is used as it is.
                if (deputy.getId() != null) {
                    deputy = EJBHelper.getInstance().getEjb(ELNNVManager.class).fetchElnnvParticipant(deputy.getId());
                }
                if (deputy instanceof ELNNVParticipantOrg) {
                    // An organization deputy counts as present only when a party with the same
                    // non-empty registration number exists.
                    LegalOrganization legalOrganization = getPartyByParticipant(parties, (ELNNVParticipantOrg) deputy);
                    if (legalOrganization != null) {
                        PartyId partyId = new PartyId();
                        // Looks up the represented participant's party through the generic
                        // overload, which falls back to matching on the participant id used as
                        // entity id.
                        AbstractParty party = getPartyByParticipant(parties, participant);
                        partyId.setEntityId(legalOrganization.getPartyId().getEntityId());
                        party.setOnBehalfOf(partyId);
                    } else {
                        convertOrganization(parties, czCountry, CSPartyId, deputy, true);
                    }
                } else if (deputy instanceof ELNNVParticipantPers) {
                    // A person deputy is matched through the person lookup, whose first test is an
                    // equal non-empty personal id.
                    Person person = getPartyByParticipant(parties, (ELNNVParticipantPers) deputy);
                    if (person != null) {
                        PartyId partyId = new PartyId();
                        AbstractParty party = getPartyByParticipant(parties, participant);
                        partyId.setEntityId(person.getPartyId().getEntityId());
                        party.setOnBehalfOf(partyId);
                    } else {
                        convertPerson(parties, czCountry, deputy, true);
                    }
                }
            }
        }

        cadastreProposal.setParties(parties);

        // Attachment
        convertAttachment(elnnv, cadastreProposal);

        // Deeds
        convertDeed(elnnv, cadastreProposal);

        // Legal Relations
        LegalRelations legalRelations = new LegalRelations();
        // One group of legal relations per container of the ELNNV entity. The real estate pass
        // above must have run first so shares are keyed by the emitted ids.
        for (PrnRealEstatePledgeContainer container : elnnv.getPrnRealEstatePledgeContainers()) {
            convertContainer(elnnv, CSPartyId, legalRelations, container);
        }

        cadastreProposal.setLegalRelations(legalRelations);

    }

    /**
     * Adds the attachments element only when the ELNNV has at least one attachment. Each
     * attachment's name becomes its description and its count the number of copies.
     */
    private void convertAttachment(ELNNV elnnv, CadastreProposal cadastreProposal) {
        if (CollectionUtils.isNotEmpty(elnnv.getAttachment())) {
            Attachments attachments = new Attachments();
            for (Attachment elnnvAttachment : elnnv.getAttachment()) {
                cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Attachment attachment = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Attachment();
                attachment.setDescription(elnnvAttachment.getName());
                attachment.setNumberOfCopies(elnnvAttachment.getCount());
                attachments.getAttachment().add(attachment);
            }
            cadastreProposal.setAttachments(attachments);
        }
    }

    /**
     * Sums the pledge shares of all pledgers in the container per emitted real estate id, then
     * adds either delete relations or a collateral right, plus typed relations for entries. All
     * relations of one container share one RealEstateDetailsWithShare object.
     */
    private void convertContainer(ELNNV elnnv, PartyId CSPartyId, LegalRelations legalRelations, PrnRealEstatePledgeContainer container) {
        Map<Long, ColmanFraction> coownershipShare = new HashMap<Long, ColmanFraction>();
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        // Reloads a saved container whose pledger links are not initialised, so iterating them
        // below does not depend on a lazy collection. An unsaved container is used as it is.
        if (!Hibernate.isInitialized(container.getPrnRealEstatePledgerLinks()) && container.getId() != null) {
            //refresh PrnRealEstatePledgeContainer
            container = EJBHelper.getInstance().getEjb(ELNNVManager.class).fetchPrnRealEstatePledgeContainer(container.getId());
        }
        for (RealEstatePledger pledger : container.getPrnRealEstatePledgerLinks()) {
            // Null pledgers and unsaved pledgers are skipped. Each remaining pledger is reloaded
            // by id before its asset item is read.
            if (pledger != null && pledger.getId() != null) {
                pledger = crudManager.find(RealEstatePledger.class, pledger.getId());
                RealEstateAssetItem reai = pledger.getRealEstateAssetItem();
                Long storedREAIId = reai.getId();
                // fill with processed values
                String key = reai.getRealEstateID();
                if (reai instanceof LotREAI) {
                    if (this.processedLots.containsKey(key)) {
                        storedREAIId = this.processedLots.get(key);
                    }
                } else if (reai instanceof BuildingREAI) {
                    if (this.processedBuildings.containsKey(key)) {
                        storedREAIId = this.getFirstProcessedBuilding(key);
                    }
                }

                // The pledger's own share is the default. A share container of this container for
                // the same pledger overrides it with its user-defined share, and the first match
                // ends the search.
                String fractionString = pledger.getPledgeShare();
                Set<PrnRealEstatePledgeShareContainer> pledgeShareContainers = container.getPrnRealEstatePledgeShareContainers();
                // When the share containers are not initialised, the ones for this pledger and
                // container are queried instead of touching the lazy set.
                if (!Hibernate.isInitialized(pledgeShareContainers)) {
                    pledgeShareContainers = new HashSet<>(this.collateralAssetItemManager.getPrnRealEstatePledgeShareContainersForPledgerAndContainer(pledger, container));
                }

                for (PrnRealEstatePledgeShareContainer shareContainer : pledgeShareContainers) {
                    if (shareContainer.getRealEstatePledger().equals(pledger)) {
                        fractionString = shareContainer.getUserDefinedPledgeShare();
                        break;
                    }
                }

                ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(fractionString);
                // Shares for the same id are added together. Example: two pledgers of the same lot
                // with 1/4 and 1/2 leave one entry holding their sum, which is emitted as a single
                // numerator and denominator.
                ColmanFraction itemFraction = coownershipShare.get(storedREAIId);
                if (itemFraction == null) {
                    coownershipShare.put(storedREAIId, fraction);
                } else {
                    itemFraction = itemFraction.add(fraction);
                    coownershipShare.put(storedREAIId, itemFraction);
                }
            }
        }

        // One detail per distinct id. The ids come from a HashMap key set, so their order in the
        // output is not fixed.
        RealEstateDetailsWithShare realEstateDetailsWithShare = new RealEstateDetailsWithShare();
        for (Long reaiId : coownershipShare.keySet()) {
            ColmanFraction fraction = coownershipShare.get(reaiId);
            RealEstateDetailWithShare realEstateDetailWithShare = new RealEstateDetailWithShare();
            CSCadastreFraction cFraction = new CSCadastreFraction();
            cFraction.setNumerator(fraction.getNumerator().toString());
            cFraction.setDenominator(fraction.getDenominator().toString());
            realEstateDetailWithShare.setCoownershipShare(cFraction);
            RealEstateId realEstateId = new RealEstateId();
            realEstateId.setEntityId(reaiId.toString());
            realEstateDetailWithShare.setRealEstateId(realEstateId);
            realEstateDetailsWithShare.getRealEstateDetailWithShare().add(realEstateDetailWithShare);
        }

        // For an erasure, one delete relation is added per legal relation flag set on the
        // container, each with the mapped type code, the container's file number and the matching
        // clause when it is not empty. No flag set means no delete relation.
        if ("ERASURE".equals(elnnv.getType())) {
            for (LegalRelationTypes legalRelationType : this.getLegalRelationTypes(container)) {
                LegalRelationChoice legalRelationChoice = new LegalRelationChoice();
                LegalRelationDelete legalRelationDelete = new LegalRelationDelete();
                legalRelationDelete.setLegalRelationType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLegalRelType", legalRelationType.getText()));
                legalRelationDelete.setFilingProcedureNumber(container.getFileNumber());
                final String description = this.getLegalClauseText(container, legalRelationType);
                if (StringUtils.isNotEmpty(description)) {
                    legalRelationDelete.setDescription(description);
                }
                legalRelationDelete.setRealEstateDetailsWithShare(realEstateDetailsWithShare);
                legalRelationChoice.setLegalRelationDelete(legalRelationDelete);
                legalRelations.getLegalRelation().add(legalRelationChoice);
            }
        } else {
            // Any type other than an erasure gets one collateral right. Its single debt has the
            // type mapped from "6", and the CS party holds a 1/1 share.
            CollateralRight collateralRight = new CollateralRight();
            Debts debts = new Debts();
            Debt debt = new Debt();
            debt.setDebtType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeDebtType", "6"));
            // The debt description falls back to an empty string when there is no clause, while
            // the collateral right description below takes the clause as it is, null included.
            debt.setDebtDesc(container.getPledgeLegalClause() == null ? "" : container.getPledgeLegalClause());
            debts.getDebt().add(debt);
            collateralRight.setDebts(debts);
            PartyDetailsWithShare partyDetailsWithShare = new PartyDetailsWithShare();
            PartyDetailWithShare partyDetailWithShare = new PartyDetailWithShare();
            CSCadastreFraction cadastreFraction = new CSCadastreFraction();
            cadastreFraction.setDenominator("1");
            cadastreFraction.setNumerator("1");
            partyDetailWithShare.setCoownershipShare(cadastreFraction);
            partyDetailWithShare.setPartyId(CSPartyId);
            partyDetailsWithShare.getPartyDetailWithShare().add(partyDetailWithShare);
            collateralRight.setPartyDetailsWithShare(partyDetailsWithShare);
            collateralRight.setRealEstateDetailsWithShare(realEstateDetailsWithShare);
            collateralRight.setDescription(container.getPledgeLegalClause());
            LegalRelationChoice legalRelationChoice = new LegalRelationChoice();
            legalRelationChoice.setCollateralRight(collateralRight);
            legalRelations.getLegalRelation().add(legalRelationChoice);
        }

        // Only entries also get typed relations, one for negative pledge and one for prohibition
        // of alienation when each flag is TRUE. Both use the same real estate details and the same
        // party list naming only the CS party.
        if ("ENTRY".equals(elnnv.getType())
                && ((container.getNegativePledge() != null && container.getNegativePledge())
                || (container.getProhibitionOfAlienation() != null && container.getProhibitionOfAlienation()))) {
            PartyDetails partyDetails = new PartyDetails();
            PartyDetail partyDetail = new PartyDetail();
            partyDetail.setParty(CSPartyId);
            partyDetails.getPartyDetail().add(partyDetail);
            if (container.getNegativePledge() != null && container.getNegativePledge()) {
                TypedLegalRelation typedLegalRelation = new TypedLegalRelation();
                typedLegalRelation.setAdditionalDescription(container.getNegativePledgeLegalClause());
                typedLegalRelation.setLegalRelationType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLegalRelType", LegalRelationTypes.NEGATIVE_PLEDGE.getText()));
                typedLegalRelation.setBurdenedRealEstates(realEstateDetailsWithShare);
                typedLegalRelation.setAuthorizedParties(partyDetails);
                LegalRelationChoice legalRelationChoice = new LegalRelationChoice();
                legalRelationChoice.setTypedLegalRelation(typedLegalRelation);
                legalRelations.getLegalRelation().add(legalRelationChoice);
            }
            if (container.getProhibitionOfAlienation() != null && container.getProhibitionOfAlienation()) {
                TypedLegalRelation typedLegalRelation = new TypedLegalRelation();
                typedLegalRelation.setAdditionalDescription(container.getProhibitionOfAlienationLegalClause());
                typedLegalRelation.setLegalRelationType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLegalRelType", LegalRelationTypes.PROHIBITION_OF_ALIENATION.getText()));
                typedLegalRelation.setBurdenedRealEstates(realEstateDetailsWithShare);
                typedLegalRelation.setAuthorizedParties(partyDetails);
                LegalRelationChoice legalRelationChoice = new LegalRelationChoice();
                legalRelationChoice.setTypedLegalRelation(typedLegalRelation);
                legalRelations.getLegalRelation().add(legalRelationChoice);
            }
        }
    }

    /**
     * Picks the clause text for a relation type. The final null is reached only for a constant
     * without a case, and every current constant has one.
     */
    private String getLegalClauseText(PrnRealEstatePledgeContainer container, LegalRelationTypes legalRelationType) {
        switch (legalRelationType) {
            case PLEDGE:
                return container.getPledgeLegalClause();
            case NEGATIVE_PLEDGE:
                return container.getNegativePledgeLegalClause();
            case PROHIBITION_OF_ALIENATION:
                return container.getProhibitionOfAlienationLegalClause();
        }
        return null;
    }

    /**
     * Order is fixed as pledge, negative pledge, prohibition of alienation, so delete relations
     * come out in that order. Boolean.TRUE.equals treats a null flag as not set.
     */
    private List<LegalRelationTypes> getLegalRelationTypes(PrnRealEstatePledgeContainer container) {
        List<LegalRelationTypes> types = new LinkedList<LegalRelationTypes>();
        if (Boolean.TRUE.equals(container.getPledge())) {
            types.add(LegalRelationTypes.PLEDGE);
        }
        if (Boolean.TRUE.equals(container.getNegativePledge())) {
            types.add(LegalRelationTypes.NEGATIVE_PLEDGE);
        }
        if (Boolean.TRUE.equals(container.getProhibitionOfAlienation())) {
            types.add(LegalRelationTypes.PROHIBITION_OF_ALIENATION);
        }
        return types;
    }

    /**
     * Adds the deeds element only when there is at least one deed. Each deed becomes either an
     * OtherDeed or a TypedDeed depending on its name code.
     */
    private void convertDeed(ELNNV elnnv, CadastreProposal cadastreProposal) {
        if (CollectionUtils.isNotEmpty(elnnv.getDeeds())) {
            Deeds deeds = new Deeds();
            for (Deed deed : elnnv.getDeeds()) {
                DeedChoice deedChoice = new DeedChoice();
                // A deed named "858" is sent as an OtherDeed whose description is always set, even
                // to null, while the other fields are set only when present.
                if ("858".equals(deed.getName())) {
                    OtherDeed otherDeed = new OtherDeed();
                    otherDeed.setDescription(deed.getSpecification());
                    if (deed.getMarkedDate() != null) {
                        otherDeed.setCreatedDate(convertDateToXmlGregorianCalendar(deed.getMarkedDate()));
                    }
                    if (deed.getEffectivenessDate() != null) {
                        otherDeed.setCommencementDate(convertDateToXmlGregorianCalendar(deed.getEffectivenessDate()));
                    }

                    if (StringUtils.isNotEmpty(deed.getMaker())) {
                        otherDeed.setAuthor(deed.getMaker());
                    }
                    if (deed.getNumberOfCopies() != null) {
                        otherDeed.setNumberOfCopies(deed.getNumberOfCopies());
                    }
                    if (StringUtils.isNotEmpty(deed.getFileNumber())) {
                        otherDeed.setApplicationNumber(deed.getFileNumber());
                    }
                    deedChoice.setOtherDeed(otherDeed);
                } else {
                    TypedDeed typedDeed = new TypedDeed();
                    String deedName = deed.getName();
                    // The deed type is the mapped reference name of the matching
                    // "CBCOL_CadastreDeedType" element. When no element is found, the raw deed
                    // name is sent unchanged.
                    CodeElement deedTypeCodeElement = this.codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_CadastreDeedType", deed.getName(), "cscollateral");
                    if (deedTypeCodeElement != null) {
                        deedName = this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreDeedType", deedTypeCodeElement.getReferenceName());
                    }
                    typedDeed.setDeedType(deedName);
                    if (StringUtils.isNotEmpty(deed.getSpecification())) {
                        typedDeed.setDescription(deed.getSpecification());
                    }
                    if (deed.getMarkedDate() != null) {
                        typedDeed.setCreatedDate(convertDateToXmlGregorianCalendar(deed.getMarkedDate()));
                    }
                    if (deed.getEffectivenessDate() != null) {
                        typedDeed.setCommencementDate(convertDateToXmlGregorianCalendar(deed.getEffectivenessDate()));
                    }
                    if (StringUtils.isNotEmpty(deed.getMaker())) {
                        typedDeed.setAuthor(deed.getMaker());
                    }
                    if (deed.getNumberOfCopies() != null) {
                        typedDeed.setNumberOfCopies(deed.getNumberOfCopies());
                    }
                    if (StringUtils.isNotEmpty(deed.getFileNumber())) {
                        typedDeed.setApplicationNumber(deed.getFileNumber());
                    }
                    deedChoice.setTypedDeed(typedDeed);
                }
                deeds.getDeed().add(deedChoice);
            }
            cadastreProposal.setDeeds(deeds);
        }
    }

    /**
     * Builds a Person party whose entity id is the participant id, so the participant must be
     * saved. In deputy mode it also sets the represented participant's party to act on behalf of
     * this person.
     */
    private void convertPerson(Parties parties, CodeElement czCountry, ELNNVParticipant participant, boolean isDeputy) {
        PartyChoice partyChoice = new PartyChoice();
        ELNNVParticipantPers participantPerson = (ELNNVParticipantPers) participant;
        Person person = new Person();
        person.setForename(participantPerson.getForename());
        person.setSurname(participantPerson.getSurname());
        if (StringUtils.isNotEmpty(participantPerson.getAdditionalDegree())) {
            person.setAdditionalDegree(participantPerson.getAdditionalDegree());
        }
        if (StringUtils.isNotEmpty(participantPerson.getDegree())) {
            person.setDegree(participantPerson.getDegree());
        }
        if (participantPerson.getBirthDate() != null) {
            person.setBirthDate(convertDateToXmlGregorianCalendar(participantPerson.getBirthDate()));
        }
        PartyId personPartyId = new PartyId();
        personPartyId.setEntityId(participantPerson.getId().toString());
        person.setPartyId(personPartyId);

        if (isDeputy) {
            PartyId partyId = new PartyId();
            // The deputy's getElnnvParticipant is the participant it represents. That participant
            // was added in the first pass, so the generic lookup can reach it through its id.
            AbstractParty party = getPartyByParticipant(parties, participant.getElnnvParticipant());
            partyId.setEntityId(personPartyId.getEntityId());
            party.setOnBehalfOf(partyId);
        }

        // Roles depend only on the applicant flag.
        person.setPartyRoles(this.getRoles(participantPerson.getApplicant()));

        // One ContactParty object serves both as contact and as contact to inform. Nothing is set
        // when convertContact returns null because there is no phone or email.
        ContactParty contactParty = convertContact(participant);
        if (contactParty != null) {
            person.setContact(contactParty);
            person.setContactToInform(contactParty);
        }

        // The residence address is set only when there is a permanent address. The delivery
        // address below is always set, possibly as an empty AddressInCR.
        if (participant.getPermanentPostalAddress() != null) {
            PostalAddressChoice postalAddressChoice = convertPermanentPostalAddress(czCountry, participant);
            person.setResidenceAddress(postalAddressChoice);
        }
        AddressInCR addressInCR = convertContactPostalAddress(czCountry, participant);
        person.setDeliveryAddress(addressInCR);

        PersonalIdChoice personalIdChoice = new PersonalIdChoice();
        // An empty personal id sends the "not given" flag instead of a value, so exactly one
        // branch of the choice is filled.
        if (StringUtils.isEmpty(participantPerson.getPersonalId())) {
            personalIdChoice.setPersonalIdNotGiven(true);
        } else {
            PersonalIdValue personalIdValue = new PersonalIdValue();
            personalIdValue.setPersonalId(participantPerson.getPersonalId());
            personalIdChoice.setPersonalIdValue(personalIdValue);
        }
        person.setPersonalId(personalIdChoice);
        partyChoice.setPerson(person);
        // The person is added to the list before the data box is set. This still works because the
        // list holds the same object.
        parties.getParty().add(partyChoice);
        if (StringUtils.isNotEmpty(participant.getDataboxNumber())) {
            person.setDataBoxId(participant.getDataboxNumber());
        }
    }

    /**
     * Tries the type-specific match first, then falls back to the participant id, which works for
     * every party built here because both converters use the participant id as entity id.
     */
    private AbstractParty getPartyByParticipant(Parties parties, ELNNVParticipant participant) {
        AbstractParty party = null;
        if (participant instanceof ELNNVParticipantPers) {
            party = getPartyByParticipant(parties, (ELNNVParticipantPers) participant);
        } else {
            party = getPartyByParticipant(parties, (ELNNVParticipantOrg) participant);
        }
        if (party == null && participant != null) {
            party = getPartyByParticipantId(parties, participant.getId());
        }
        return party;
    }

    /**
     * This returns the party whose entity id is the given participant id, or null when there is
     * none.
     */
    private AbstractParty getPartyByParticipantId(Parties parties, Long participantId) {
        if (participantId == null) {
            return null;
        }
        // Entity ids are strings of participant ids, so participant 42 is found by comparing "42".
        // Persons are checked before organizations within each party choice.
        String entityId = participantId.toString();
        for (PartyChoice partyChoice : parties.getParty()) {
            if (partyChoice.getPerson() != null && partyChoice.getPerson().getPartyId() != null
                    && entityId.equals(partyChoice.getPerson().getPartyId().getEntityId())) {
                return partyChoice.getPerson();
            }
            if (partyChoice.getLegalOrganization() != null && partyChoice.getLegalOrganization().getPartyId() != null
                    && entityId.equals(partyChoice.getLegalOrganization().getPartyId().getEntityId())) {
                return partyChoice.getLegalOrganization();
            }
        }
        return null;
    }

    private Person getPartyByParticipant(Parties parties, ELNNVParticipantPers participantPerson) {
        for (PartyChoice partyChoice : parties.getParty()) {
            if (partyChoice.getPerson() != null) {
                // The first match requires a non-empty personal id on the participant equal to the
                // party's personal id value. A party sent with the "not given" flag has no value
                // and cannot match this way.
                if (partyChoice.getPerson().getPersonalId() != null
                        && partyChoice.getPerson().getPersonalId().getPersonalIdValue() != null
                        && StringUtils.isNotEmpty(participantPerson.getPersonalId())
                        && participantPerson.getPersonalId().equals(partyChoice.getPerson().getPersonalId().getPersonalIdValue().getPersonalId())) {
                    return partyChoice.getPerson();
                } else if (partyChoice.getPerson().getBirthDate() != null
                        && participantPerson.getBirthDate() != null
                        && participantPerson.getBirthDate().equals(convertDateToXmlGregorianCalendar(participantPerson.getBirthDate()))) {
                    return partyChoice.getPerson();
                }
            }
        }
        return null;
    }

    /**
     * Matches only on a non-empty, equal registration number, so an organization without one is
     * never found here and the deputy pass treats it as not yet present.
     */
    private LegalOrganization getPartyByParticipant(Parties parties, ELNNVParticipantOrg participantOrg) {
        for (PartyChoice partyChoice : parties.getParty()) {
            if (partyChoice.getLegalOrganization() != null) {
                if (partyChoice.getLegalOrganization() != null
                        && StringUtils.isNotEmpty(partyChoice.getLegalOrganization().getRegistrationNumber())
                        && partyChoice.getLegalOrganization().getRegistrationNumber().equals(participantOrg.getRegistrationNumber())) {
                    return partyChoice.getLegalOrganization();
                }
            }
        }
        return null;
    }

    /**
     * Example: applicant TRUE gives [PLEDGER, PARTICIPANT], while FALSE or null gives
     * [PARTICIPANT]. PARTICIPANT is always present and always last.
     */
    private PartyRoles getRoles(Boolean isApplicant) {
        PartyRoles roles = new PartyRoles();
        if (isApplicant != null && isApplicant) {
            PartyRole pledgerRole = new PartyRole();
            pledgerRole.setRole(ENPledgeProposalPartyRole.PLEDGER);
            roles.getPartyRole().add(pledgerRole);
        }
        PartyRole partyRole = new PartyRole();
        partyRole.setRole(ENPledgeProposalPartyRole.PARTICIPANT);
        roles.getPartyRole().add(partyRole);
        return roles;
    }

    /**
     * Builds a LegalOrganization party with the participant id as entity id. For the participant
     * whose partner CLUID equals CS_CLUID, it also fills the shared CS party id and takes the
     * acting person and data box from the ELNNV.
     */
    private void convertOrganization(Parties parties, CodeElement czCountry, PartyId CSPartyId, ELNNVParticipant participant, boolean isDeputy) {
        PartyChoice partyChoice = new PartyChoice();
        LegalOrganization legalOrganization = new LegalOrganization();
        ELNNVParticipantOrg participantOrg = (ELNNVParticipantOrg) participant;
        // if participant represents the bank, its id becomes the CS party id and acting person and data box are taken from ELNNV
        boolean participantRepresentsCS = participantOrg.getPartner() != null && StringUtils.isEqual(participant.getPartner().getCluid(), CS_CLUID);
        if (participantRepresentsCS) {
            // Writes into the shared PartyId used by the bank account and all legal relations. If
            // several participants match the CLUID, the last one converted sets the id.
            CSPartyId.setEntityId(participantOrg.getId().toString());
        }
        legalOrganization.setName(participantOrg.getName());
        // The not-assigned marker is sent as the string "TRUE" or "FALSE", set opposite to whether
        // a registration number is present.
        if (StringUtils.isNotEmpty(participantOrg.getRegistrationNumber())) {
            legalOrganization.setRegistrationNumber(participantOrg.getRegistrationNumber());
            legalOrganization.setRegNumberNotAssigned("FALSE");
        } else {
            legalOrganization.setRegNumberNotAssigned("TRUE");
        }
        ActingPerson actingPerson = new ActingPerson();
        // For the bank's participant, the acting person's name comes from the ELNNV bank deputy
        // fields. Otherwise it comes from the organization participant. The participant's ELNNV
        // must be set in the bank case.
        actingPerson.setForename(participantRepresentsCS ? participant.getElnnv().getBankDeputyForename() : participantOrg.getForename());
        actingPerson.setSurname(participantRepresentsCS ? participant.getElnnv().getBankDeputySurname() : participantOrg.getSurname());
        if (StringUtils.isNotEmpty(participantOrg.getPosition())) {
            actingPerson.setActingPersonRole(participantOrg.getPosition());
        }
        // The acting person element is attached only when at least one of name, surname or role is
        // non-empty.
        if (StringUtils.isNotEmpty(actingPerson.getForename())
                || StringUtils.isNotEmpty(actingPerson.getSurname())
                || StringUtils.isNotEmpty(actingPerson.getActingPersonRole())) {
            legalOrganization.setActingPerson(actingPerson);
        }
        PartyId partyId = new PartyId();
        partyId.setEntityId(participantOrg.getId().toString());
        legalOrganization.setPartyId(partyId);
        legalOrganization.setPartyRoles(this.getRoles(participantOrg.getApplicant()));

        // Deputy mode: the represented participant's party now acts on behalf of this
        // organization's id.
        if (isDeputy) {
            PartyId deputyPartyId = new PartyId();
            AbstractParty party = getPartyByParticipant(parties, participant.getElnnvParticipant());
            deputyPartyId.setEntityId(legalOrganization.getPartyId().getEntityId());
            party.setOnBehalfOf(deputyPartyId);
        }

        ContactParty contactParty = convertContact(participant);
        if (contactParty != null) {
            legalOrganization.setContact(contactParty);
            legalOrganization.setContactToInform(contactParty);
        }
        partyChoice.setLegalOrganization(legalOrganization);
        // Added to the list before the address, data box and delivery address are set. Those later
        // setters still reach the output through the same object.
        parties.getParty().add(partyChoice);
        if (participant.getPermanentPostalAddress() != null) {
            PostalAddressChoice postalAddressChoice = convertPermanentPostalAddress(czCountry, participant);
            legalOrganization.setCompanyAddress(postalAddressChoice);
        }

        // The bank's data box comes from the ELNNV print field. Other organizations use their own
        // data box number, and either is set only when non-empty.
        if (participantRepresentsCS) {
            if (participant.getElnnv() != null && StringUtils.isNotEmpty(participant.getElnnv().getPrnElnnvBankDatabox())) {
                legalOrganization.setDataBoxId(participant.getElnnv().getPrnElnnvBankDatabox());
            }
        } else {
            if (StringUtils.isNotEmpty(participant.getDataboxNumber())) {
                legalOrganization.setDataBoxId(participant.getDataboxNumber());
            }
        }

        AddressInCR addressInCR = this.convertContactPostalAddress(czCountry, participant);
        legalOrganization.setDeliveryAddress(addressInCR);
    }

    /**
     * The note text falls back to an empty string. Each TRUE flag adds one legal note whose value
     * is mapped from the reference name of a fixed code element.
     */
    private void convertNotes(ELNNV elnnv, CadastreProposal cadastreProposal) {
        Notes notes = new Notes();
        String text = elnnv.getNoteText() == null ? "" : elnnv.getNoteText();
        notes.setNote(text);

        // From flag 4 on, the flag number and the code element suffix differ, so each flag's id
        // string must be kept as written. A missing code element would make the reference name
        // call throw.
        if (elnnv.getNote1() != null && elnnv.getNote1()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/1");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote2() != null && elnnv.getNote2()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/2");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote3() != null && elnnv.getNote3()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/3");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote4() != null && elnnv.getNote4()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/7");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote5() != null && elnnv.getNote5()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/4");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote6() != null && elnnv.getNote6()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/5");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote7() != null && elnnv.getNote7()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/8");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }
        if (elnnv.getNote8() != null && elnnv.getNote8()) {
            LegalNote legalNote = new LegalNote();
            CodeElement codeElement = this.codeListManager.getCodeElementById("cscollateral/CBCOL_CadastrePledgeNoteType/9");
            legalNote.setLegalNote(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastrePledgeNoteType", codeElement.getReferenceName()));
            notes.getLegalNote().add(legalNote);
        }

        cadastreProposal.setNotes(notes);
    }

    /**
     * This reads one "Key:value" part out of a ";"-separated description. For example, with
     * "City:Town;Zip:10000", "City" gives "Town" and "Zip" gives "10000", and the last part runs
     * to the end of the string. It returns null when the description is empty or has no part
     * that starts with "Key:". The lookup starts at the first part that starts with "Key:".
     */
    private String getAddressPart(String description, String partName) {
        // The colon is appended, and the search below prefixes both the description and the key
        // with ";", so "BN" cannot match inside "RBN:".
        partName += ":";
        if (StringUtils.isNotEmpty(description) && (";" + description).contains(";" + partName)) {
            // The index of ";Key:" in the prefixed string equals the index of "Key:" in the
            // original. Example: "RBN:12;BN:5" with "BN" finds index 7, the substring is "BN:5",
            // it has no ";", and "5" is returned.
            description = description.substring((";" + description).indexOf(";" + partName), description.length());
            int endIndex = description.indexOf(";");
            return endIndex < 0 ? description.substring(partName.length()) : description.substring(partName.length(), endIndex);
        }
        return null;
    }

    /**
     * Builds a transient PostalAddress from the description of the "CBCOL_BranchAddress" element
     * named by the bank address code. Returns null for an empty code. A non-empty code needs a
     * matching element, because its description is read directly.
     */
    private PostalAddress getAddressFromBranchAddress(String prnBankAddress) {
        if (StringUtils.isEmpty(prnBankAddress)) {
            return null;
        }
        final PostalAddress result = new PostalAddress();
        CodeElement codeElement = this.codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_BranchAddress", prnBankAddress, "cscollateral");
        //SPLIT DESCRIPTION TO COMPONENTS
        final String description = codeElement.getDescription();
        // Each part is copied only when present and non-empty, so a missing key leaves that field
        // null.
        final String registryBuildingNumber = this.getAddressPart(description, "RBN");
        if (StringUtils.isNotEmpty(registryBuildingNumber)) {
            result.setRegistryBuildingNumber(registryBuildingNumber);
        }
        final String buildingNumber = this.getAddressPart(description, "BN");
        if (StringUtils.isNotEmpty(buildingNumber)) {
            result.setBuildingNumber(buildingNumber);
        }
        final String city = this.getAddressPart(description, "City");
        if (StringUtils.isNotEmpty(city)) {
            result.setCity(city);
        }
        final String street = this.getAddressPart(description, "Street");
        if (StringUtils.isNotEmpty(street)) {
            result.setStreet(street);
        }
        final String zip = this.getAddressPart(description, "Zip");
        if (StringUtils.isNotEmpty(zip)) {
            result.setZipCode(zip);
        }
        final String cityPart = this.getAddressPart(description, "CP");
        if (StringUtils.isNotEmpty(cityPart)) {
            result.setCityPart(cityPart);
        }
        final String cityDistrict = this.getAddressPart(description, "CD");
        if (StringUtils.isNotEmpty(cityDistrict)) {
            result.setCityDistrict(cityDistrict);
        }

        return result;
    }

    /**
     * Returns the delivery address. For the bank's participant with a bank address set, it is
     * taken from the branch address code element. Otherwise it comes from the participant's
     * contact address, which is used only when it is in the Czech Republic. A non-matching case
     * returns an empty address rather than null.
     */
    private AddressInCR convertContactPostalAddress(final CodeElement czCountry, ELNNVParticipant participant) {
        AddressInCR addressInCR = new AddressInCR();
        // The bank path requires the partner CLUID to equal CS_CLUID and the ELNNV to carry a bank
        // address, so the participant's ELNNV must be set when the CLUIDs match.
        boolean hasPrnBankAddress = (participant.getPartner() != null && StringUtils.isEqual(participant.getPartner().getCluid(), CS_CLUID) && participant.getElnnv().getPrnBankAddress() != null);
        PostalAddress tempAddress = null;

        if (hasPrnBankAddress) {
            tempAddress = this.getAddressFromBranchAddress(participant.getElnnv().getPrnBankAddress());
            // Reached only for an empty bank address, which getAddressFromBranchAddress turns into
            // null, and it ends with the address still empty.
            if (tempAddress == null) {
                return addressInCR;
            }
            if (StringUtils.isNotEmpty(tempAddress.getCity())) {
                addressInCR.setCity(tempAddress.getCity());
            }
            if (StringUtils.isNotEmpty(tempAddress.getZipCode())) {
                addressInCR.setZipCode(tempAddress.getZipCode());
            }
            if (StringUtils.isNotEmpty(tempAddress.getCityDistrict())) {
                addressInCR.setCityDistrict(tempAddress.getCityDistrict());
            }
        } else {
            tempAddress = participant.getContactPostalAddress();
            // A missing contact address or one whose country differs from the Czech reference name
            // yields an empty delivery address. Foreign contact addresses are not sent.
            if (tempAddress == null || !czCountry.getReferenceName().equals(tempAddress.getCountry())) {
                return addressInCR;
            }
            addressInCR.setCity(tempAddress.getCity());
            if (StringUtils.isNotEmpty(tempAddress.getCityDistrict())) {
                // The city district is mapped through the code table and falls back to the raw
                // value when the mapping is empty. The permanent address conversion has no such
                // fallback.
                final String cityDistrict = this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CityDistrict", tempAddress.getCityDistrict());
                if (StringUtils.isNotEmpty(cityDistrict)) {
                    addressInCR.setCityDistrict(cityDistrict);
                } else {
                    addressInCR.setCityDistrict(tempAddress.getCityDistrict());
                }
            }
            // The zip code is sent as an empty string rather than null when missing.
            addressInCR.setZipCode(tempAddress.getZipCode() == null ? "" : tempAddress.getZipCode());
        }

        // These fields are copied the same way for both sources, and only when non-empty.
        if (StringUtils.isNotEmpty(tempAddress.getRegistryBuildingNumber())) {
            addressInCR.setRegistryBuildingNumber(tempAddress.getRegistryBuildingNumber());
        }
        if (StringUtils.isNotEmpty(tempAddress.getBuildingNumber())) {
            addressInCR.setBuildingNumber(tempAddress.getBuildingNumber());
        }
        if (StringUtils.isNotEmpty(tempAddress.getStreet())) {
            addressInCR.setStreet(tempAddress.getStreet());
        }
        if (StringUtils.isNotEmpty(tempAddress.getCityPart())) {
            addressInCR.setCityPart(tempAddress.getCityPart());
        }
        return addressInCR;
    }

    /**
     * Converts the permanent address to the foreign or domestic form. A missing address returns an
     * empty choice with neither form set.
     */
    private PostalAddressChoice convertPermanentPostalAddress(final CodeElement czCountry, ELNNVParticipant participant) {
        PostalAddressChoice postalAddressChoice = new PostalAddressChoice();
        PostalAddress tempAddress = participant.getPermanentPostalAddress();
        if (tempAddress == null) {
            return postalAddressChoice;
        }
        // A non-empty country that differs from the Czech reference name makes the address
        // foreign. An empty country is treated as domestic.
        if (!StringUtils.isEmpty(tempAddress.getCountry()) && !StringUtils.isEqual(czCountry.getReferenceName(), tempAddress.getCountry())) {
            AddressForeign addressForeign = new AddressForeign();
            addressForeign.setCountry(tempAddress.getCountry());
            if (StringUtils.isNotEmpty(tempAddress.getBuildingNumber())) {
                addressForeign.setBuildingNumber(tempAddress.getBuildingNumber());
            }
            if (StringUtils.isNotEmpty(tempAddress.getCity())) {
                addressForeign.setCity(tempAddress.getCity());
            }
            if (StringUtils.isNotEmpty(tempAddress.getStreet())) {
                addressForeign.setStreet(tempAddress.getStreet());
            }
            if (StringUtils.isNotEmpty(tempAddress.getZipCode())) {
                addressForeign.setZipCode(tempAddress.getZipCode());
            }
            if (StringUtils.isNotEmpty(tempAddress.getDetailedAddress())) {
                // For foreign addresses the detailed address text is sent in the city part field.
                addressForeign.setCityPart(tempAddress.getDetailedAddress());
            }
            postalAddressChoice.setAddressForeign(addressForeign);
        } else {
            AddressInCR addressInCR = new AddressInCR();
            if (StringUtils.isNotEmpty(tempAddress.getRegistryBuildingNumber())) {
                addressInCR.setRegistryBuildingNumber(tempAddress.getRegistryBuildingNumber());
            }
            if (StringUtils.isNotEmpty(tempAddress.getBuildingNumber())) {
                addressInCR.setBuildingNumber(tempAddress.getBuildingNumber());
            }
            // City and zip code are set even when empty or null, while the other domestic fields
            // are set only when non-empty.
            addressInCR.setCity(tempAddress.getCity());
            if (StringUtils.isNotEmpty(tempAddress.getStreet())) {
                addressInCR.setStreet(tempAddress.getStreet());
            }
            addressInCR.setZipCode(tempAddress.getZipCode());
            if (StringUtils.isNotEmpty(tempAddress.getCityPart())) {
                addressInCR.setCityPart(tempAddress.getCityPart());
            }
            if (StringUtils.isNotEmpty(tempAddress.getCityDistrict())) {
                // The city district is sent only when the code table maps it to a non-empty value.
                // An unmapped district is dropped.
                final String cityDistrict = this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CityDistrict", tempAddress.getCityDistrict());
                if (StringUtils.isNotEmpty(cityDistrict)) {
                    addressInCR.setCityDistrict(cityDistrict);
                }
            }
            postalAddressChoice.setAddressInCR(addressInCR);
        }
        return postalAddressChoice;
    }

    /**
     * For the bank's participant the phone and email come from the ELNNV print fields, otherwise
     * from the participant. Returns null when neither value is present, so callers leave both
     * contact fields unset.
     */
    private ContactParty convertContact(ELNNVParticipant participant) {
        ContactParty contactParty = new ContactParty();
        boolean hasProperData = false;
        if (participant.getPartner() != null && StringUtils.isEqual(participant.getPartner().getCluid(), CS_CLUID)) {
            ELNNV elnnv = participant.getElnnv();
            if (StringUtils.isNotEmpty(elnnv.getPrnElnnvBankPhone())) {
                contactParty.setPhoneNumber(elnnv.getPrnElnnvBankPhone());
                hasProperData = true;
            }
            if (StringUtils.isNotEmpty(elnnv.getPrnElnnvBankEmail())) {
                contactParty.setEmail(elnnv.getPrnElnnvBankEmail());
                hasProperData = true;
            }
        } else {
            if (participant.getPhoneNumber() != null && StringUtils.isNotEmpty(participant.getPhoneNumber().getPhoneNumber())) {
                contactParty.setPhoneNumber(participant.getPhoneNumber().getPhoneNumber());
                hasProperData = true;
            }
            if (participant.getEmail() != null && StringUtils.isNotEmpty(participant.getEmail().getEmail())) {
                contactParty.setEmail(participant.getEmail().getEmail());
                hasProperData = true;
            }
        }
        return hasProperData ? contactParty : null;
    }

    /**
     * Emits a construction right once per item id, then links it to each related lot and emits
     * each lot not yet recorded in processedLots.
     */
    private void convertConstructionRight(RealEstates realEstates, RealEstatePledger pledger) {
        // Creates the container before the duplicate check, because containsConstructionRightREAI
        // iterates it without a null check.
        if (realEstates.getConstructionRights() == null) {
            ConstructionRights constructionRights = new ConstructionRights();
            realEstates.setConstructionRights(constructionRights);
        }
        final ConstructionRightREAI constructionRightREAI = (ConstructionRightREAI) pledger.getRealEstateAssetItem();

        if (this.containsConstructionRightREAI(realEstates, constructionRightREAI)) {
            return;
        }

        final ConstructionRight constructionRight = new ConstructionRight();
        constructionRight.setEntityId(constructionRightREAI.getId().toString());
        realEstates.getConstructionRights().getConstructionRight().add(constructionRight);
        // Check if connected lot is also connected with another CE
        for (Lot relatedLot : this.collateralAssetItemManager.getRelatedLots(constructionRightREAI)) {
            // A related lot with its own lot asset item is keyed and emitted through that item.
            // Otherwise the plain lot is used, keyed by its technical key when it has no property
            // certificate but has a cadastre territory.
            final LotREAI relatedLotREAI = getRelatedLotReai(relatedLot);
            boolean alreadyConverted = false;

            LotId lotId = new LotId();
            if (relatedLotREAI == null) {
                String key = relatedLot.getRealEstateID();
                if (relatedLot.getPropertyCertificate() == null && StringUtils.isNotEmpty(relatedLot.getCadastreTerritory())) {
                    key = relatedLot.getTechnicalKey();
                }
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLot.getId().toString());
                    // The plain-lot converter does not record the lot itself, so recording it here
                    // is what stops a second emission through another route.
                    this.processedLots.put(key, relatedLot.getId());
                }
            } else {
                String key = relatedLotREAI.getRealEstateID();
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLotREAI.getId().toString());
                    this.processedLots.put(key, relatedLotREAI.getId());
                }
            }

            constructionRight.getBelongsOnLots().add(lotId);
            // Both lot converters append to the Lots container without creating it, so it must
            // exist before they are called.
            if (realEstates.getLots() == null) {
                Lots lots = new Lots();
                realEstates.setLots(lots);
            }
            if (!alreadyConverted) {
                if (relatedLotREAI == null) {
                    this.convertLot(realEstates, relatedLot);
                } else {
                    // The connection flag makes the lot converter default the numbering type to
                    // "2" when the item has none.
                    this.convertLot(realEstates, relatedLotREAI, true);
                }
            }
        }
    }

    /**
     * Skips a unit whose real estate ID was recorded and is already linked to one of its current
     * related buildings.
     */
    private void convertBuildingUnit(RealEstates realEstates, RealEstatePledger pledger) {
        if (realEstates.getBuildingUnits() == null) {
            BuildingUnits buildingUnits = new BuildingUnits();
            realEstates.setBuildingUnits(buildingUnits);
        }

        final BuildingUnitREAI buildingUnitREAI = (BuildingUnitREAI) pledger.getRealEstateAssetItem();

        if (!this.hasAlreadyProcessedBuildingUnit(buildingUnitREAI)) {
            this.convertBuildingUnit(realEstates, buildingUnitREAI);
        }
    }

    /**
     * Emits the unit and attaches it to a related building, emitting that building and the unit's
     * related lots when they are not yet recorded. Building keys and lot keys are shared with the
     * building and lot converters, so each is emitted once per conversion.
     */
    private void convertBuildingUnit(RealEstates realEstates, BuildingUnitREAI buildingUnitREAI) {
        BuildingUnit buildingUnit = new BuildingUnit();
        buildingUnit.setEntityId(String.valueOf(buildingUnitREAI.getId()));

        if (StringUtils.isNotEmpty(buildingUnitREAI.getCadastreBuildingUnitUsage())) {
            // The usage is set only when both the source and its mapped value are non-empty.
            String usage = this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreBuildingUnitUsage", buildingUnitREAI.getCadastreBuildingUnitUsage());
            if (StringUtils.isNotEmpty(usage)) {
                buildingUnit.setCadastreBuildingUnitUsage(usage);
            }
        }
        if (StringUtils.isNotEmpty(buildingUnitREAI.getCadastreBuildingNumber())) {
            buildingUnit.setCadastreBuildingNumber(buildingUnitREAI.getCadastreBuildingNumber());
        }
        buildingUnit.setCadastreBuildingUnitNumber(buildingUnitREAI.getCadastreBuildingUnitNumber());

        BuildingUnitChoice buildingUnitChoice = new BuildingUnitChoice();
        buildingUnitChoice.setBuildingUnit(buildingUnit);
        realEstates.getBuildingUnits().getBuildingUnit().add(buildingUnitChoice);
        Set<Building> relatedBuildings = this.collateralAssetItemManager.getRelatedBuildings(buildingUnitREAI);
        // A unit without related buildings is recorded with a null building key and gets no
        // building id or lots.
        if (CollectionUtils.isEmpty(relatedBuildings)) {
            this.addProcessedBuildingUnit(buildingUnitREAI.getRealEstateID(), null);
            return;
        }

        // Check if connected building is also connected with another CE
        for (Building relatedBuilding : relatedBuildings) {
            final BuildingREAI relatedBuildingREAI = getRelatedBuildingReai(relatedBuilding);
            boolean alreadyConverted = false;
            cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building building = null;
            BuildingId buildingId = new BuildingId();
            String key;
            if (relatedBuildingREAI == null) {
                key = relatedBuilding.getRealEstateID();
                // An already recorded building is reused under its first id, and its emitted
                // Building object is looked up so common lots can still be added to it.
                if (this.processedBuildings.containsKey(key)) {
                    buildingId.setEntityId(this.getFirstProcessedBuilding(key).toString());
                    alreadyConverted = true;
                    building = this.getConvertedBuilding(realEstates, this.getProcessedBuildings(key));
                } else {
                    buildingId.setEntityId(relatedBuilding.getId().toString());
                    this.addProcessedBuilding(key, relatedBuilding.getId());
                }
            } else {
                key = relatedBuildingREAI.getRealEstateID();
                if (this.processedBuildings.containsKey(key)) {
                    buildingId.setEntityId(this.getFirstProcessedBuilding(key).toString());
                    alreadyConverted = true;
                    building = this.getConvertedBuilding(realEstates, this.getProcessedBuildings(key));
                } else {
                    buildingId.setEntityId(relatedBuildingREAI.getId().toString());
                    this.addProcessedBuilding(key, relatedBuildingREAI.getId());
                }
            }
            buildingUnit.setBuilding(buildingId);
            if (realEstates.getBuildings() == null) {
                Buildings buildings = new Buildings();
                realEstates.setBuildings(buildings);
            }
            if (!alreadyConverted) {
                if (relatedBuildingREAI == null) {
                    // A newly emitted building gets the keys of its common lots, so lots shared
                    // with it are listed while its own lots are converted.
                    building = this.convertBuilding(realEstates, relatedBuilding, this.getCommonLotIds(relatedBuilding));
                } else {
                    building = this.convertBuilding(realEstates, relatedBuildingREAI, this.getCommonLotIds(relatedBuilding));
                }
            }
            // Records the building key for this unit so hasAlreadyProcessedBuildingUnit can later
            // skip the same unit and building pair.
            this.addProcessedBuildingUnit(buildingUnitREAI.getRealEstateID(), key);
            Set<Lot> relatedLots = this.collateralAssetItemManager.getRelatedLots(buildingUnitREAI);
            if (CollectionUtils.isEmpty(relatedLots)) {
                continue;
            }
            // Connect building unit with lot
            for (Lot relatedLot : relatedLots) {
                final LotREAI relatedLotREAI = getRelatedLotReai(relatedLot);
                boolean alreadyConvertedLot = false;
                LotId lotId = new LotId();
                // Lot keys are built the same way as in the other converters so processedLots
                // lookups agree across routes.
                if (relatedLotREAI == null) {
                    key = relatedLot.getRealEstateID();
                    if (relatedLot.getPropertyCertificate() == null && StringUtils.isNotEmpty(relatedLot.getCadastreTerritory())) {
                        key = relatedLot.getTechnicalKey();
                    }
                    if (this.processedLots.containsKey(key)) {
                        lotId.setEntityId(this.processedLots.get(key).toString());
                        alreadyConvertedLot = true;
                    } else {
                        lotId.setEntityId(relatedLot.getId().toString());
                        this.processedLots.put(key, relatedLot.getId());
                    }
                } else {
                    key = relatedLotREAI.getRealEstateID();
                    if (this.processedLots.containsKey(key)) {
                        lotId.setEntityId(this.processedLots.get(key).toString());
                        alreadyConvertedLot = true;
                    } else {
                        lotId.setEntityId(relatedLotREAI.getId().toString());
                        this.processedLots.put(key, relatedLotREAI.getId());
                    }
                }

                // A lot that counts as common for the building is added to the building's common
                // lots unless a lot id with the same entity id is already there.
                if (this.isCommonLot(relatedBuilding, relatedLot)) {
                    if (building.getCommonLots() == null) {
                        CommonLots commonLots = new CommonLots();
                        building.setCommonLots(commonLots);
                    }
                    if (!this.containsCommonLot(building.getCommonLots().getCommonLot(), lotId)) {
                        building.getCommonLots().getCommonLot().add(lotId);
                    }
                }
                if (realEstates.getLots() == null) {
                    Lots lots = new Lots();
                    realEstates.setLots(lots);
                }
                if (!alreadyConvertedLot) {
                    cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot lot = null;
                    if (relatedLotREAI == null) {
                        lot = this.convertLot(realEstates, relatedLot);
                    } else {
                        lot = this.convertLot(realEstates, relatedLotREAI, true);
                    }
                    // A newly emitted lot without a territory takes the mapped territory of the
                    // unit's property certificate when that is non-empty.
                    if (StringUtils.isEmpty(lot.getCadastreTerritory())) {
                        if (buildingUnitREAI.getPropertyCertificate() != null
                                && StringUtils.isNotEmpty(buildingUnitREAI.getPropertyCertificate().getCadastreTerritory())) {
                            lot.setCadastreTerritory(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreTerritory", buildingUnitREAI.getPropertyCertificate().getCadastreTerritory()));
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns the processedLots-style keys of the building's related lots that count as common, or
     * null when the building has no related lots. Callers skip common-lot handling on null.
     */
    private Set<String> getCommonLotIds(Building relatedBuilding) {
        Set<Lot> lots = this.collateralAssetManager.getRelatedLots(relatedBuilding);
        if (CollectionUtils.isEmpty(lots)) {
            return null;
        }
        Set<String> result = new HashSet<String>();
        for (RealEstate lot : lots) {
            if (!this.isCommonLot(relatedBuilding, lot)) {
                continue;
            }
            String id = lot.getRealEstateID();
            if (lot.getPropertyCertificate() == null && StringUtils.isNotEmpty(lot.getCadastreTerritory())) {
                id = lot.getTechnicalKey();
            }
            result.add(id);
        }
        return result;
    }

    /**
     * Example: a building with certificate "A" and territory "T" and a lot with "A" and "T" gives
     * true. A lot with "B" and "T" gives false. A lot with neither value is always counted as
     * common.
     */
    private boolean isCommonLot(RealEstate building, RealEstate lot) {
        if (StringUtils.isEmpty(lot.getOwnershipCertificateNumber()) && StringUtils.isEmpty(lot.getCadastreTerritory())) {
            return true;
        } else if (StringUtils.isEqual(building.getOwnershipCertificateNumber(), lot.getOwnershipCertificateNumber())
                && StringUtils.isEqual(building.getCadastreTerritory(), lot.getCadastreTerritory())) {
            return true;
        }
        return false;
    }

    // ===== BUILDING =====
    private void convertBuilding(RealEstates realEstates, RealEstatePledger pledger) {
        if (realEstates.getBuildings() == null) {
            Buildings buildings = new Buildings();
            realEstates.setBuildings(buildings);
        }
        final BuildingREAI buildingREAI = (BuildingREAI) pledger.getRealEstateAssetItem();
        // Skip buildings already converted through another CE
        if (!this.processedBuildings.containsKey(buildingREAI.getRealEstateID())) {
            this.convertBuilding(realEstates, buildingREAI, null);
        }
    }

    /**
     * Emits a building that has no asset item of its own, reached through a building unit. It
     * lists building numbers, related lots and common lots, and emits lots not yet recorded. The
     * building is recorded in processedBuildings only after its lots are handled.
     */
    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building convertBuilding(RealEstates realEstates, cz.talberia.colman.model.collateralsandassets.realestate.Building sourceBuilding, Set<String> commonLots) {
        cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building building = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building();

        if (StringUtils.isNotEmpty(sourceBuilding.getCadastreBuildingType())) {
            building.setCadastreBuildingType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreBuildingType", sourceBuilding.getCadastreBuildingType()));
        }
        building.setEntityId(sourceBuilding.getId().toString());
        BuildingNumbers buildingNumbers = new BuildingNumbers();
        if (StringUtils.isNotEmpty(sourceBuilding.getCadastreCityPart())) {
            buildingNumbers.setCadastreCityPart(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreCityPart", sourceBuilding.getCadastreCityPart()));
        }
        List<RealEstateBuildingNumber> numbers = EJBHelper.getInstance().getEjb(CollateralAssetManager.class).fetchBuildingNumbers(sourceBuilding);
        for (RealEstateBuildingNumber realEstateBuildingNumber : numbers) {
            BuildingNumber buildingNumber = new BuildingNumber();
            buildingNumber.setCadastreBuildingNumber(realEstateBuildingNumber.getCadastreBuildingNumber());
            buildingNumbers.getCadastreBuildingNumber().add(buildingNumber);
        }
        building.setCadastreBuildingNumbers(buildingNumbers);

        BuildingChoice buildingChoice = new BuildingChoice();
        buildingChoice.setBuilding(building);
        realEstates.getBuildings().getBuilding().add(buildingChoice);

        // Both keys are put first, so the get calls below never return null.
        Map<Boolean, Set<LotId>> partOfLots = new HashMap<Boolean, Set<LotId>>();
        partOfLots.put(true, new HashSet<LotId>());
        partOfLots.put(false, new HashSet<LotId>());

        // Check if connected lot is also connected with another CE
        for (Lot relatedLot : this.collateralAssetManager.getRelatedLots(sourceBuilding)) {
            final LotREAI relatedLotREAI = getRelatedLotReai(relatedLot);
            boolean alreadyConverted = false;

            LotId lotId = new LotId();
            String key;
            if (relatedLotREAI == null) {
                key = relatedLot.getRealEstateID();
                if (relatedLot.getPropertyCertificate() == null && StringUtils.isNotEmpty(relatedLot.getCadastreTerritory())) {
                    key = relatedLot.getTechnicalKey();
                }
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLot.getId().toString());
                    this.processedLots.put(key, relatedLot.getId());
                }
            } else {
                key = relatedLotREAI.getRealEstateID();
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLotREAI.getId().toString());
                    this.processedLots.put(key, relatedLotREAI.getId());
                }
            }

            // With common-lot keys given, the CommonLots element is created even if none of this
            // building's lots end up in it.
            if (CollectionUtils.isNotEmpty(commonLots)) {
                if (building.getCommonLots() == null) {
                    CommonLots commonLotsAdd = new CommonLots();
                    building.setCommonLots(commonLotsAdd);
                }
                if (commonLots.contains(key)) {
                    if (!this.containsCommonLot(building.getCommonLots().getCommonLot(), lotId)) {
                        building.getCommonLots().getCommonLot().add(lotId);
                    }
                }
            }
            // The part-of query is made with the lot's canonical id from processedLots, which the
            // key branches above always set. A TRUE answer for "W" puts the lot in the first set,
            // and otherwise a FALSE answer for "P" puts it in the second.
            if (Boolean.TRUE.equals(this.collateralAssetItemManager.isPartOfBuilding(sourceBuilding.getId(), this.processedLots.get(key), "W"))) {
                partOfLots.get(true).add(lotId);
            } else if (Boolean.FALSE.equals(this.collateralAssetItemManager.isPartOfBuilding(sourceBuilding.getId(), this.processedLots.get(key), "P"))) {
                partOfLots.get(false).add(lotId);
            }
            if (realEstates.getLots() == null) {
                Lots lots = new Lots();
                realEstates.setLots(lots);
            }
            if (!alreadyConverted) {
                if (relatedLotREAI == null) {
                    this.convertLot(realEstates, relatedLot);
                } else {
                    this.convertLot(realEstates, relatedLotREAI, true);
                }
            }
        }
        // When no lot is in the first set, every lot from the second set is listed. Otherwise only
        // one lot from the first set is listed, taken from a HashSet in no fixed order.
        if (CollectionUtils.isEmpty(partOfLots.get(true))) {
            building.getLots().addAll(partOfLots.get(false));
        } else {
            building.getLots().add(partOfLots.get(true).iterator().next());
        }

        this.addProcessedBuilding(sourceBuilding.getRealEstateID(), sourceBuilding.getId());

        return building;
    }

    /**
     * Emits a building from its own asset item, with building numbers from the item, related lots,
     * and common lots when keys are given. Lots are emitted when not yet recorded, and the
     * building is recorded after its lots.
     */
    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building convertBuilding(RealEstates realEstates, cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI buildingREAI, Set<String> commonLots) {
        cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building building = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building();

        if (StringUtils.isNotEmpty(buildingREAI.getCadastreBuildingType())) {
            building.setCadastreBuildingType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreBuildingType", buildingREAI.getCadastreBuildingType()));
        }
        building.setEntityId(buildingREAI.getId().toString());
        BuildingNumbers buildingNumbers = new BuildingNumbers();
        if (StringUtils.isNotEmpty(buildingREAI.getCadastreCityPart())) {
            buildingNumbers.setCadastreCityPart(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreCityPart", buildingREAI.getCadastreCityPart()));
        }
        List<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI> numbers = this.collateralAssetItemManager.fetchBuildingNumberREAIs(buildingREAI);
        for (RealEstateBuildingNumberREAI realEstateBuildingNumberREAI : numbers) {
            BuildingNumber buildingNumber = new BuildingNumber();
            buildingNumber.setCadastreBuildingNumber(realEstateBuildingNumberREAI.getCadastreBuildingNumber());
            buildingNumbers.getCadastreBuildingNumber().add(buildingNumber);
        }
        building.setCadastreBuildingNumbers(buildingNumbers);

        BuildingChoice buildingChoice = new BuildingChoice();
        buildingChoice.setBuilding(building);
        realEstates.getBuildings().getBuilding().add(buildingChoice);

        // Check if connected lot is also connected with another CE
        for (Lot relatedLot : this.collateralAssetItemManager.getRelatedLots(buildingREAI)) {
            final LotREAI relatedLotREAI = getRelatedLotReai(relatedLot);
            boolean alreadyConverted = false;

            LotId lotId = new LotId();
            String key;
            if (relatedLotREAI == null) {
                key = relatedLot.getRealEstateID();
                if (relatedLot.getPropertyCertificate() == null && StringUtils.isNotEmpty(relatedLot.getCadastreTerritory())) {
                    key = relatedLot.getTechnicalKey();
                }
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLot.getId().toString());
                    this.processedLots.put(key, relatedLot.getId());
                }
            } else {
                key = relatedLotREAI.getRealEstateID();
                if (this.processedLots.containsKey(key)) {
                    lotId.setEntityId(this.processedLots.get(key).toString());
                    alreadyConverted = true;
                } else {
                    lotId.setEntityId(relatedLotREAI.getId().toString());
                    this.processedLots.put(key, relatedLotREAI.getId());
                }
            }

            if (CollectionUtils.isNotEmpty(commonLots)) {
                if (building.getCommonLots() == null) {
                    CommonLots commonLotsAdd = new CommonLots();
                    building.setCommonLots(commonLotsAdd);
                }
                if (commonLots.contains(key)) {
                    if (!this.containsCommonLot(building.getCommonLots().getCommonLot(), lotId)) {
                        building.getCommonLots().getCommonLot().add(lotId);
                    }
                }
            }
            // Unlike the plain-building converter, the part-of query uses the related lot's own
            // id, and a TRUE answer for "P" lists the lot. Any other answer leaves it off the
            // building.
            if (Boolean.TRUE.equals(this.collateralAssetItemManager.isPartOfBuilding(buildingREAI.getId(), relatedLot.getId(), "P"))) {
                building.getLots().add(lotId);
            }
            if (realEstates.getLots() == null) {
                Lots lots = new Lots();
                realEstates.setLots(lots);
            }
            if (!alreadyConverted) {
                if (relatedLotREAI == null) {
                    this.convertLot(realEstates, relatedLot);
                } else {
                    this.convertLot(realEstates, relatedLotREAI, true);
                }
            }
        }

        this.addProcessedBuilding(buildingREAI.getRealEstateID(), buildingREAI.getId());

        return building;
    }

    /**
     * Returns the lot's asset item only when the lot is saved and the item exists, is saved and is
     * a lot item. Otherwise it returns null and the plain lot is used.
     */
    private LotREAI getRelatedLotReai(final Lot lot) {
        if (lot == null || lot.getId() == null) {
            return null;
        }
        RealEstateAssetItem reai = this.collateralAssetItemManager.getREAIOfRealEstate(lot);
        if (reai == null || reai.getId() == null || !(reai instanceof LotREAI)) {
            return null;
        }
        return (LotREAI) reai;
    }

    /**
     * Same rule as for lots: null unless the building is saved and its item is a saved building
     * item.
     */
    private BuildingREAI getRelatedBuildingReai(final Building building) {
        if (building == null || building.getId() == null) {
            return null;
        }
        RealEstateAssetItem reai = this.collateralAssetItemManager.getREAIOfRealEstate(building);
        if (reai == null || reai.getId() == null || !(reai instanceof BuildingREAI)) {
            return null;
        }
        return (BuildingREAI) reai;
    }

    private LotREAI getRelatedLotReai(BuildingREAI buildingREAI) {
        if (buildingREAI == null || buildingREAI.getId() == null) {
            return null;
        }
        Set<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI> relationships = this.collateralAssetItemManager.fetchRealEstateRelationshipREAIFroms(buildingREAI.getId());
        for (RealEstateRelationshipREAI relationshipREAI : relationships) {
            if (relationshipREAI != null
                    && relationshipREAI.getRealEstateTo() != null
                    && relationshipREAI.getRealEstateTo() instanceof cz.talberia.colman.model.collateralsandassets.realestate.Lot) {
                RealEstateAssetItem reai = this.collateralAssetItemManager.getREAIOfRealEstate((cz.talberia.colman.model.collateralsandassets.realestate.Lot) relationshipREAI.getRealEstateTo());
                if (reai != null && reai.getId() != null && reai instanceof LotREAI) {
                    return (LotREAI) reai;
                }
            }
        }
        return null;
    }

    /**
     * Searches the ids in list order and returns the first emitted building whose entity id
     * matches, or null. The Buildings container must already exist.
     */
    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Building getConvertedBuilding(RealEstates realEstates, List<Long> buildingIds) {
        for (Long id : buildingIds) {
            for (BuildingChoice buildingChoice : realEstates.getBuildings().getBuilding()) {
                if (id.toString().equals(buildingChoice.getBuilding().getEntityId())) {
                    return buildingChoice.getBuilding();
                }
            }
        }
        return null;
    }

    private BuildingUnit getConvertedBuildingUnit(RealEstates realEstates, List<Long> buildingUnitIds) {
        for (Long id : buildingUnitIds) {
            for (BuildingUnitChoice buildingUnitChoice : realEstates.getBuildingUnits().getBuildingUnit()) {
                if (id.toString().equals(buildingUnitChoice.getBuildingUnit().getEntityId())) {
                    return buildingUnitChoice.getBuildingUnit();
                }
            }
        }
        return null;
    }

    /**
     * Returns false for an unseen unit and true for a seen unit without related buildings.
     * Otherwise it returns true only if a current related building key is among those recorded.
     * Example: the unit was recorded with ["B1"] and a related building now resolves to "B1", so
     * the unit is skipped.
     */
    private boolean hasAlreadyProcessedBuildingUnit(BuildingUnitREAI buildingUnit) {
        if (!this.processedBuildingUnits.containsKey(buildingUnit.getRealEstateID())) {
            return false;
        }
        Set<Building> relatedBuildings = this.collateralAssetItemManager.getRelatedBuildings(buildingUnit);
        if (CollectionUtils.isEmpty(relatedBuildings)) {
            return true;
        }
        List<String> buildings = this.processedBuildingUnits.get(buildingUnit.getRealEstateID());
        for (Building relatedBuilding : relatedBuildings) {
            final BuildingREAI relatedBuildingREAI = getRelatedBuildingReai(relatedBuilding);
            // The key checked is the building item's real estate ID when the building has an item,
            // and the plain building's otherwise, matching how convertBuildingUnit recorded it.
            if (relatedBuildingREAI == null) {
                if (buildings.contains(relatedBuilding.getRealEstateID())) {
                    return true;
                }
            } else {
                if (buildings.contains(relatedBuildingREAI.getRealEstateID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Duplicates are judged by entity id text, not object identity. A null list or null lot gives
     * false, and null entries are skipped.
     */
    private boolean containsCommonLot(List<LotId> commonLots, LotId commonLot) {
        if (commonLots == null || commonLot == null) {
            return false;
        }
        for (LotId lotId : commonLots) {
            if (lotId == null) {
                continue;
            }
            if (StringUtils.isEqual(lotId.getEntityId(), commonLot.getEntityId())) {
                return true;
            }
        }
        return false;
    }

    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot getConvertedLot(RealEstates realEstates, cz.talberia.colman.model.collateralsandassets.realestate.LotREAI reai) {
        for (LotChoice lotChoice : realEstates.getLots().getLot()) {
            if (reai.getId().toString().equals(lotChoice.getLot().getEntityId())) {
                return lotChoice.getLot();
            }
        }
        return null;
    }

    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot getConvertedLot(RealEstates realEstates, cz.talberia.colman.model.collateralsandassets.realestate.Lot lot) {
        for (LotChoice lotChoice : realEstates.getLots().getLot()) {
            if (lot.getId().toString().equals(lotChoice.getLot().getEntityId())) {
                return lotChoice.getLot();
            }
        }
        return null;
    }

    /**
     * Linear scan by entity id. The construction rights container must exist, which the caller
     * ensures.
     */
    private boolean containsConstructionRightREAI(RealEstates realEstates, final ConstructionRightREAI reai) {
        for (ConstructionRight constructionRight : realEstates.getConstructionRights().getConstructionRight()) {
            if (reai.getId().toString().equals(constructionRight.getEntityId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips a lot whose real estate ID was already recorded, for example as a related lot of a
     * building or construction right.
     */
    private void convertLot(RealEstates realEstates, RealEstatePledger pledger) {
        if (realEstates.getLots() == null) {
            Lots lots = new Lots();
            realEstates.setLots(lots);
        }
        final LotREAI lotREAI = (LotREAI) pledger.getRealEstateAssetItem();
        // Check if connected lot is also connected with another CE
        if (!this.processedLots.containsKey(lotREAI.getRealEstateID())) {
            // A directly pledged lot is converted without the connection flag, so it gets no
            // default numbering type.
            this.convertLot(realEstates, lotREAI, false);
        }
    }

    /**
     * Emits a lot from its asset item and records it in processedLots under the item's real estate
     * ID. When a caller already recorded that key, the same pair is put again.
     */
    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot convertLot(RealEstates realEstates, LotREAI lotREAI, boolean hasConnection) {
        cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot lot = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot();

        if (StringUtils.isNotEmpty(lotREAI.getCadastreLotNumberAdditional())) {
            lot.setCadastreLotNumberAdditional(lotREAI.getCadastreLotNumberAdditional());
        }
        lot.setCadastreLotNumberMain(lotREAI.getCadastreLotNumberMain());
        if (StringUtils.isNotEmpty(lotREAI.getCadastreLotEvidenceType())) {
            ENCadastreLotType enCadastreLotType = null;
            try {
                CodeElement cadastreLotEvidenceType = this.codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_CadastreLotEvidenceType", lotREAI.getCadastreLotEvidenceType(), "cscollateral");
                // The lot type is the enum constant named by the element description after the
                // "EN_CadastreLotType:" marker is removed. An unknown name or a failing lookup
                // throws, and the catch leaves the type unset.
                if (cadastreLotEvidenceType != null
                        && StringUtils.isNotEmpty(cadastreLotEvidenceType.getDescription())
                        && cadastreLotEvidenceType.getDescription().contains("EN_CadastreLotType:")) {
                    String cadastreLotEvidenceTypeValue = cadastreLotEvidenceType.getDescription().replace("EN_CadastreLotType:", "");
                    enCadastreLotType = ENCadastreLotType.valueOf(cadastreLotEvidenceTypeValue);
                    lot.setCadastreLotType(enCadastreLotType);
                }
            } catch (Exception e) {
                // an unknown evidence type leaves the lot type unset
            }
        }
        // A mapped numbering type is used when the item has one. Otherwise "2" is used only for
        // lots reached through another real estate.
        if (StringUtils.isNotEmpty(lotREAI.getCadastreLotNumberingType())) {
            lot.setCadastreLotNumberingType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLotNumberingType", lotREAI.getCadastreLotNumberingType()));
        } else if (hasConnection) {
            lot.setCadastreLotNumberingType("2");
        }
        if (StringUtils.isNotEmpty(lotREAI.getCadastreTerritory())) {
            lot.setCadastreTerritory(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreTerritory", lotREAI.getCadastreTerritory()));
        }
        // When the lot's own territory is empty or maps to an empty value, the property
        // certificate's territory is mapped instead.
        if (StringUtils.isEmpty(lot.getCadastreTerritory()) && lotREAI.getPropertyCertificate() != null) {
            String cadastreTerritory = lotREAI.getPropertyCertificate().getCadastreTerritory();
            if (StringUtils.isNotEmpty(cadastreTerritory)) {
                lot.setCadastreTerritory(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreTerritory", cadastreTerritory));
            }
        }
        lot.setEntityId(lotREAI.getId().toString());
        // LotSim evid
        LotSimplifiedEvidenceREAI lotSimplifiedEvidenceREAI = lotREAI.getLotSimEvidenceReai();
        if (lotSimplifiedEvidenceREAI != null) {
            LotSimplifiedEvidence lotSimplifiedEvidence = new LotSimplifiedEvidence();
            if (StringUtils.isNotEmpty(lotSimplifiedEvidenceREAI.getCadastreLotOrigin())) {
                lotSimplifiedEvidence.setCadastreLotOrigin(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLotOrigin", lotSimplifiedEvidenceREAI.getCadastreLotOrigin()));
            }
            if (lotSimplifiedEvidenceREAI.getLotPart() != null) {
                lotSimplifiedEvidence.setLotPart(lotSimplifiedEvidenceREAI.getLotPart());
            }
            if (StringUtils.isNotEmpty(lotSimplifiedEvidenceREAI.getOriginalCadastreTerritory())) {
                lotSimplifiedEvidence.setOriginalCadastreTerritory(lotSimplifiedEvidenceREAI.getOriginalCadastreTerritory());
            }
            lot.setLotSimplifiedEvidence(lotSimplifiedEvidence);
        }

        // ADD LOTCHOICE
        LotChoice lotChoice = new LotChoice();
        lotChoice.setLot(lot);
        realEstates.getLots().getLot().add(lotChoice);
        // AS PROCESSED
        this.processedLots.put(lotREAI.getRealEstateID(), lotREAI.getId());
        return lot;
    }

    /**
     * Emits a lot that has no asset item. It does not record itself in processedLots, so callers
     * record its key before calling. A missing numbering type always becomes "2".
     */
    private cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot convertLot(RealEstates realEstates, Lot sourceLot) {
        cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot lot = new cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal.Lot();

        if (StringUtils.isNotEmpty(sourceLot.getCadastreLotNumberAdditional())) {
            lot.setCadastreLotNumberAdditional(sourceLot.getCadastreLotNumberAdditional());
        }
        lot.setCadastreLotNumberMain(sourceLot.getCadastreLotNumberMain());
        if (StringUtils.isNotEmpty(sourceLot.getCadastreLotEvidenceType())) {
            ENCadastreLotType enCadastreLotType = null;
            try {
                CodeElement cadastreLotEvidenceType = this.codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_CadastreLotEvidenceType", sourceLot.getCadastreLotEvidenceType(), "cscollateral");
                if (cadastreLotEvidenceType != null
                        && StringUtils.isNotEmpty(cadastreLotEvidenceType.getDescription())
                        && cadastreLotEvidenceType.getDescription().contains("EN_CadastreLotType:")) {
                    String cadastreLotEvidenceTypeValue = cadastreLotEvidenceType.getDescription().replace("EN_CadastreLotType:", "");
                    enCadastreLotType = ENCadastreLotType.valueOf(cadastreLotEvidenceTypeValue);
                    lot.setCadastreLotType(enCadastreLotType);
                }
            } catch (Exception e) {
                // an unknown evidence type leaves the lot type unset
            }
        }

        if (StringUtils.isNotEmpty(sourceLot.getCadastreLotNumberingType())) {
            lot.setCadastreLotNumberingType(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLotNumberingType", sourceLot.getCadastreLotNumberingType()));
        } else {
            lot.setCadastreLotNumberingType("2");
        }
        if (StringUtils.isNotEmpty(sourceLot.getCadastreTerritory())) {
            lot.setCadastreTerritory(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreTerritory", sourceLot.getCadastreTerritory()));
        }
        if (StringUtils.isEmpty(lot.getCadastreTerritory()) && sourceLot.getPropertyCertificate() != null) {
            String cadastreTerritory = sourceLot.getPropertyCertificate().getCadastreTerritory();
            if (StringUtils.isNotEmpty(cadastreTerritory)) {
                lot.setCadastreTerritory(this.codeTableMapManager.getMappedValue("CDM", "CBCOL_CadastreTerritory", cadastreTerritory));
            }
        }
        lot.setEntityId(sourceLot.getId().toString());
        // LotSim evid
        cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence sourceEvidence = sourceLot.getLotSimplifiedEvidence();
        if (sourceEvidence != null) {
            LotSimplifiedEvidence lotSimplifiedEvidence = new LotSimplifiedEvidence();
            if (StringUtils.isNotEmpty(sourceEvidence.getCadastreLotOrigin())) {
                lotSimplifiedEvidence.setCadastreLotOrigin(this.codeTableMapManager.getMappedValue(CODE_TABLE_MAP_SYSTEM_CODE, "CBCOL_CadastreLotOrigin", sourceEvidence.getCadastreLotOrigin()));
            }
            if (sourceEvidence.getLotPart() != null) {
                lotSimplifiedEvidence.setLotPart(sourceEvidence.getLotPart());
            }
            if (StringUtils.isNotEmpty(sourceEvidence.getOriginalCadastreTerritory())) {
                lotSimplifiedEvidence.setOriginalCadastreTerritory(sourceEvidence.getOriginalCadastreTerritory());
            }
            lot.setLotSimplifiedEvidence(lotSimplifiedEvidence);
        }

        // ADD LOTCHOICE
        LotChoice lotChoice = new LotChoice();
        lotChoice.setLot(lot);
        realEstates.getLots().getLot().add(lotChoice);
        return lot;
    }

    /**
     * Converts using the JVM default time zone. A null date gives null, and any failure while
     * creating the XML calendar also gives null, which callers then store as the field value.
     */
    private XMLGregorianCalendar convertDateToXmlGregorianCalendar(Date date) {
        if (date == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        XMLGregorianCalendar result = null;
        try {
            result = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (Exception e) {

        }
        return result;
    }

}
