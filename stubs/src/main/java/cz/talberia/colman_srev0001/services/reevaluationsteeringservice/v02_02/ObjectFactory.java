/*
 * JAXB consults this registry to create each bound type of this package. Every method returns a
 * fresh, empty instance with no fields set, so callers fill in values afterwards.
 */
package cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02;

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

    public CommunityProperty createCommunityProperty() {
        return new CommunityProperty();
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

    public EvaluationState createEvaluationState() {
        return new EvaluationState();
    }

    public Evaluations createEvaluations() {
        return new Evaluations();
    }

    public Evaluator createEvaluator() {
        return new Evaluator();
    }

    public EvaluatorId createEvaluatorId() {
        return new EvaluatorId();
    }

    public FunctionalUnit createFunctionalUnit() {
        return new FunctionalUnit();
    }

    public FunctionalUnitItems createFunctionalUnitItems() {
        return new FunctionalUnitItems();
    }

    public GetEvaluationResultRequest createGetEvaluationResultRequest() {
        return new GetEvaluationResultRequest();
    }

    public GetEvaluationResultResponse createGetEvaluationResultResponse() {
        return new GetEvaluationResultResponse();
    }

    public Gpslocation createGpslocation() {
        return new Gpslocation();
    }

    public LegacyBuilding createLegacyBuilding() {
        return new LegacyBuilding();
    }

    public LegacyBuildingUnit createLegacyBuildingUnit() {
        return new LegacyBuildingUnit();
    }

    public LegacyConstructionRight createLegacyConstructionRight() {
        return new LegacyConstructionRight();
    }

    public LegacyConstructionRightUsage createLegacyConstructionRightUsage() {
        return new LegacyConstructionRightUsage();
    }

    public LegacyConstructionRightUsages createLegacyConstructionRightUsages() {
        return new LegacyConstructionRightUsages();
    }

    public LegacyIdSimplyfiedEvidence createLegacyIdSimplyfiedEvidence() {
        return new LegacyIdSimplyfiedEvidence();
    }

    public LegacyLot createLegacyLot() {
        return new LegacyLot();
    }

    public LegacyLotBuildings createLegacyLotBuildings() {
        return new LegacyLotBuildings();
    }

    public LegacyLots createLegacyLots() {
        return new LegacyLots();
    }

    public LegacyOwnershipCertificate createLegacyOwnershipCertificate() {
        return new LegacyOwnershipCertificate();
    }

    public LegacyOwnershipCertificates createLegacyOwnershipCertificates() {
        return new LegacyOwnershipCertificates();
    }

    public LegacyRealEstate createLegacyRealEstate() {
        return new LegacyRealEstate();
    }

    public LegacyRealEstates createLegacyRealEstates() {
        return new LegacyRealEstates();
    }

    public LegacyRelatedOwnershipCertificate createLegacyRelatedOwnershipCertificate() {
        return new LegacyRelatedOwnershipCertificate();
    }

    public LegalOrganization createLegalOrganization() {
        return new LegalOrganization();
    }

    public LinkEvaluation createLinkEvaluation() {
        return new LinkEvaluation();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotBuilding createLotBuilding() {
        return new LotBuilding();
    }

    public LotSimplifiedEvidence createLotSimplifiedEvidence() {
        return new LotSimplifiedEvidence();
    }

    public NonExistendBuilding createNonExistendBuilding() {
        return new NonExistendBuilding();
    }

    public NonExistentBuildingUnit createNonExistentBuildingUnit() {
        return new NonExistentBuildingUnit();
    }

    public NonRegisteredRealEstate createNonRegisteredRealEstate() {
        return new NonRegisteredRealEstate();
    }

    public NonRegisteredRealEstatesLegacy createNonRegisteredRealEstatesLegacy() {
        return new NonRegisteredRealEstatesLegacy();
    }

    public NonRootRealEstates createNonRootRealEstates() {
        return new NonRootRealEstates();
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

    public PartyContactMechanisms createPartyContactMechanisms() {
        return new PartyContactMechanisms();
    }

    public Person createPerson() {
        return new Person();
    }

    public PlannedLot createPlannedLot() {
        return new PlannedLot();
    }

    public PostalAddress createPostalAddress() {
        return new PostalAddress();
    }

    public PushEvaluationLinkInfoRequest createPushEvaluationLinkInfoRequest() {
        return new PushEvaluationLinkInfoRequest();
    }

    public PushEvaluationLinkInfoResponse createPushEvaluationLinkInfoResponse() {
        return new PushEvaluationLinkInfoResponse();
    }

    public RealEstate createRealEstate() {
        return new RealEstate();
    }

    public RealEstateAssetItem createRealEstateAssetItem() {
        return new RealEstateAssetItem();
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

    public RealEstateRelationshipsFrom createRealEstateRelationshipsFrom() {
        return new RealEstateRelationshipsFrom();
    }

    public RealEstateRisk createRealEstateRisk() {
        return new RealEstateRisk();
    }

    public RealEstateShare createRealEstateShare() {
        return new RealEstateShare();
    }

    public RealEstateShares createRealEstateShares() {
        return new RealEstateShares();
    }

    public RealEstateTo createRealEstateTo() {
        return new RealEstateTo();
    }

    public RealEstates createRealEstates() {
        return new RealEstates();
    }

    public RelatedOwnershipCertificate createRelatedOwnershipCertificate() {
        return new RelatedOwnershipCertificate();
    }

    public Risks createRisks() {
        return new Risks();
    }

    public SpzResult createSpzResult() {
        return new SpzResult();
    }

    public Supervision createSupervision() {
        return new Supervision();
    }

    public Supervizor createSupervizor() {
        return new Supervizor();
    }
}
