package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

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

    public BuildingUnits createBuildingUnits() {
        return new BuildingUnits();
    }

    public Buildings createBuildings() {
        return new Buildings();
    }

    public CSClient createCSClient() {
        return new CSClient();
    }

    public ConstructionRight createConstructionRight() {
        return new ConstructionRight();
    }

    public ConstructionRights createConstructionRights() {
        return new ConstructionRights();
    }

    public Document createDocument() {
        return new Document();
    }

    public GetLVRequest createGetLVRequest() {
        return new GetLVRequest();
    }

    public GetLVResponse createGetLVResponse() {
        return new GetLVResponse();
    }

    public GetNotificationMessagesRequest createGetNotificationMessagesRequest() {
        return new GetNotificationMessagesRequest();
    }

    public GetNotificationMessagesResponse createGetNotificationMessagesResponse() {
        return new GetNotificationMessagesResponse();
    }

    public GetRealEstatesByCadastreProcedureRequest createGetRealEstatesByCadastreProcedureRequest() {
        return new GetRealEstatesByCadastreProcedureRequest();
    }

    public GetRealEstatesByCadastreProcedureResponse createGetRealEstatesByCadastreProcedureResponse() {
        return new GetRealEstatesByCadastreProcedureResponse();
    }

    public IdentificationLot createIdentificationLot() {
        return new IdentificationLot();
    }

    public Lot createLot() {
        return new Lot();
    }

    public LotList createLotList() {
        return new LotList();
    }

    public Lots createLots() {
        return new Lots();
    }

    public OwnershipCertificateReport createOwnershipCertificateReport() {
        return new OwnershipCertificateReport();
    }

    public OwnershipCertificateSearch createOwnershipCertificateSearch() {
        return new OwnershipCertificateSearch();
    }

    public ProposalId createProposalId() {
        return new ProposalId();
    }

    public RegisterProposalAsyncRequest createRegisterProposalAsyncRequest() {
        return new RegisterProposalAsyncRequest();
    }

    public RegisterProposalAsyncResponse createRegisterProposalAsyncResponse() {
        return new RegisterProposalAsyncResponse();
    }
}
