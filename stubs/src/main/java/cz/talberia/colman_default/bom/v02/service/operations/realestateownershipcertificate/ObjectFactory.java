package cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate;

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

    public LegalOrganization createLegalOrganization() {
        return new LegalOrganization();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotSimplifiedEvidence createLotSimplifiedEvidence() {
        return new LotSimplifiedEvidence();
    }

    public NonRootRealEstates createNonRootRealEstates() {
        return new NonRootRealEstates();
    }

    public OwnershipCertificate createOwnershipCertificate() {
        return new OwnershipCertificate();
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

    public Party createParty() {
        return new Party();
    }

    public PartyContactMechanisms createPartyContactMechanisms() {
        return new PartyContactMechanisms();
    }

    public Person createPerson() {
        return new Person();
    }

    public PostalAddress createPostalAddress() {
        return new PostalAddress();
    }

    public RealEstate createRealEstate() {
        return new RealEstate();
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
}
