package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Building createBuilding() {
        return new Building();
    }

    public BuildingUnit createBuildingUnit() {
        return new BuildingUnit();
    }

    public CadastreBuildingNumber createCadastreBuildingNumber() {
        return new CadastreBuildingNumber();
    }

    public CadastreBuildingNumbers createCadastreBuildingNumbers() {
        return new CadastreBuildingNumbers();
    }

    public CadastreDocument createCadastreDocument() {
        return new CadastreDocument();
    }

    public CadastreDocuments createCadastreDocuments() {
        return new CadastreDocuments();
    }

    public Client createClient() {
        return new Client();
    }

    public Clients createClients() {
        return new Clients();
    }

    public ConstructionRight createConstructionRight() {
        return new ConstructionRight();
    }

    public ConstructionRightUsage createConstructionRightUsage() {
        return new ConstructionRightUsage();
    }

    public ConstructionRightUsages createConstructionRightUsages() {
        return new ConstructionRightUsages();
    }

    public ContactPurpose createContactPurpose() {
        return new ContactPurpose();
    }

    public FunctionalUnitItems createFunctionalUnitItems() {
        return new FunctionalUnitItems();
    }

    public GetREAssetDataResponse createGetREAssetDataResponse() {
        return new GetREAssetDataResponse();
    }

    public LegalOrganization createLegalOrganization() {
        return new LegalOrganization();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotSimplifiedEvidence createLotSimplifiedEvidence() {
        return new LotSimplifiedEvidence();
    }

    public OtherRealEstates createOtherRealEstates() {
        return new OtherRealEstates();
    }

    public OwnershipCertificate createOwnershipCertificate() {
        return new OwnershipCertificate();
    }

    public OwnershipCertificateContainer createOwnershipCertificateContainer() {
        return new OwnershipCertificateContainer();
    }

    public OwnershipCertificateDocument createOwnershipCertificateDocument() {
        return new OwnershipCertificateDocument();
    }

    public OwnershipCertificateEntries createOwnershipCertificateEntries() {
        return new OwnershipCertificateEntries();
    }

    public OwnershipCertificateEntry createOwnershipCertificateEntry() {
        return new OwnershipCertificateEntry();
    }

    public OwnershipCertificateEntryRealEstateLink createOwnershipCertificateEntryRealEstateLink() {
        return new OwnershipCertificateEntryRealEstateLink();
    }

    public OwnershipCertificateEntryRealEstateLinks createOwnershipCertificateEntryRealEstateLinks() {
        return new OwnershipCertificateEntryRealEstateLinks();
    }

    public OwnershipCertificateId createOwnershipCertificateId() {
        return new OwnershipCertificateId();
    }

    public OwnershipCertificateRef createOwnershipCertificateRef() {
        return new OwnershipCertificateRef();
    }

    public OwnershipCertificates createOwnershipCertificates() {
        return new OwnershipCertificates();
    }

    public ParentRealEstateRef createParentRealEstateRef() {
        return new ParentRealEstateRef();
    }

    public Party createParty() {
        return new Party();
    }

    public Person createPerson() {
        return new Person();
    }

    public PostalAddress createPostalAddress() {
        return new PostalAddress();
    }

    public PostalAddresses createPostalAddresses() {
        return new PostalAddresses();
    }

    public PushEvaluationStateResponse createPushEvaluationStateResponse() {
        return new PushEvaluationStateResponse();
    }

    public REAIBuilding createREAIBuilding() {
        return new REAIBuilding();
    }

    public REAIBuildingUnit createREAIBuildingUnit() {
        return new REAIBuildingUnit();
    }

    public REAIConstructionRight createREAIConstructionRight() {
        return new REAIConstructionRight();
    }

    public REAILot createREAILot() {
        return new REAILot();
    }

    public REAINonExistentBuilding createREAINonExistentBuilding() {
        return new REAINonExistentBuilding();
    }

    public REAINonExistentBuildingUnit createREAINonExistentBuildingUnit() {
        return new REAINonExistentBuildingUnit();
    }

    public REAINonRegisteredRealEstate createREAINonRegisteredRealEstate() {
        return new REAINonRegisteredRealEstate();
    }

    public REAIPlannedLot createREAIPlannedLot() {
        return new REAIPlannedLot();
    }

    public RealEstate createRealEstate() {
        return new RealEstate();
    }

    public RealEstateAssetItem createRealEstateAssetItem() {
        return new RealEstateAssetItem();
    }

    public RealEstateId createRealEstateId() {
        return new RealEstateId();
    }

    public RealEstatePledge createRealEstatePledge() {
        return new RealEstatePledge();
    }

    public RealEstatePledger createRealEstatePledger() {
        return new RealEstatePledger();
    }

    public RealEstatePledges createRealEstatePledges() {
        return new RealEstatePledges();
    }

    public RealEstateProtection createRealEstateProtection() {
        return new RealEstateProtection();
    }

    public RealEstateProtections createRealEstateProtections() {
        return new RealEstateProtections();
    }

    public RealEstateRelationship createRealEstateRelationship() {
        return new RealEstateRelationship();
    }

    public RealEstateRelationships createRealEstateRelationships() {
        return new RealEstateRelationships();
    }

    public RealEstateShare createRealEstateShare() {
        return new RealEstateShare();
    }

    public RealEstateShares createRealEstateShares() {
        return new RealEstateShares();
    }

    public RealEstates createRealEstates() {
        return new RealEstates();
    }

    public SJM createSJM() {
        return new SJM();
    }
}
