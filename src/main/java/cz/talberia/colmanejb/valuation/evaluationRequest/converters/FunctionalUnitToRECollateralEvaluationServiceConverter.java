/*
 * Converts a Hibernate-loaded functional unit and the real-estate graph behind it into the
 * evaluation-service FunctionalUnit type, built mostly through the service ObjectFactory. The
 * two-argument convert fills the scalar fields, then clients, then ownership certificates, then
 * functional unit items, then other real estates, and that order matters. Converting certificate
 * shares records XML parties in the parties map, which pledges later search. Converting
 * certificates also refills processedNonRootRealEstates, which the other-real-estates step reads.
 * Non-root real estates, those without a property certificate, are found through certificate
 * entries and by a depth-first walk over real estate relationships.
 */
package cz.talberia.colmanejb.valuation.evaluationRequest.converters;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.CadastreBuildingNumber;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.CadastreBuildingNumbers;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.CadastreDocument;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.CadastreDocuments;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Client;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Clients;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ConstructionRightUsages;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ContactPurpose;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnitItems;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.LegalOrganization;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.LotSimplifiedEvidence;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ObjectFactory;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OtherRealEstates;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificate;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateContainer;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateDocument;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateEntries;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateEntry;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateEntryRealEstateLinks;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateId;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificateRef;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.OwnershipCertificates;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ParentRealEstateRef;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Party;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PostalAddress;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.PostalAddresses;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAIBuilding;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAIBuildingUnit;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAIConstructionRight;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAILot;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAINonExistentBuilding;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAINonExistentBuildingUnit;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAINonRegisteredRealEstate;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.REAIPlannedLot;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateAssetItem;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateId;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstatePledge;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstatePledges;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateProtections;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateRelationships;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateShares;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstates;
import cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.SJM;
import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonExistentBuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PlannedLot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtection;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman_clm0003.cdm.v02.crossdomain.enumerations.ENRealEstateRelationshipType;
import cz.talberia.colman_clm0003.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import cz.talberia.colman_clm0003.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.proxy.HibernateProxy;

/**
 * The annotation names the model FunctionalUnit as source and the service FunctionalUnit as
 * destination. An instance carries state between the steps of a conversion in
 * processedNonRootRealEstates and parties, so conversions on the same instance must not overlap.
 */
@ModelConverter(sourceClass = FunctionalUnit.class, destinationClass = cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit.class)
public class FunctionalUnitToRECollateralEvaluationServiceConverter extends AbstractConverter implements InterfaceConverter<FunctionalUnit, cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit> {

    /**
     * Creates every XML element of the result except the top-level FunctionalUnit and the two
     * fraction types, which are built with new.
     */
    private ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Refilled by getXMLNonRootRealEstates for every certificate and emptied at the start of each
     * convert call. After all certificates are converted it holds the real estates reached from
     * all of them, and getXMLOtherRealEstates reads it in that state.
     */
    private final List<RealEstate> processedNonRootRealEstates = new ArrayList<>();
    /**
     * Maps each model certificate to the XML parties written for its real estate shares.
     * getXMLRealEstateShare adds to it and findXMLParty searches it. convert does not clear it, so
     * entries from earlier calls on the same instance stay in it.
     */
    private Map<PropertyCertificate, Set<Party>> parties = new HashMap<>();

