package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AbstractParty createAbstractParty() {
        return new AbstractParty();
    }

    public ActingPerson createActingPerson() {
        return new ActingPerson();
    }

    public AddressForeign createAddressForeign() {
        return new AddressForeign();
    }

    public AddressInCR createAddressInCR() {
        return new AddressInCR();
    }

    public Attachment createAttachment() {
        return new Attachment();
    }

    public Attachments createAttachments() {
        return new Attachments();
    }

    public BankAccount createBankAccount() {
        return new BankAccount();
    }

    public Building createBuilding() {
        return new Building();
    }

    public BuildingChoice createBuildingChoice() {
        return new BuildingChoice();
    }

    public BuildingId createBuildingId() {
        return new BuildingId();
    }

    public BuildingNumber createBuildingNumber() {
        return new BuildingNumber();
    }

    public BuildingNumbers createBuildingNumbers() {
        return new BuildingNumbers();
    }

    public BuildingUnit createBuildingUnit() {
        return new BuildingUnit();
    }

    public BuildingUnitChoice createBuildingUnitChoice() {
        return new BuildingUnitChoice();
    }

    public BuildingUnits createBuildingUnits() {
        return new BuildingUnits();
    }

    public Buildings createBuildings() {
        return new Buildings();
    }

    public CadastreProposal createCadastreProposal() {
        return new CadastreProposal();
    }

    public CollateralRight createCollateralRight() {
        return new CollateralRight();
    }

    public CommonLots createCommonLots() {
        return new CommonLots();
    }

    public ConstructionRight createConstructionRight() {
        return new ConstructionRight();
    }

    public ConstructionRights createConstructionRights() {
        return new ConstructionRights();
    }

    public ContactParty createContactParty() {
        return new ContactParty();
    }

    public Debt createDebt() {
        return new Debt();
    }

    public Debts createDebts() {
        return new Debts();
    }

    public DeedChoice createDeedChoice() {
        return new DeedChoice();
    }

    public Deeds createDeeds() {
        return new Deeds();
    }

    public LegalNote createLegalNote() {
        return new LegalNote();
    }

    public LegalOrganization createLegalOrganization() {
        return new LegalOrganization();
    }

    public LegalRelationChoice createLegalRelationChoice() {
        return new LegalRelationChoice();
    }

    public LegalRelationDelete createLegalRelationDelete() {
        return new LegalRelationDelete();
    }

    public LegalRelations createLegalRelations() {
        return new LegalRelations();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotChoice createLotChoice() {
        return new LotChoice();
    }

    public LotId createLotId() {
        return new LotId();
    }

    public LotSimplifiedEvidence createLotSimplifiedEvidence() {
        return new LotSimplifiedEvidence();
    }

    public Lots createLots() {
        return new Lots();
    }

    public Notes createNotes() {
        return new Notes();
    }

    public OtherDeed createOtherDeed() {
        return new OtherDeed();
    }

    public Parties createParties() {
        return new Parties();
    }

    public PartyChoice createPartyChoice() {
        return new PartyChoice();
    }

    public PartyDetail createPartyDetail() {
        return new PartyDetail();
    }

    public PartyDetailWithShare createPartyDetailWithShare() {
        return new PartyDetailWithShare();
    }

    public PartyDetails createPartyDetails() {
        return new PartyDetails();
    }

    public PartyDetailsWithShare createPartyDetailsWithShare() {
        return new PartyDetailsWithShare();
    }

    public PartyId createPartyId() {
        return new PartyId();
    }

    public PartyRole createPartyRole() {
        return new PartyRole();
    }

    public PartyRoles createPartyRoles() {
        return new PartyRoles();
    }

    public Person createPerson() {
        return new Person();
    }

    public PersonalIdChoice createPersonalIdChoice() {
        return new PersonalIdChoice();
    }

    public PersonalIdValue createPersonalIdValue() {
        return new PersonalIdValue();
    }

    public PostalAddressChoice createPostalAddressChoice() {
        return new PostalAddressChoice();
    }

    public ProposalId createProposalId() {
        return new ProposalId();
    }

    public RealEstateDetailWithShare createRealEstateDetailWithShare() {
        return new RealEstateDetailWithShare();
    }

    public RealEstateDetailsWithShare createRealEstateDetailsWithShare() {
        return new RealEstateDetailsWithShare();
    }

    public RealEstateId createRealEstateId() {
        return new RealEstateId();
    }

    public RealEstates createRealEstates() {
        return new RealEstates();
    }

    public TypedDeed createTypedDeed() {
        return new TypedDeed();
    }

    public TypedLegalRelation createTypedLegalRelation() {
        return new TypedLegalRelation();
    }
}