    /**
     * Converts FunctionalUnit(model) to cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit
     */
    @Override
    public cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit convert(FunctionalUnit source) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit out = new cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit();
        // The two-argument convert fills the fresh object; with a null source it comes back as
        // constructed.
        convert(source, out);
        return out;
    }

    /**
     * Fills an existing result and returns at once for a null source, leaving result untouched.
     * Building number and registry building number are written only when present, so values
     * already in a reused result survive a source that lacks them. The steps after the scalar
     * fields feed each other through instance state, so their order must be kept.
     */
    @Override
    public void convert(FunctionalUnit source, cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.FunctionalUnit result) {
        if (null == source) {
            return;
        }

        result.setAssetId(source.getAssetId());
        // Always written as false, whatever the source holds.
        result.setBuildingSavingsBank(false);
        if (source.getBuildingNumber() != null) {
            result.setBuildingNumber(source.getBuildingNumber());
        }
        if (source.getRegistryBuildingNumber() != null) {
            result.setRegistryBuildingNumber(source.getRegistryBuildingNumber());
        }
        result.setStreet(source.getStreet());
        // Code-valued fields go through getOtherSystemValue with the CDM system and a code table
        // name; street, city, country and zip code are copied unchanged.
        result.setUtilizationFu(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_KindOfMortgageUsage", source.getUtilizationFu()));
        result.setCity(source.getCity());
        result.setCountry(source.getCountry());
        result.setZipCode(source.getZipCode());
        result.setCadastreTerritory(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreTerritory", source.getCadastreTerritory()));
        // With no collateral type settings the collateral code becomes an empty string rather than
        // null.
        if (null != source.getCollateralTypeSettings()) {
            result.setCollateralCode(source.getCollateralTypeSettings().getCollateralCode());
        } else {
            result.setCollateralCode("");
        }
        // Clients are built first and touch neither parties nor processedNonRootRealEstates, so
        // their position relative to the clear below does not matter.
        result.setClients(getXMLClients(source.getCollaterals()));
        processedNonRootRealEstates.clear();
        // Must come before the functional unit items. While certificates are converted,
        // getXMLRealEstateShare fills parties, and the pledge item built next resolves its Party
        // through findXMLParty against that map. Swapped, pledges would not find the parties of
        // this unit's certificates.
        result.setOwnershipCertificates(getXMLOwnershipCertificates(source));
        result.setFunctionalUnitItems(getXMLFunctionalUnitItems(source));
        // Runs last because it reads processedNonRootRealEstates as the certificate step left it.
        result.setOtherRealEstates(getXMLOtherRealEstates(source));
    }

    /**
     * Builds the item list: at most one leading item carrying every pledge of the unit, then one
     * item per asset item whose class a getXMLFunctionalUnitItem branch handles. Nulls and
     * unhandled classes are dropped. Example: two pledgers and asset items [LotREAI, null, another
     * class] give two items, the pledge item first, then the lot.
     */
    private FunctionalUnitItems getXMLFunctionalUnitItems(FunctionalUnit functionalUnit) {
        FunctionalUnitItems result = objectFactory.createFunctionalUnitItems();
        if (functionalUnit == null) {
            return result;
        }

        // The pledge item is added only for a non-empty pledger set, so a unit with no pledgers
        // has no pledge-only item.
        if (functionalUnit.getRealEstatePledgers() != null && !functionalUnit.getRealEstatePledgers().isEmpty()) {
            result.getFunctionalUnitItem().add(
                    getXMLFunctionalUnitItem(functionalUnit.getRealEstatePledgers())
            );
        }

        for (CollateralAssetItem collateralAssetItem : functionalUnit.getAssetItems()) {
            if (collateralAssetItem == null) {
                continue;
            }
            RealEstateAssetItem xmlFunctionalUnitItem = getXMLFunctionalUnitItem(collateralAssetItem);
            if (xmlFunctionalUnitItem != null) {
                result.getFunctionalUnitItem().add(xmlFunctionalUnitItem);
            }
        }

        return result;
    }

    /**
     * The item holds only the pledges; no real-estate reference is set on it.
     */
    private RealEstateAssetItem getXMLFunctionalUnitItem(Set<RealEstatePledger> realEstatePledgers) {
        RealEstateAssetItem result = objectFactory.createRealEstateAssetItem();
        result.setRealEstatePledges(getXMLRealEstatePledges(realEstatePledgers));
        return result;
    }

    /**
     * Chooses the XML slot by the runtime class of the asset item. Branches are tested top to
     * bottom, so a class matching several checks gets the first. Any other class returns null,
     * which the caller uses to skip the item.
     */
    private RealEstateAssetItem getXMLFunctionalUnitItem(CollateralAssetItem collateralAssetItem) {
        RealEstateAssetItem result = objectFactory.createRealEstateAssetItem();

        if (collateralAssetItem instanceof ConstructionRightREAI) {
            result.setConstructionRight(getXMLREAIConstructionRight((ConstructionRightREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof LotREAI) {
            result.setLot(getXMLREAILot((LotREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof BuildingUnitREAI) {
            result.setBuildingUnit(getXMLREAIBuildingUnit((BuildingUnitREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof BuildingREAI) {
            result.setBuilding(getXMLREAIBuilding((BuildingREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof PlannedLot) {
            result.setPlannedLot(getXMLREAIPlannedLot((PlannedLot) collateralAssetItem));
        } else if (collateralAssetItem instanceof NonExistentBuildingREAI) {
            result.setNonExistendBuilding(getXMLREAINonExistentBuilding((NonExistentBuildingREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof NonExistentBuildingUnitREAI) {
            result.setNonExistentBuildingUnit(getXMLREAINonExistentBuildingUnit((NonExistentBuildingUnitREAI) collateralAssetItem));
        } else if (collateralAssetItem instanceof NonRegisteredREAI) {
            result.setNonRegisteredRealEstate(getXMLREAINonRegisteredRealEstate((NonRegisteredREAI) collateralAssetItem));
        } else {
            return null;
        }

        return result;
    }

    /**
     * Same dispatch for a bare real estate, used for other real estates. The entity is unproxied
     * first because a Hibernate proxy is a generated subclass of the declared type, so instanceof
     * against a concrete subclass fails on the proxy. Only the four kinds below are handled;
     * anything else returns null.
     */
    private RealEstateAssetItem getXMLFunctionalUnitItem(RealEstate realEstate) {
        RealEstateAssetItem result = objectFactory.createRealEstateAssetItem();
        realEstate = unproxy(realEstate);

        if (realEstate instanceof ConstructionRight) {
            result.setConstructionRight(getXMLREAIConstructionRight((ConstructionRight) realEstate));
        } else if (realEstate instanceof Lot) {
            result.setLot(getXMLREAILot((Lot) realEstate));
        } else if (realEstate instanceof BuildingUnit) {
            result.setBuildingUnit(getXMLREAIBuildingUnit((BuildingUnit) realEstate));
        } else if (realEstate instanceof Building) {
            result.setBuilding(getXMLREAIBuilding((Building) realEstate));
        } else  {
            return null;
        }

        return result;
    }

    /**
     * Collects client references. For a collateral with providers there is one Client per provider
     * that has a partner. For a collateral without providers, there is one per loan whose main
     * debtor has a partner and whose state qualifies. Nothing deduplicates, so a partner reached
     * through two collaterals appears twice. A null set or an empty outcome returns null instead
     * of an empty Clients.
     */
    private Clients getXMLClients(Set<Collateral> collaterals) {
        Clients result = objectFactory.createClients();
        if (collaterals == null) {
            return null;
        }
        for (Collateral collateral : collaterals) {
            if (collateral == null) {
                continue;
            }
            if (CollectionUtils.isNotEmpty(collateral.getCollateralProviders())) {
                for (CollateralProvider collateralProvider : collateral.getCollateralProviders()) {
                    if (collateralProvider != null && collateralProvider.getPartner() != null) {
                        result.getClient().add(getXMLClient(collateralProvider.getPartner()));
                    }
                }
            } else {
                // without collateral providers, the main debtors of active or created loans are sent as clients
                List<BasicLoan> loansOfCollateral = EJBHelper.getInstance().getEjb(CollateralManager.class).getAllLoans(collateral);
                // Loans come from the CollateralManager bean, looked up through EJBHelper once per
                // collateral without providers.
                for (BasicLoan loan : loansOfCollateral) {
                    // States are compared exactly and case-sensitively, so only "active" and
                    // "CREATED" qualify; "Active" or "created" do not.
                    if (loan.getMainDebtor() != null && loan.getMainDebtor().getPartner() != null && ("active".equals(loan.getState()) || "CREATED".equals(loan.getState()))) {
                        result.getClient().add(getXMLClient(loan.getMainDebtor().getPartner()));
                    }
                }
            }
        }
        if (result.getClient().isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * Only the partner's cluid is sent; no other partner data reaches the client element.
     */
    private Client getXMLClient(Partner partner) {
        Client result = objectFactory.createClient();
        result.setCluid(partner.getCluid());
        return result;
    }

    /**
     * Keeps the unit's property certificates that are non-null, have a state other than "outdated"
     * in any letter case, and list at least one of the unit's real-estate asset items. A
     * certificate with a null state is dropped. Survivors become containers in the set's iteration
     * order. The transform is lazy, so conversion and its side effects on parties and
     * processedNonRootRealEstates happen when toList runs.
     */
    private OwnershipCertificates getXMLOwnershipCertificates(FunctionalUnit fu) {
        // Only asset items of the model RealEstateAssetItem class or its subclasses are kept. The
        // set is captured by the filter below for the intersection test.
        Set<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem> items =
                FluentIterable.from(fu.getAssetItems())
                                .filter(cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem.class)
                                .toSet();
        OwnershipCertificates certificates = objectFactory.createOwnershipCertificates();
        if (fu.getPropertyCertificates() != null) {
            certificates.getOwnershipCertificate().addAll(
                    FluentIterable.from(fu.getPropertyCertificates())
                    .filter(Predicates.notNull())
                    .filter(new Predicate<PropertyCertificate>() {
                        @Override
                        public boolean apply(PropertyCertificate certificate) {
                            // Example: a certificate with state "OUTDATED" is rejected. One with
                            // state "valid" that shares asset item X with the unit passes; one
                            // sharing no asset item is rejected.
                            return certificate.getState() != null
                                    && !certificate.getState().equalsIgnoreCase("outdated")
                                    && !Sets.intersection(certificate.getRealEstateAssetItems(), items).isEmpty();
                    }
            })
                .transform(new Function<PropertyCertificate, OwnershipCertificateContainer>() {
                    @Override
                    public OwnershipCertificateContainer apply(PropertyCertificate certificate) {
                        return getXMLOwnershipCertificateContainer(certificate);
                    }
            })
                    .toList()
            );
        }
        return certificates;
    }

    /**
     * Pairs the document reference with the certificate data; both are built from the same
     * certificate.
     */
    private OwnershipCertificateContainer getXMLOwnershipCertificateContainer(PropertyCertificate propertyCertificate) {
        OwnershipCertificateContainer result = objectFactory.createOwnershipCertificateContainer();

        result.setOwnershipCertificateDocument(getXMLOwnershipCertificateDocument(propertyCertificate));
        result.setOwnershipCertificateData(getXMLOwnershipCertificateData(propertyCertificate));

        return result;
    }

    /**
     * A certificate without a linked document yields an empty document element, not null.
     */
    private OwnershipCertificateDocument getXMLOwnershipCertificateDocument(PropertyCertificate propertyCertificate) {
        OwnershipCertificateDocument result = objectFactory.createOwnershipCertificateDocument();
        if (propertyCertificate.getDocument() == null) return result;

        result.setDocumentId(propertyCertificate.getDocument().getDocumentId());
        result.setDocumentRepository(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_DocumentRepository", propertyCertificate.getDocument().getDocumentRepository()));

        return result;
    }

    /**
     * Writes the certificate's own real estates as roots and, separately, the non-root real
     * estates reached from its entries and relationships. Converting shares here is what registers
     * parties for later pledge lookups.
     */
    private OwnershipCertificate getXMLOwnershipCertificateData(PropertyCertificate propertyCertificate) {
        OwnershipCertificate result = objectFactory.createOwnershipCertificate();

        result.setObjectUUID(propertyCertificate.generateIfNullAndGetObjectUUID());

        // A number that is null or not a plain int, such as "12a" or "3000000000", makes parseInt
        // throw NumberFormatException. It is caught and the number stays unset while the rest of
        // the certificate converts.
        try {
            result.setOwnershipCertificateNumber(Integer.parseInt(propertyCertificate.getOwnershipCertificateNumber()));
        } catch (NumberFormatException e) {
        }
        result.setCadastreTerritory(propertyCertificate.getCadastreTerritory());
        result.setNote(propertyCertificate.getNote());
        result.setCity(propertyCertificate.getCity());
        // County falls back to an empty string when null.
        result.setCounty(propertyCertificate.getCounty() != null ? propertyCertificate.getCounty() : "");
        result.setCadastreCertificateType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreCertificateType", propertyCertificate.getCadastreCertificateType()));
        // Locked is false only for an explicit Boolean.FALSE; both null and TRUE give true.
        result.setLocked(!Boolean.FALSE.equals(propertyCertificate.getLocked()));
        result.setOwnershipCertValidityDate(ConverterUtil.toXMLGregorianCalendar(propertyCertificate.getOwnershipCertValidityDate()));
        result.setCadastreSite(propertyCertificate.getCadastreSite());
        result.setOwnershipCertOriginDate(ConverterUtil.toXMLGregorianCalendar(propertyCertificate.getOwnershipCertOriginDate()));
        result.setOwnershipCertOriginType(propertyCertificate.getOwnershipCertOriginType());
        result.setRealEstates(getXMLRealEstates(propertyCertificate.getRealEstates()));
        // Also refills processedNonRootRealEstates for this certificate, so this call must stay
        // inside the certificate step that precedes getXMLOtherRealEstates.
        result.setNonRootRealEstates(getXMLNonRootRealEstates(propertyCertificate.getRealEstates(), propertyCertificate.getPropertyCertEntries()));
        result.setOwnershipCertificateEntries(getXMLOwnershipCertificateEntries(propertyCertificate.getPropertyCertEntries()));
        result.setRealEstateShares(getXMLRealEstateShares(propertyCertificate.getRealEstateShares()));

        return result;
    }

    /**
     * A null set gives an empty element; null shares are skipped.
     */
    private RealEstateShares getXMLRealEstateShares(Set<RealEstateShare> realEstateShares) {
        RealEstateShares result = objectFactory.createRealEstateShares();
        if (realEstateShares == null) return result;

        for (RealEstateShare realEstateShare : realEstateShares) {
            if (realEstateShare == null) continue;

            result.getRealEstateShare().add(getXMLRealEstateShare(realEstateShare));
        }

        return result;
    }

    /**
     * Share and party get their object UUID from generateIfNullAndGetObjectUUID on the same share.
     * The party is then recorded under the share's own property certificate so findXMLParty can
     * find it for pledges.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateShare getXMLRealEstateShare(RealEstateShare realEstateShare) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateShare result = objectFactory.createRealEstateShare();

        result.setObjectUUID(realEstateShare.generateIfNullAndGetObjectUUID());
        // A malformed share such as "a/2" makes convertToCSFraction throw NumberFormatException,
        // which is not caught here and leaves convert.
        result.setOwnershipShare(convertToCSFraction(realEstateShare.getOwnershipShare()));
        result.setParty(getXMLParty(realEstateShare));

        PropertyCertificate pc = realEstateShare.getPropertyCertificate();
        // putIfAbsent creates the set on the first share of a certificate; later shares of the
        // same certificate add to it.
        parties.putIfAbsent(pc, new HashSet<>());
        parties.get(pc).add(result.getParty());


        return result;
    }

    /**
     * Exactly one owner gives a person or a legal organization, chosen by the owner's class. Two
     * owners give a community property (SJM) holding both. A missing first owner sets neither,
     * leaving only UUID and type. Owner type "PE" becomes "F" and "LE" becomes "P"; any other
     * value, null included, is copied unchanged.
     */
    private Party getXMLParty(RealEstateShare realEstateShare) {
        Party result = objectFactory.createParty();
        if (realEstateShare == null) return result;
        result.setObjectUUID(realEstateShare.generateIfNullAndGetObjectUUID());
        // Unproxied so the instanceof checks below see the real owner classes.
        CadastreRealEstateShareOwner shareOwner1 = unproxy(realEstateShare.getShareOwner1());
        CadastreRealEstateShareOwner shareOwner2 = unproxy(realEstateShare.getShareOwner2());

        if (shareOwner1 != null) {
            // A first owner of a class other than person or organization leaves both fields unset.
            if (shareOwner2 == null) {
                if (shareOwner1 instanceof CadastreREShareOwnerPerson) {
                    result.setPerson(getXMLPerson((CadastreREShareOwnerPerson) shareOwner1));
                } else if (shareOwner1 instanceof CadastreREShareOwnerOrganization) {
                    result.setLegalOrganization(getXMLLegalOrganization((CadastreREShareOwnerOrganization) shareOwner1));
                }
            } else {
                result.setCommunityProperty(getXMLSJM(realEstateShare));
            }
        }
        String partyType = realEstateShare.getOwnerType();
        if (realEstateShare.getOwnerType() != null) {
            if ("PE".equals(realEstateShare.getOwnerType())) {
                partyType = "F";
            } else if ("LE".equals(realEstateShare.getOwnerType())) {
                partyType = "P";
            }
        }
        result.setPartyType(partyType);
        return result;
    }

    /**
     * Searches the parties recorded for the certificate of the pledger's asset item and returns
     * null when any link in that chain is missing or nothing matches. A person pledger matches a
     * community property by both personal ids, or a single person by one id. An organization
     * matches by registration number. The first match in the set's iteration order wins.
     */
    private Party findXMLParty(RealEstatePledger pledger) {
        if (pledger != null && pledger.getRealEstateAssetItem() != null && pledger.getRealEstateAssetItem().getPropertyCertificate() != null && pledger.getPartner() != null) {
            for (Party party : parties.getOrDefault(pledger.getRealEstateAssetItem().getPropertyCertificate(), Collections.emptySet())) {
                if (party == null) continue;

                // Unproxied so the Person and Organization checks see the real partner class.
                Partner pledgerPartner = unproxy(pledger.getPartner());
                Partner pledgerSjmPartner = unproxy(pledger.getSjmPartner());

                if (pledgerPartner instanceof Person) {
                    String personalId = ((Person) pledgerPartner).getPersonalId();
                    SJM communityProperty = party.getCommunityProperty();
                    // The community-property test needs a person SJM partner and both spouses
                    // present on the party; otherwise it is skipped.
                    if (pledgerSjmPartner != null && pledgerSjmPartner instanceof Person
                            && communityProperty != null && communityProperty.getSpouse1() != null && communityProperty.getSpouse2() != null) {
                        String sjmPersonalId = ((Person) pledgerSjmPartner).getPersonalId();
                        // && binds tighter than ||, so this reads (pledger = spouse1 and SJM
                        // partner = spouse2) or (SJM partner = spouse1 and pledger = spouse2).
                        // Example: pledger id A, SJM partner id B, and a party with spouse1 B and
                        // spouse2 A match through the second pair.
                        if ((StringUtils.isEqual(personalId, party.getCommunityProperty().getSpouse1().getPersonalId()))
                                && (StringUtils.isEqual(sjmPersonalId, party.getCommunityProperty().getSpouse2().getPersonalId()))
                                || (StringUtils.isEqual(sjmPersonalId, party.getCommunityProperty().getSpouse1().getPersonalId()))
                                && StringUtils.isEqual(personalId, party.getCommunityProperty().getSpouse2().getPersonalId())) {
                            return party;
                        }
                    }
                    // Also reached when the community-property test fails, so a person pledger can
                    // still match a single-person party by personal id.
                    if (party.getPerson() != null && StringUtils.isEqual(personalId, party.getPerson().getPersonalId())) {
                        return party;
                    }
                } else if (pledgerPartner instanceof Organization) {
                    // Only parties with a legal organization can match an organization pledger.
                    if (party.getLegalOrganization() != null && StringUtils.isEqual(((Organization) pledgerPartner).getRegistrationNumber(), party.getLegalOrganization().getRegistrationNumber())) {
                        return party;
                    }

                }

            }
            // The pledger's certificate had recorded parties, but none matched.
            return null;
        }
        return null;
    }

    /**
     * The pledger's party is a reference: only type and UUID are copied from the matched
     * certificate party, and the person or organization data stays with the share. With no match
     * an empty Party is returned.
     */
    private Party getXMLParty(RealEstatePledger pledger) {
        Party result = objectFactory.createParty();
        Party reference = findXMLParty(pledger);
        if (reference == null) return result;

        result.setPartyType(reference.getPartyType());
        result.setObjectUUID(reference.getObjectUUID());
        return result;
    }

    /**
     * Spouse1 is set only when the first owner is a person, and spouse2 only when both owners are
     * persons. The sjm value and hash id are copied from the share in every case.
     */
    private SJM getXMLSJM(RealEstateShare realEstateShare) {
        SJM result = objectFactory.createSJM();

        CadastreRealEstateShareOwner shareOwner1 = unproxy(realEstateShare.getShareOwner1());
        if (shareOwner1 != null) {
            if (shareOwner1 instanceof CadastreREShareOwnerPerson) {
                result.setSpouse1(getXMLPerson((CadastreREShareOwnerPerson) shareOwner1));
                CadastreRealEstateShareOwner shareOwner2 = unproxy(realEstateShare.getShareOwner2());
                if (shareOwner2 != null && shareOwner2 instanceof CadastreREShareOwnerPerson) {
                    result.setSpouse2(getXMLPerson((CadastreREShareOwnerPerson) shareOwner2));
                }
            }
        }

        result.setSjm(realEstateShare.getSjm());
        result.setHashId(realEstateShare.getHashId());
        return result;
    }

    /**
     * Copies name and registration number; findXMLParty later matches organization pledgers
     * against this registration number.
     */
    private LegalOrganization getXMLLegalOrganization(CadastreREShareOwnerOrganization realEstateShareOwnerOrganisation) {
        LegalOrganization result = objectFactory.createLegalOrganization();

        result.setName(realEstateShareOwnerOrganisation.getName());
        result.setRegistrationNumber(realEstateShareOwnerOrganisation.getRegistrationNumber());
        result.setPartyContactMechanisms(getXMLPostalAddresses(realEstateShareOwnerOrganisation.getPostalAddresses()));

        return result;
    }

    /**
     * The personal id set here is what findXMLParty compares against person pledgers and SJM
     * spouses.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Person getXMLPerson(CadastreREShareOwnerPerson shareOwnerPerson) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Person result = objectFactory.createPerson();

        result.setObjectUUID(shareOwnerPerson.generateIfNullAndGetObjectUUID());
        result.setPersonalId(shareOwnerPerson.getPersonalId());
        result.setForename(shareOwnerPerson.getForename());
        result.setSurname(shareOwnerPerson.getSurname());
        result.setDegree(shareOwnerPerson.getDegree());
        result.setAdditionalDegree(shareOwnerPerson.getAdditionalDegree());
        result.setPartyContactMechanisms(getXMLPostalAddresses(shareOwnerPerson.getPostalAddresses()));

        return result;
    }

    /**
     * A null set gives an empty element; null addresses are skipped.
     */
    private PostalAddresses getXMLPostalAddresses(Set<CadastreREOwnerPostalAddress> postalAddresses) {
        PostalAddresses result = objectFactory.createPostalAddresses();
        if (postalAddresses == null) return result;

        for (CadastreREOwnerPostalAddress postalAddress : postalAddresses) {
            if (postalAddress == null) continue;

            result.getPartyContactMechanism().add(getXMLPostalAddress(postalAddress));
        }

        return result;
    }

    /**
     * Address fields are copied unchanged, except the address type, which becomes a ContactPurpose
     * through the postal address type code table.
     */
    private PostalAddress getXMLPostalAddress(CadastreREOwnerPostalAddress postalAddress) {
        PostalAddress result = objectFactory.createPostalAddress();

        result.setObjectUUID(postalAddress.generateIfNullAndGetObjectUUID());
        result.setCityPart(postalAddress.getCityPart());
        result.setPost(postalAddress.getPost());
        result.setBuildingNumber(postalAddress.getBuildingNumber());
        result.setCity(postalAddress.getCity());
        result.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
        result.setStreet(postalAddress.getStreet());
        result.setZipCode(postalAddress.getZipCode());
        result.setCountry(postalAddress.getCountry());
        result.setCityDistrict(postalAddress.getCityDistrict());
        result.setContactPurpose(getXMLContactPurpose(postalAddress.getAddressType()));

        return result;
    }

    private ContactPurpose getXMLContactPurpose(String addressType) {
        ContactPurpose result = objectFactory.createContactPurpose();

        result.setAddressType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_PostalAddressType", addressType));

        return result;
    }

    /**
     * The entry set is iterated directly, so callers must pass a non-null set; null entries inside
     * it are skipped.
     */
    private OwnershipCertificateEntries getXMLOwnershipCertificateEntries(Set<PropertyCertificateEntry> propertyCertificateEntries) {
        OwnershipCertificateEntries result = objectFactory.createOwnershipCertificateEntries();

        for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificateEntries) {
            if (propertyCertificateEntry == null) continue;

            result.getOwnershipCertificateEntry().add(getXMLOwnershipCertificateEntry(propertyCertificateEntry));
        }

        return result;
    }

    /**
     * Copies the entry's text fields, links each of its real estates by id and adds one cadastre
     * document.
     */
    private OwnershipCertificateEntry getXMLOwnershipCertificateEntry(PropertyCertificateEntry propertyCertificateEntry) {
        OwnershipCertificateEntry result = objectFactory.createOwnershipCertificateEntry();

        result.setObjectUUID(propertyCertificateEntry.generateIfNullAndGetObjectUUID());

        result.setSealType(propertyCertificateEntry.getSealType());
        result.setDescription(propertyCertificateEntry.getDescription());
        result.setProcedure(propertyCertificateEntry.getProcedure());
        result.setSection(propertyCertificateEntry.getSection());
        result.setLegalRelationship(propertyCertificateEntry.getLegalRelationship());
        result.setOtherEntriesType(propertyCertificateEntry.getOtherEntriesType());
        result.setOwnershipCertificateEntryRealEstateLinks(getXMLOwnershipCertificateEntryRealEstateLinks(propertyCertificateEntry.getRealEstates()));
        result.setCadastreDocuments(getXMLCadastreDocuments(propertyCertificateEntry));

        return result;
    }

    /**
     * Each entry always gets exactly one CadastreDocument, built from the entry's own document
     * type.
     */
    private CadastreDocuments getXMLCadastreDocuments(PropertyCertificateEntry propertyCertificateEntry) {
        CadastreDocuments result = objectFactory.createCadastreDocuments();
        if (propertyCertificateEntry == null) return result;
        result.getCadastreDocument().add(getXMLCadastreDocument(propertyCertificateEntry));
        return result;
    }

    private CadastreDocument getXMLCadastreDocument(PropertyCertificateEntry propertyCertificateEntry) {
        CadastreDocument result = objectFactory.createCadastreDocument();
        // A null document type is written as an empty string; any other value is mapped through
        // the cadastre document type table.
        if (propertyCertificateEntry.getDocumentType() != null) {
            result.setDocumentType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreDocumentType", propertyCertificateEntry.getDocumentType()));
        } else {
            result.setDocumentType("");
        }
        return result;
    }

    private OwnershipCertificateEntryRealEstateLinks getXMLOwnershipCertificateEntryRealEstateLinks(Set<RealEstate> realEstates) {
        OwnershipCertificateEntryRealEstateLinks result = objectFactory.createOwnershipCertificateEntryRealEstateLinks();
        if (realEstates == null) return result;

        for (RealEstate realEstate : realEstates) {
            if (realEstate == null) continue;

            result.getOwnershipCertificateEntryRealEstateLink().add(getXMLOwnershipCertificateEntryRealEstateLink(realEstate));
        }

        return result;
    }

    /**
     * The link UUID comes from UUID.randomUUID on every call, so links get new ids on each
     * conversion while the referenced real estate keeps its own UUID.
     */
    private OwnershipCertificateEntryRealEstateLink getXMLOwnershipCertificateEntryRealEstateLink(RealEstate realEstate) {
        OwnershipCertificateEntryRealEstateLink result = objectFactory.createOwnershipCertificateEntryRealEstateLink();

        result.setObjectUUID(UUID.randomUUID().toString());
        result.setRealEstate(getXMLRealEstateId(realEstate));

        return result;
    }

    /**
     * Refers to a real estate by UUID and mapped type only; the full real estate is written
     * elsewhere in the same certificate data.
     */
    private RealEstateId getXMLRealEstateId(RealEstate realEstate) {
        RealEstateId result = objectFactory.createRealEstateId();
        if (realEstate == null) return result;

        result.setObjectUUID(realEstate.generateIfNullAndGetObjectUUID());
        result.setRealEstateType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_RealEstateType", realEstate.getRealEstateType()));

        return result;
    }

    /**
     * Root real estates are written in full, in the set's iteration order, with null entries
     * skipped.
     */
    private RealEstates getXMLRealEstates(Set<RealEstate> realEstates) {
        RealEstates result = objectFactory.createRealEstates();
        if (realEstates == null) return result;

        for (RealEstate realEstate : realEstates) {
            if (realEstate == null) continue;

            result.getRealEstate().add(getXMLRealEstate(realEstate));
        }

        return result;
    }

    /**
     * Gathers one certificate's non-root real estates in two passes, deduplicated by object UUID
     * within the returned list: first those linked from the certificate entries, then those
     * reached by walking relationships from each of its real estates. Example: an entry links lot
     * L, which has no certificate, and building B relates to L; L appears once.
     */
    private RealEstates getXMLNonRootRealEstates(Set<RealEstate> realEstates, Set<PropertyCertificateEntry> propertyCertificateEntries) {
        RealEstates result = objectFactory.createRealEstates();
        // Returns early only when both sets are null. With real estates null and entries present,
        // only the entry pass runs.
        if (realEstates == null && propertyCertificateEntries == null) return result;

        for (PropertyCertificateEntry propertyCertificateEntry : propertyCertificateEntries) {
            if (propertyCertificateEntry != null && propertyCertificateEntry.getRealEstates() != null) {
                for (RealEstate realEstate : propertyCertificateEntry.getRealEstates()) {
                    if (realEstate != null && isNonRoot(realEstate)) {
                        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate xmlRealEstate = getXMLRealEstate(realEstate);
                        if (!isRealEstatePresent(result, xmlRealEstate)) {
                            result.getRealEstate().add(xmlRealEstate);
                        }
                    }
                }
            }
        }

        if (realEstates == null) {
            return result;
        }

        // Clearing here limits cycle detection to the current certificate, so a real estate shared
        // by two certificates is walked again for the second one. Real estates reached from
        // earlier certificates are kept aside and added back afterwards.
        List<RealEstate> earlierNonRootRealEstates = new ArrayList<>(processedNonRootRealEstates);
        processedNonRootRealEstates.clear();
        for (RealEstate realEstate : realEstates) {
            if (realEstate == null) continue;

            processConnectedNonRootRealEstates(realEstate, result);
        }
        // The list can now hold a real estate twice when two certificates reach it;
        // getXMLOtherRealEstates drops such repeats through isRealEstateAssetItemPresent.
        processedNonRootRealEstates.addAll(earlierNonRootRealEstates);

        return result;
    }

    /**
     * Depth-first walk over relationships in both directions that follows only non-root
     * neighbours; a neighbour with a certificate is neither added nor followed. Each neighbour is
     * added unless its UUID is already in the result. The walk descends only into neighbours whose
     * id is not yet in processedNonRootRealEstates. Example: root A relates to N1, N1 to N2, N2
     * back to N1; the walk reaches N1 then N2, and the second visit to N1 stops.
     */
    private void processConnectedNonRootRealEstates(RealEstate realEstate, RealEstates result) {
        if (realEstate == null || result == null) return;

        // Relationships where this real estate is the target; the neighbour is their source.
        for (RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelTo()) {
            if (realEstateRelationship != null && realEstateRelationship.getRealEstateFrom() != null && isNonRoot(realEstateRelationship.getRealEstateFrom())) {
                RealEstate currentRealEstate = EntityUtil.unproxy(realEstateRelationship.getRealEstateFrom());
                cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate xmlRealEstate = getXMLRealEstate(currentRealEstate);
                if (!isRealEstatePresent(result, xmlRealEstate)) {
                    result.getRealEstate().add(xmlRealEstate);
                }

                // Visited test by entity id with a linear scan. The neighbour is still added to
                // the result above before this test, so one already seen elsewhere still lands in
                // this certificate's list.
                if (null != processedNonRootRealEstates.stream().filter(re -> re.getId().equals(currentRealEstate.getId())).findAny().orElse(null)) {
                    continue;
                }

                // Marked before recursing, so a cycle that leads back to it ends at the visited
                // test.
                processedNonRootRealEstates.add(currentRealEstate);
                processConnectedNonRootRealEstates(currentRealEstate, result);
            }
        }
        // Relationships where this real estate is the source; the neighbour is their target.
        for (RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelFrom()) {
            if (realEstateRelationship != null && realEstateRelationship.getRealEstateTo() != null && isNonRoot(realEstateRelationship.getRealEstateTo())) {
                RealEstate currentRealEstate = EntityUtil.unproxy(realEstateRelationship.getRealEstateTo());
                cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate xmlRealEstate = getXMLRealEstate(currentRealEstate);
                if (!isRealEstatePresent(result, xmlRealEstate)) {
                    result.getRealEstate().add(xmlRealEstate);
                }

                if (null != processedNonRootRealEstates.stream().filter(re -> re.getId().equals(currentRealEstate.getId())).findAny().orElse(null)) {
                    continue;
                }

                processedNonRootRealEstates.add(currentRealEstate);
                processConnectedNonRootRealEstates(currentRealEstate, result);
            }
        }
    }

    /**
     * Builds a certificate reference from the real estate's own territory and number. It returns
     * null when the number is null or not a parseable int, so the related certificate is left out.
     */
    private OwnershipCertificateId getXMLOwnershipCertificateId(RealEstate realEstate) {
        OwnershipCertificateId result = objectFactory.createOwnershipCertificateId();
        if (realEstate == null) {
            return null;
        }

        result.setCadastreTerritory(realEstate.getCadastreTerritory());

        try {
            result.setOwnershipCertificateNumber(Integer.parseInt(realEstate.getOwnershipCertificateNumber()));
        } catch (NumberFormatException exception) {
            return null;
        }
        return result;
    }

    /**
     * Non-root means no property certificate; null counts as not non-root.
     */
    private boolean isNonRoot(RealEstate realEstate) {
        return realEstate != null && realEstate.getPropertyCertificate() == null;
    }

    /**
     * Writes a full real estate: common fields, relationships that start from it, then the block
     * for its kind. Classes outside the four kinds get only the common fields. The real estate
     * must not be null, as unproxy passes null through and the next call uses it.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate getXMLRealEstate(RealEstate realEstate) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate result = objectFactory.createRealEstate();
        // Unproxied so the instanceof chain below sees the concrete class.
        realEstate = unproxy(realEstate);

        result.setOrder(realEstate.getOrderNumber());

        result.setObjectUUID(realEstate.generateIfNullAndGetObjectUUID());
        result.setRealEstateType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_RealEstateType", realEstate.getRealEstateType()));
        result.setIsSealed(realEstate.getIsSealed());
        result.setRealEstateProtections(getXMLRealEstateProtections(realEstate.getRealEstateProtections()));
        // Only relationships starting at this real estate are written; incoming ones appear on the
        // element of the other real estate.
        result.setRealEstateRelationshipsFrom(getXMLRealEstateRelationships(realEstate.getRealEstateRelFrom()));

        if (realEstate instanceof Building) {
            result.setBuilding(getXMLBuilding((Building) realEstate));
        } else if (realEstate instanceof BuildingUnit) {
            result.setBuildingUnit(getXMLBuildingUnit((BuildingUnit) realEstate));
        } else if (realEstate instanceof Lot) {
            result.setLot(getXMLLot((Lot) realEstate));
        } else if (realEstate instanceof ConstructionRight) {
            result.setConstructionRight(getXMLConstructionRight((ConstructionRight) realEstate));
        }


        // Root real estates are already listed under their certificate, so only non-root ones
        // carry a related-certificate reference.
        if (isNonRoot(realEstate)) {
            result.setRelatedOwnershipCertificate(getXMLOwnershipCertificateId(realEstate));
        }

        return result;
    }

    private RealEstateRelationships getXMLRealEstateRelationships(Set<RealEstateRelationship> realEstateRelationships) {
        RealEstateRelationships result = objectFactory.createRealEstateRelationships();
        if (realEstateRelationships == null) return result;

        for (RealEstateRelationship realEstateRelationship : realEstateRelationships) {
            if (realEstateRelationship == null) continue;

            result.getRealEstateRelationship().add(getXMLRealEstateRelationship(realEstateRelationship));
        }

        return result;
    }

    /**
     * The type is converted with ENRealEstateRelationshipType.fromValue only when present, and
     * left unset otherwise. The target is written as an id reference, not a full real estate.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateRelationship getXMLRealEstateRelationship(RealEstateRelationship realEstateRelationship) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateRelationship result = objectFactory.createRealEstateRelationship();

        result.setObjectUUID(realEstateRelationship.generateIfNullAndGetObjectUUID());
        if (realEstateRelationship.getRealEstateRelationshipType() != null) {
            result.setRealEstateRelationshipType(ENRealEstateRelationshipType.fromValue(realEstateRelationship.getRealEstateRelationshipType()));
        }
        result.setPartOf(realEstateRelationship.getPartOf());
        result.setRealEstateTo(getXMLRealEstateId(realEstateRelationship.getRealEstateTo()));
        return result;
    }

    /**
     * Both the single building number and the set of numbered entries are written; the city part
     * uses the same code table as those entries.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Building getXMLBuilding(Building building) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Building result = objectFactory.createBuilding();
        if (building == null) return result;

        result.setCadastreBuildingNumber(building.getCadastreBuildingNumber());
        result.setCadastreBuildingNumbers(getXMLCadastreBuildingNumbers(building.getCadastreBuildingNumbers()));
        result.setCadastreBuildingType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingType", building.getCadastreBuildingType()));
        result.setCadastreCityPart(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreCityPart", building.getCadastreCityPart()));
        result.setCadastreBuildingUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUsage", building.getCadastreBuildingUsage()));

        return result;
    }

    /**
     * The co-ownership share goes through convertToCSFraction without a catch, so a malformed
     * value leaves convert with NumberFormatException.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.BuildingUnit getXMLBuildingUnit(BuildingUnit buildingUnit) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.BuildingUnit result = objectFactory.createBuildingUnit();
        if (buildingUnit == null) return result;

        result.setCadastreBuildingNumber(buildingUnit.getCadastreBuildingNumber());
        result.setCadastreBuildingUnitType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitType", buildingUnit.getCadastreBuildingUnitType()));
        result.setCadastreBuildingUnitUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitUsage", buildingUnit.getCadastreBuildingUnitUsage()));
        result.setCadastreBuildingUnitNumber(buildingUnit.getCadastreBuildingUnitNumber());
        result.setCoownershipShare(convertToCSFraction(buildingUnit.getCoownershipShare()));

        return result;
    }

    /**
     * The lot must be non-null; unlike its neighbours this method has no null guard. Simplified
     * evidence is added only when present.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Lot getXMLLot(Lot lot) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.Lot result = objectFactory.createLot();

        result.setCadastreLotEvidenceType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotEvidenceType", lot.getCadastreLotEvidenceType()));
        result.setCadastreLotNumberingType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotNumberingType", lot.getCadastreLotNumberingType()));
        result.setCadastreLotUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotUsage", lot.getCadastreLotUsage()));
        result.setCadastreLotCategory(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotCategory", lot.getCadastreLotCategory()));
        result.setCadastreLotArea(lot.getCadastreLotArea());
        result.setCadastreLotNumberMain(lot.getCadastreLotNumberMain());
        result.setCadastreLotNumberAdditional(lot.getCadastreLotNumberAdditional());
        if (lot.getLotSimplifiedEvidence() != null) {
            result.setLotSimplifiedEvidence(getXMLLotSimplifiedEvidence(lot.getLotSimplifiedEvidence()));
        }
        return result;
    }

    private LotSimplifiedEvidence getXMLLotSimplifiedEvidence(cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence lotSimplifiedEvidence) {
        LotSimplifiedEvidence result = objectFactory.createLotSimplifiedEvidence();
        if (lotSimplifiedEvidence == null) return result;

        result.setLotPart(lotSimplifiedEvidence.getLotPart());
        result.setOriginalCadastreTerritory(lotSimplifiedEvidence.getOriginalCadastreTerritory());
        result.setCadastreLotOrigin(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotOrigin", lotSimplifiedEvidence.getCadastreLotOrigin()));
        return result;
    }

    private CadastreBuildingNumbers getXMLCadastreBuildingNumbers(Set<RealEstateBuildingNumber> realEstateBuildingNumbers) {
        CadastreBuildingNumbers result = objectFactory.createCadastreBuildingNumbers();

        if (realEstateBuildingNumbers ==null) return result;

        for (RealEstateBuildingNumber realEstateBuildingNumber : realEstateBuildingNumbers) {
            if (realEstateBuildingNumber == null) continue;

            result.getCadastreBuildingNumber().add(getXMLCadastreBuildingNumber(realEstateBuildingNumber));
        }

        return result;
    }

    /**
     * The object order is narrowed with intValue, and left unset when null.
     */
    private CadastreBuildingNumber getXMLCadastreBuildingNumber(RealEstateBuildingNumber realEstateBuildingNumber) {
        CadastreBuildingNumber result = objectFactory.createCadastreBuildingNumber();

        result.setCadastreBuildingNumber(realEstateBuildingNumber.getCadastreBuildingNumber());
        result.setCadastreCityPart(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreCityPart", realEstateBuildingNumber.getCadastreCityPart()));
        if (realEstateBuildingNumber.getObjectOrder() != null) {
            result.setObjectOrder(realEstateBuildingNumber.getObjectOrder().intValue());
        }
        return result;
    }

    /**
     * Writes the validity date and the usages; each usage code is mapped through the construction
     * right usage table.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ConstructionRight getXMLConstructionRight(ConstructionRight constructionRight) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ConstructionRight result = objectFactory.createConstructionRight();
        if (constructionRight == null) return result;

        result.setValidTo(ConverterUtil.toXMLGregorianCalendar(constructionRight.getValidTo()));
        result.setConstructionRightUsages(getXMLConstructionRightUsages(constructionRight.getConstructionRightUsages()));

        return result;
    }

    private ConstructionRightUsages getXMLConstructionRightUsages(Set<ConstructionRightUsage> constructionRightUsages) {
        ConstructionRightUsages result = objectFactory.createConstructionRightUsages();
        if (constructionRightUsages == null) return result;

        for (ConstructionRightUsage constructionRightUsage : constructionRightUsages) {
            if (constructionRightUsage == null) continue;

            result.getConstructionRightUsage().add(getXMLConstructionRightUsage(constructionRightUsage));
        }

        return result;
    }

    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ConstructionRightUsage getXMLConstructionRightUsage(ConstructionRightUsage constructionRightUsage) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.ConstructionRightUsage result = objectFactory.createConstructionRightUsage();
        result.setConstructionRightUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreConstrRightUsage", constructionRightUsage.getConstructionRightUsage()));
        return result;
    }

    /**
     * A null set gives an empty element; null protections are skipped.
     */
    private RealEstateProtections getXMLRealEstateProtections(Set<RealEstateProtection> realEstateProtections) {
        RealEstateProtections result = objectFactory.createRealEstateProtections();

        if (realEstateProtections == null) return result;

        for (RealEstateProtection realEstateProtection : realEstateProtections) {
            if (realEstateProtection == null) continue;

            result.getRealEstateProtection().add(getXMLRealEstateProtection(realEstateProtection));
        }

        return result;
    }

    /**
     * Only the UUID and protection method are sent; the method is copied without code-table
     * mapping.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateProtection getXMLRealEstateProtection(RealEstateProtection realEstateProtection) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstateProtection result = objectFactory.createRealEstateProtection();
        result.setObjectUUID(realEstateProtection.generateIfNullAndGetObjectUUID());
        result.setCadastreProtectionMethod(realEstateProtection.getCadastreProtectionMethod());
        return result;
    }

    /**
     * A null set gives an empty element; null pledgers are skipped.
     */
    private RealEstatePledges getXMLRealEstatePledges(Set<RealEstatePledger> realEstatePledgers) {
        RealEstatePledges result = objectFactory.createRealEstatePledges();
        if (realEstatePledgers == null) return result;

        for (RealEstatePledger realEstatePledger : realEstatePledgers) {
            if (realEstatePledger == null) continue;

            result.getRealEstatePledge().add(getXMLRealEstatePledge(realEstatePledger));
        }

        return result;
    }

    /**
     * The pledge share keeps its parts as text through convertToCSCadastreFraction, so unlike the
     * other fractions it never throws.
     */
    private RealEstatePledge getXMLRealEstatePledge(RealEstatePledger realEstatePledger) {
        RealEstatePledge result = objectFactory.createRealEstatePledge();

        result.setPledgeShare(convertToCSCadastreFraction(realEstatePledger.getPledgeShare()));
        result.setPledger(getXMLRealEstatePledger(realEstatePledger));

        return result;
    }

    /**
     * Sends the cluids of the partner and of the SJM partner when present, a party reference
     * resolved through findXMLParty, and exactly one certificate reference, which is empty when
     * the certificate cannot be reached.
     */
    private cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstatePledger getXMLRealEstatePledger(RealEstatePledger realEstatePledger) {
        cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstatePledger result = objectFactory.createRealEstatePledger();
        if (realEstatePledger == null) return result;

        if (realEstatePledger.getSjmPartner() != null) {
            result.setSjmSpouse2Cluid(realEstatePledger.getSjmPartner().getCluid());
        }

        if (realEstatePledger.getPartner() != null) {
              result.setCluid(realEstatePledger.getPartner().getCluid());
        }
        result.setParty(getXMLParty(realEstatePledger));
        result.getOwnershipCertificateRef().add(getXMLOwnershipCertificateRef(realEstatePledger));

        return result;
    }

    /**
     * Carries the real estate's own object UUID, which is how REAI items point at a real estate
     * listed in a certificate.
     */
    private OwnershipCertificateRef getXMLOwnershipCertificateRef(RealEstate realEstate) {
        OwnershipCertificateRef result = objectFactory.createOwnershipCertificateRef();

        if (realEstate == null) return result;

        result.setObjectUUID(realEstate.generateIfNullAndGetObjectUUID());

        return result;
    }

    /**
     * Carries the UUID of the certificate behind the pledger's asset item, not of a real estate.
     */
    private OwnershipCertificateRef getXMLOwnershipCertificateRef(RealEstatePledger realEstatePledger) {
        OwnershipCertificateRef result = objectFactory.createOwnershipCertificateRef();

        if (realEstatePledger == null || realEstatePledger.getRealEstateAssetItem() == null || realEstatePledger.getRealEstateAssetItem().getPropertyCertificate() == null) {
            return result;
        }

        result.setObjectUUID(realEstatePledger.getRealEstateAssetItem().getPropertyCertificate().generateIfNullAndGetObjectUUID());

        return result;
    }

    /**
     * With no real estate, the fixed value "1" is written as the UUID instead of leaving it unset.
     */
    private ParentRealEstateRef getXMLParentRealEstateRef(RealEstate realEstate) {
        ParentRealEstateRef result = objectFactory.createParentRealEstateRef();

        if (realEstate == null) {
            result.setObjectUUID("1");
            return result;
        }

        result.setObjectUUID(realEstate.generateIfNullAndGetObjectUUID());

        return result;
    }

    /**
     * Finds the certificate real estate whose realEstateID equals the item's and references its
     * UUID. The loop has no break, so with several matches the last wins; with none the reference
     * stays unset. The item must have a property certificate.
     */
    private REAIConstructionRight getXMLREAIConstructionRight(ConstructionRightREAI constructionRightREAI) {
        REAIConstructionRight result = objectFactory.createREAIConstructionRight();

        for (RealEstate realEstate : constructionRightREAI.getPropertyCertificate().getRealEstates()) {
            if (realEstate.getRealEstateID().equals(constructionRightREAI.getRealEstateID())) {
                result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(realEstate));
            }
        }
        return result;
    }

    /**
     * A bare construction right references its own UUID directly, with no certificate lookup.
     */
    private REAIConstructionRight getXMLREAIConstructionRight(ConstructionRight constructionRight) {
        REAIConstructionRight result = objectFactory.createREAIConstructionRight();
        result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(constructionRight));
        return result;
    }

    /**
     * Same lookup as getXMLREAIConstructionRight: match by realEstateID on the item's certificate,
     * last match wins.
     */
    private REAILot getXMLREAILot(LotREAI lotREAI) {
        REAILot result = objectFactory.createREAILot();

        for (RealEstate realEstate : lotREAI.getPropertyCertificate().getRealEstates()) {
            if (realEstate.getRealEstateID().equals(lotREAI.getRealEstateID())) {
                result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(realEstate));
            }
        }
        return result;
    }

    private REAILot getXMLREAILot(Lot lot) {
        REAILot result = objectFactory.createREAILot();
        result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(lot));
        return result;
    }

    /**
     * Same lookup as getXMLREAIConstructionRight: match by realEstateID on the item's certificate,
     * last match wins.
     */
    private REAIBuildingUnit getXMLREAIBuildingUnit(BuildingUnitREAI buildingUnitREAI) {
        REAIBuildingUnit result = objectFactory.createREAIBuildingUnit();

        for (RealEstate realEstate : buildingUnitREAI.getPropertyCertificate().getRealEstates()) {
            if (realEstate.getRealEstateID().equals(buildingUnitREAI.getRealEstateID())) {
                result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(realEstate));
            }
        }
        return result;
    }

    private REAIBuildingUnit getXMLREAIBuildingUnit(BuildingUnit buildingUnit) {
        REAIBuildingUnit result = objectFactory.createREAIBuildingUnit();
        result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(buildingUnit));
        return result;
    }

    /**
     * Same lookup as getXMLREAIConstructionRight: match by realEstateID on the item's certificate,
     * last match wins.
     */
    private REAIBuilding getXMLREAIBuilding(BuildingREAI buildingREAI) {
        REAIBuilding result = objectFactory.createREAIBuilding();

        for (RealEstate realEstate : buildingREAI.getPropertyCertificate().getRealEstates()) {
            if (realEstate.getRealEstateID().equals(buildingREAI.getRealEstateID())) {
                result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(realEstate));
            }
        }
        return result;
    }

    private REAIBuilding getXMLREAIBuilding(Building building) {
        REAIBuilding result = objectFactory.createREAIBuilding();
        result.setOwnershipCertificateRef(getXMLOwnershipCertificateRef(building));
        return result;
    }

    /**
     * Planned lots reuse the lot category and numbering-type code tables of registered lots.
     */
    private REAIPlannedLot getXMLREAIPlannedLot(PlannedLot plannedLot) {
        REAIPlannedLot result = objectFactory.createREAIPlannedLot();
        if (plannedLot == null) return result;

        result.setObjectUUID(plannedLot.generateIfNullAndGetObjectUUID());

        result.setPlannedLotNumberMain(plannedLot.getPlannedLotNumberMain());
        result.setPlannedLotNumberAdditional(plannedLot.getPlannedLotNumberAdditional());
        result.setPlannedLotArea(plannedLot.getPlannedLotArea());
        result.setPlannedLotCategory(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotCategory", plannedLot.getPlannedLotCategory()));
        result.setPlannedLotNumberingType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreLotNumberingType", plannedLot.getPlannedLotNumberingType()));
        result.setGeometricSchemeID(plannedLot.getGeometricSchemeID());
        result.setGeometricSchemeOriginDate(ConverterUtil.toXMLGregorianCalendar(plannedLot.getGeometricSchemeOriginDate()));

        return result;
    }

    /**
     * The parent is found by a database query for the real estate with the item's realEstateID on
     * the item's certificate. Example: item id "X" on certificate C references that real estate's
     * UUID; without an id or certificate the parent UUID is "1".
     */
    private REAINonExistentBuilding getXMLREAINonExistentBuilding(NonExistentBuildingREAI nonExistentBuildingREAI) {
        REAINonExistentBuilding result = objectFactory.createREAINonExistentBuilding();
        result.setObjectUUID(nonExistentBuildingREAI.generateIfNullAndGetObjectUUID());
        result.setNonExistentBuildingUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUsage", nonExistentBuildingREAI.getNonExistentBuildingUsage()));
        // Building items take a list of parent references; here exactly one is added.
        result.getParentRealEstateRef().add(getXMLParentRealEstateRef(getRootRealEstateByRealEstateId(nonExistentBuildingREAI.getRealEstateID(), nonExistentBuildingREAI.getPropertyCertificate())));

        return result;
    }

    private REAINonExistentBuildingUnit getXMLREAINonExistentBuildingUnit(NonExistentBuildingUnitREAI nonExistentBuildingUnitREAI) {
        REAINonExistentBuildingUnit result = objectFactory.createREAINonExistentBuildingUnit();
        
        result.setObjectUUID(nonExistentBuildingUnitREAI.generateIfNullAndGetObjectUUID());
        
        result.setBuildingNumber(nonExistentBuildingUnitREAI.getBuildingNumber());
        if (nonExistentBuildingUnitREAI.getBuildingUnitNumber() != null) {
            result.setBuildingUnitNumber(nonExistentBuildingUnitREAI.getBuildingUnitNumber());
        }
        
        result.setBuildingUnitType(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitType", nonExistentBuildingUnitREAI.getBuildingUnitType()));
        
        try {
            result.setCoownershipShare(convertToCSFraction(nonExistentBuildingUnitREAI.getCoownershipShare()));
        } catch (NumberFormatException e) {
            // Invalid value, coownership share is left unset
        }
        
        if (nonExistentBuildingUnitREAI.getBuildingUnitArea() != null) {
            // The area is narrowed with floatValue and set only when present.
            result.setBuildingUnitArea(nonExistentBuildingUnitREAI.getBuildingUnitArea().floatValue());
        }
        
        result.setBuildingUnitFloor(nonExistentBuildingUnitREAI.getBuildingUnitFloor());
        result.setBuildingUnitSizeCategory(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_BuildingUnitSizeCategory", nonExistentBuildingUnitREAI.getBuildingUnitSizeCategory()));
        result.setBuildingUnitUsage(getOtherSystemValue(CodeTableMapSystem.CDM, "CBCOL_CadastreBuildingUnitUsage", nonExistentBuildingUnitREAI.getBuildingUnitUsage()));
        // Unlike the building case, the unit has a single parent reference, found by the same
        // query.
        result.setParentRealEstateRef(getXMLParentRealEstateRef(getRootRealEstateByRealEstateId(nonExistentBuildingUnitREAI.getRealEstateID(), nonExistentBuildingUnitREAI.getPropertyCertificate())));

        return result;
    }

    /**
     * Only the free-text description is sent for a real estate outside the cadastre.
     */
    private REAINonRegisteredRealEstate getXMLREAINonRegisteredRealEstate(NonRegisteredREAI nonRegisteredREAI) {
        REAINonRegisteredRealEstate result = objectFactory.createREAINonRegisteredRealEstate();
        result.setRealEstateDescription(nonRegisteredREAI.getRealEstateDescription());
        return result;
    }
    
    /**
     * Collects other real estates from two sources and skips repeats by referenced UUID. Items
     * come from the RealEstate overload of getXMLFunctionalUnitItem, so only the four handled
     * kinds appear.
     */
    private OtherRealEstates getXMLOtherRealEstates(FunctionalUnit functionalUnit) {
        OtherRealEstates result = objectFactory.createOtherRealEstates();
        
        for (CollateralAssetItem collateralAssetItem : functionalUnit.getAssetItems()) {
            if (collateralAssetItem == null || !(collateralAssetItem instanceof cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem)) continue;
            
            cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem realEstateAssetItem = (cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem) collateralAssetItem;
            
            // Outgoing relationships of each real-estate asset item whose target has no
            // certificate.
            for (RealEstateRelationshipREAI realEstateRelationshipREAI : realEstateAssetItem.getRealEstateRelFrom()) {
                if (realEstateRelationshipREAI != null && realEstateRelationshipREAI.getRealEstateTo() != null && isNonRoot(realEstateRelationshipREAI.getRealEstateTo())) {
                    RealEstateAssetItem xmlFunctionalUnitItem = getXMLFunctionalUnitItem(realEstateRelationshipREAI.getRealEstateTo());
                        if (xmlFunctionalUnitItem != null &&
                                !isRealEstateAssetItemPresent(result.getOtherRealEstate(), xmlFunctionalUnitItem)) {
                            result.getOtherRealEstate().add(xmlFunctionalUnitItem);
                        }
                }
            }
        }

        // Then everything the certificate walk reached, across all certificates of the unit.
        for (RealEstate realEstate : processedNonRootRealEstates) {
            RealEstateAssetItem xmlFunctionalUnitItem = getXMLFunctionalUnitItem(realEstate);
            if (xmlFunctionalUnitItem != null &&
                    !isRealEstateAssetItemPresent(result.getOtherRealEstate(), xmlFunctionalUnitItem)) {
                result.getOtherRealEstate().add(xmlFunctionalUnitItem);
            }
        }
        return result;
    }

    /**
     * Parses "n/d" into two longs. Example: "3/4" gives 3 and 4. A value empty per
     * StringUtils.isEmpty gives an empty fraction. "5" or "1/2/3" leave both parts unset. "1/"
     * splits into one part, since split drops trailing empty strings, and is also left unset. "/4"
     * makes parseLong("") throw NumberFormatException to the caller.
     */
    private CSFraction convertToCSFraction(String source) throws NumberFormatException {
        CSFraction result = new CSFraction();
        if (StringUtils.isEmpty(source)) {
            return result;
        } else {
            String[] parts = source.split("/");
            if (parts.length == 2) {
                    result.setNumerator(Long.parseLong(parts[0]));
                    result.setDenominator(Long.parseLong(parts[1]));
            }
        }
        return result;
    }

    /**
     * Splits like convertToCSFraction but keeps both parts as text, so "a/b" passes through
     * unparsed and no exception arises.
     */
    private CSCadastreFraction convertToCSCadastreFraction(String source) {
        CSCadastreFraction result = new CSCadastreFraction();
        if (StringUtils.isEmpty(source)) {
            return result;
        }
        String[] parts = source.split("/");
        if (parts.length == 2) {
            result.setNumerator(parts[0]);
            result.setDenominator(parts[1]);
        }
        return result;
    }
    
    /**
     * Returns null without querying when the id is empty or the certificate is null. Otherwise the
     * JPQL binds the two positional parameters in order, and the entity name comes from the simple
     * class name of RealEstate.
     */
    private RealEstate getRootRealEstateByRealEstateId(String realEstateId, PropertyCertificate propertyCertificate) {
        if (StringUtils.isEmpty(realEstateId) || propertyCertificate == null) return null;

        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
        return crudManager.runJPQLQueryWithSingleResult(
                "select realEstate from " + RealEstate.class.getSimpleName() + " realEstate where realEstate.realEstateID = ? and realEstate.propertyCertificate = ?",
                RealEstate.class,
                new Object[]{realEstateId, propertyCertificate});
    }

    /**
     * Matches by object UUID; a candidate without a UUID is never found, so it is always added.
     */
    private boolean isRealEstatePresent(RealEstates realEstates, cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate realEstate) {
        if (realEstate == null || StringUtils.isEmpty(realEstate.getObjectUUID())) return false;

        for (cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02.RealEstate item : realEstates.getRealEstate()) {
            if (item != null && !StringUtils.isEmpty(item.getObjectUUID()) && item.getObjectUUID().equals(realEstate.getObjectUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the reference UUID from the first present slot in the order building, building unit,
     * construction right, lot. Other slots, such as planned lots, give null.
     */
    private String getReferencedRealEstateUUID(RealEstateAssetItem realEstateAssetItem) {
        if (realEstateAssetItem == null) {
            return null;
        } else if (realEstateAssetItem.getBuilding() != null && realEstateAssetItem.getBuilding().getOwnershipCertificateRef() != null) {
            return realEstateAssetItem.getBuilding().getOwnershipCertificateRef().getObjectUUID();
        } else if (realEstateAssetItem.getBuildingUnit() != null && realEstateAssetItem.getBuildingUnit().getOwnershipCertificateRef() != null) {
            return realEstateAssetItem.getBuildingUnit().getOwnershipCertificateRef().getObjectUUID();
        } else if (realEstateAssetItem.getConstructionRight() != null && realEstateAssetItem.getConstructionRight().getOwnershipCertificateRef() != null) {
            return realEstateAssetItem.getConstructionRight().getOwnershipCertificateRef().getObjectUUID();
        } else if (realEstateAssetItem.getLot() != null && realEstateAssetItem.getLot().getOwnershipCertificateRef() != null) {
            return realEstateAssetItem.getLot().getOwnershipCertificateRef().getObjectUUID();
        }
        return null;
    }

    /**
     * An item with no referenced UUID is never reported present, so it is always added. Each
     * lookup is a linear scan of the list.
     */
    private boolean isRealEstateAssetItemPresent(List<RealEstateAssetItem> realEstateAssetItems, RealEstateAssetItem realEstateAssetItem) {
        if (realEstateAssetItem == null || realEstateAssetItems == null) return false;
        
        String uuidToFind = getReferencedRealEstateUUID(realEstateAssetItem);
        
        if (StringUtils.isEmpty(uuidToFind)) {
            return false;
        }
        
        for (RealEstateAssetItem item : realEstateAssetItems) {
            if (item == null) {
                continue;
            }
            if (uuidToFind.equals(getReferencedRealEstateUUID(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unproxies object.
     */
    private <T> T unproxy(T entity) {
        if (entity == null) {
            return null;
        }

        // getImplementation initializes a lazy proxy when needed, so this can load the entity from
        // the database; the unchecked cast returns the implementation as the same type.
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }

        return entity;
    }
}
