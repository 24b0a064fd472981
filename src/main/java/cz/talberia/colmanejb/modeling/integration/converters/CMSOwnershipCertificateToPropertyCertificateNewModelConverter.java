/*
 * Converts a cadastre ownership certificate from the reevaluation steering service into a new
 * PropertyCertificate entity graph. The graph holds real estates of four concrete kinds with their
 * protections, building numbers, lot evidence and construction right usages, plus certificate
 * entries, ownership shares with owners and postal addresses, and relationships between real
 * estates. The two-argument convert works in a fixed order: root real estates, then non-root ones
 * merged with them into one lookup set searched by objectUUID, then entries, shares,
 * relationships, technical keys and descriptions. Entries and relationships find their real
 * estates in that merged set, so the real estates must be converted first. The certificate and
 * each relationship are saved through CrudManager with the execution context held in
 * MethodExecutionContextTreadLocal, so conversion needs that context to be set on the current
 * thread.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import com.google.common.collect.Sets;

import cz.talberia.colman.model.codetablemap.CodeTableMapSystem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreRealEstateShareOwner;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRight;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsage;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.LotSimplifiedEvidence;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumber;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateProtection;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.CadastreBuildingNumber;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.LegalOrganization;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificate;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateEntry;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Party;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Person;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.PostalAddress;
import cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateRelationship;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered through ModelConverter for the OwnershipCertificate to PropertyCertificate pair. Code
 * mapping through getMappedCodeValue and the description manager come from AbstractConverter,
 * while the two manager fields below serve only the address descriptions.
 */
@ModelConverter(sourceClass = OwnershipCertificate.class, destinationClass = PropertyCertificate.class)
public class CMSOwnershipCertificateToPropertyCertificateNewModelConverter extends AbstractConverter implements
        InterfaceConverter<OwnershipCertificate, PropertyCertificate> {

    protected static final Logger logger = LoggerFactory.getLogger(CMSOwnershipCertificateToPropertyCertificateNewModelConverter.class);

    /**
     * Resolves postal address type codes to code elements in getPostalAddressDesc, and is looked
     * up once per converter instance in the constructor.
     */
    private CodeListManager codeListManager;

    /**
     * Translates a code element's universal display name into the current user's language code,
     * and is used only when building address descriptions.
     */
    private UniversalLanguageManager universalLanguageManager;

    /**
     * Fetches both managers through EJBHelper at construction, so an instance can only be created
     * where those EJBs can be looked up.
     */
    public CMSOwnershipCertificateToPropertyCertificateNewModelConverter() {
        codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    }


    /**
     * Allocates a fresh certificate and fills it. A null source yields an empty
     * PropertyCertificate rather than null, because the two-argument convert skips all work for
     * null.
     */
    @Override
    public PropertyCertificate convert(final OwnershipCertificate source) {
        PropertyCertificate propertyCertificate = new PropertyCertificate();
        convert(source, propertyCertificate);
        return propertyCertificate;
    }


    @Override
    public void convert(final OwnershipCertificate ownershipCertificate, final PropertyCertificate propertyCertificate) {
        // #closure-code-NP_OK
        if (ownershipCertificate != null) {
            // String.valueOf turns the certificate number into text whatever its declared type, so
            // a number 742 is stored as "742".
            propertyCertificate.setOwnershipCertificateNumber(String.valueOf(ownershipCertificate
                    .getOwnershipCertificateNumber()));
            propertyCertificate.setCadastreTerritory(ownershipCertificate.getCadastreTerritory());
            propertyCertificate.setNote(ownershipCertificate.getNote());
            propertyCertificate.setCity(ownershipCertificate.getCity());
            propertyCertificate.setCounty(ownershipCertificate.getCounty());
            // The certificate type is mapped through the CDM code table map for the attribute
            // cadastreCertificateType only when the source has one, so an absent type leaves the
            // target's value untouched.
            if (null != ownershipCertificate.getCadastreCertificateType()) {
                propertyCertificate
                        .setCadastreCertificateType(getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificate,
                                "cadastreCertificateType", ownershipCertificate.getCadastreCertificateType()));
            }
            propertyCertificate.setLocked(ownershipCertificate.isLocked());
            // XML calendar values become java.util.Date through GregorianCalendar. A missing date
            // stays null rather than being replaced by a default.
            Date ownershipCertValidityDate =
                    ownershipCertificate.getOwnershipCertValidityDate() != null
                            ? ownershipCertificate.getOwnershipCertValidityDate().toGregorianCalendar().getTime()
                            : null;
            propertyCertificate.setOwnershipCertValidityDate(ownershipCertValidityDate);
            propertyCertificate.setCadastreSite(ownershipCertificate.getCadastreSite());
            Date ownershipCertOriginDate =
                    ownershipCertificate.getOwnershipCertOriginDate() != null
                            ? ownershipCertificate.getOwnershipCertOriginDate().toGregorianCalendar().getTime()
                            : null;
            propertyCertificate.setOwnershipCertOriginDate(ownershipCertOriginDate);
            propertyCertificate.setOwnershipCertOriginType(ownershipCertificate.getOwnershipCertOriginType());
            // Root real estates are converted first and attached to the certificate. The entry
            // conversion saves the certificate, so at that save the root set is already attached.
            propertyCertificate
                    .setRealEstates(convertRealEstates(ownershipCertificate, propertyCertificate, true));
            // Non-root real estates come from a separate source list but are also created pointing
            // at this certificate. The returned set is then grown into the full lookup set used by
            // entries and relationships.
            Set<RealEstate> nonRootRealEstates = convertRealEstates(ownershipCertificate, propertyCertificate, false);
            // add also rootRealEstates to this set, so it holds all converted real estates
            if (CollectionUtils.isNotEmpty(propertyCertificate.getRealEstates())) {
                nonRootRealEstates.addAll(propertyCertificate.getRealEstates());
            }
            // Entries receive the merged set, so an entry can link to root and non-root real
            // estates alike by objectUUID.
            propertyCertificate.setPropertyCertEntries(convertPropertyCertEntries(ownershipCertificate,
                    nonRootRealEstates, propertyCertificate));
            propertyCertificate
                    .setRealEstateShares(convertRealEstateShares(ownershipCertificate, propertyCertificate));
            // Relationships are resolved only after every real estate exists, because both ends of
            // each relationship are looked up in the merged set by UUID.
            setRealEstateRelationshipsFrom(nonRootRealEstates, ownershipCertificate);
            // Technical keys are copied into realEstateID for the merged set and then for the root
            // set. When the root set is non-empty, the merged set already contains it.
            setTechnikalKeys(nonRootRealEstates);
            setTechnikalKeys(propertyCertificate.getRealEstates());
            // During conversion every real estate points at this certificate, and here only those
            // in the root set keep that link. Membership is tested with the root set's contains,
            // and so depends on RealEstate's equals and hashCode.
            for (RealEstate realEstate : nonRootRealEstates) {
                if (!propertyCertificate.getRealEstates().contains(realEstate)) {
                    realEstate.setPropertyCertificate(null);
                }
            }
            // Descriptions are calculated for the root real estates first and for the certificate
            // last, after all of its parts are populated.
            for (RealEstate realEstate : propertyCertificate.getRealEstates()) {
                this.getDescriptionManager().calculateDescription(realEstate);
            }
            this.getDescriptionManager().calculateDescription(propertyCertificate);
        }
    }


    /**
     * Overwrites realEstateID with each item's technical key. An empty collection changes nothing.
     */
    private void setTechnikalKeys(Collection<RealEstate> items) {
        for (RealEstate item : items) {
            // realEstateID is filled with the technical key
            item.setRealEstateID(item.getTechnicalKey());
        }
    }

    /**
     * Chooses the entity subclass from the raw source type code: "1" gives BuildingUnit, "2"
     * Building, "3" Lot and "4" ConstructionRight. Any other value, null included, gives a plain
     * RealEstate, which then matches none of the type-specific blocks in convertRealEstates.
     */
    private RealEstate createInstanceByType(String realEstateType) {
        if ("1".equals(realEstateType)) {
            return new BuildingUnit();
        } else if ("2".equals(realEstateType)) {
            return new Building();
        } else if ("3".equals(realEstateType)) {
            return new Lot();
        } else if ("4".equals(realEstateType)) {
            return new ConstructionRight();
        }
        return new RealEstate();
    }

    /**
     * Konverze listu PropertyCertificateEntry.
     *
     * @param ownershipCertificate
     * @return Set<PropertyCertificateEntry>
     */
    private Set<PropertyCertificateEntry> convertPropertyCertEntries(
            final OwnershipCertificate ownershipCertificate, final Set<RealEstate> realEstates,
            final PropertyCertificate propertyCertificate) {
        // An absent entries container yields an empty set and also skips the certificate save
        // below.
        Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<PropertyCertificateEntry>();
        // #closure-code-NP_OK
        if (ownershipCertificate.getOwnershipCertificateEntries() != null) {
            // persist the certificate before its entries are created
            EJBHelper.getInstance().getEjb(CrudManager.class)
                    .save(propertyCertificate, MethodExecutionContextTreadLocal.get());
            // Each source entry becomes one new entry tied to the certificate, in source order.
            // Repeated source entries stay separate unless the HashSet's equality merges them.
            for (OwnershipCertificateEntry ownershipCertificateEntry : ownershipCertificate
                    .getOwnershipCertificateEntries().getOwnershipCertificateEntry()) {
                PropertyCertificateEntry propertyCertificateEntry = new PropertyCertificateEntry();
                // set missing audited entity fields
                EntityUtil.setBaseFields(propertyCertificateEntry);
                propertyCertificateEntry.setPropertyCertificate(propertyCertificate);
                // Seal type, description, procedure, section, legal relationship and other entries
                // type are copied without any code mapping.
                propertyCertificateEntry.setSealType(ownershipCertificateEntry.getSealType());
                propertyCertificateEntry.setDescription(ownershipCertificateEntry.getDescription());
                propertyCertificateEntry.setProcedure(ownershipCertificateEntry.getProcedure());
                propertyCertificateEntry.setSection(ownershipCertificateEntry.getSection());
                propertyCertificateEntry.setLegalRelationship(ownershipCertificateEntry.getLegalRelationship());

                propertyCertificateEntry.setOtherEntriesType(ownershipCertificateEntry.getOtherEntriesType());
                // Links are resolved against the already converted real estates. A link whose UUID
                // matches none of them is dropped.
                propertyCertificateEntry.setRealEstates(
                        convertPropertyCertEntryReLinks(ownershipCertificateEntry, realEstates, propertyCertificateEntry));
                // Only the first cadastre document's type is mapped into documentType. Later
                // documents are ignored, and when there are no documents documentType stays unset.
                if (ownershipCertificateEntry.getCadastreDocuments() != null && CollectionUtils
                        .isNotEmpty(ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument())) {
                    if (!ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().isEmpty()) {
                        propertyCertificateEntry.setDocumentType(
                                getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificateEntry, "documentType",
                                        ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().get(0)
                                                .getDocumentType()));
                    }
                }
                // The descriptor id is the fixed prefix plus the simple class name, here
                // "cscollateral/PropertyCertificateEntry".
                propertyCertificateEntry
                        .setBusinessEntityDescriptorId("cscollateral/" + propertyCertificateEntry.getClass().getSimpleName());
                propertyCertEntries.add(propertyCertificateEntry);
            }
        }
        return propertyCertEntries;
    }

    /**
     * Returns the shared RealEstate instances from the merged set, not copies. The realEstateType
     * set here therefore replaces the value assigned during real estate conversion with the one
     * mapped from the link's own real estate. If two links name the same UUID, the set holds that
     * instance once and the last link's type remains.
     */
    private Set<RealEstate> convertPropertyCertEntryReLinks(
            final OwnershipCertificateEntry ownershipCertificateEntry, final Set<RealEstate> realEstates,
            final PropertyCertificateEntry propertyCertificateEntry
    ) {
        final Set<RealEstate> realEstates1 = Sets.newHashSet();
        if (ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks() != null) {
            for (OwnershipCertificateEntryRealEstateLink ownershipCertificateEntryRealEstateLink
                    : ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks()
                        .getOwnershipCertificateEntryRealEstateLink()) {
                final RealEstate realEstate =
                        getRealEstateById(realEstates, ownershipCertificateEntryRealEstateLink.getRealEstate()
                                .getObjectUUID());
                if (realEstate != null) {
                    realEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, realEstate, "realEstateType",
                                ownershipCertificateEntryRealEstateLink.getRealEstate().getRealEstateType()));
                    realEstates1.add(realEstate);
                }
            }
        }
        return realEstates1;
    }

    /**
     * Scans the set and returns the first real estate whose objectUUID equals the id, or null when
     * none matches. realEstateId must be non-null because equals is called on it, and each lookup
     * costs one pass over the set.
     */
    private RealEstate getRealEstateById(final Set<RealEstate> realEstates, final String realEstateId) {
        for (RealEstate realEstate : realEstates) {
            if (realEstateId.equals(realEstate.getObjectUUID())) {
                return realEstate;
            }
        }
        return null;
    }

    private void setRealEstateRelationshipsFrom(final Set<RealEstate> colmanRealEstates,
                                                final OwnershipCertificate ownershipCertificate) {
        // Gathers the source real estates from the root and non-root lists into one sequence, so
        // relationships declared on either kind are processed.
        List<cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate> realEstatesToConvert = new ArrayList<cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate>();
        if (CollectionUtils.isNotEmpty(ownershipCertificate.getRealEstates().getRealEstate())) {
            realEstatesToConvert = ownershipCertificate.getRealEstates().getRealEstate();
        }
        if (CollectionUtils.isNotEmpty(ownershipCertificate.getNonRootRealEstates().getRealEstate())) {
            realEstatesToConvert.addAll(ownershipCertificate.getNonRootRealEstates().getRealEstate());
        }
        if (CollectionUtils.isNotEmpty(realEstatesToConvert)) {
            for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate : realEstatesToConvert) {
                // A source real estate without a converted counterpart is skipped entirely,
                // together with its relationships.
                RealEstate colmanRealEstate = getRealEstateById(colmanRealEstates, realEstate.getObjectUUID());
                if (colmanRealEstate != null) {
                    if (realEstate.getRealEstateRelationshipsFrom() != null) {
                        for (RealEstateRelationship realEstateRelationship : realEstate
                                .getRealEstateRelationshipsFrom().getRealEstateRelationship()) {
                            // #closure-code-NP_OK realEstateRelationship
                            if (realEstateRelationship.isPartOf()) {
                                // For a partOf relationship the direction is reversed, so the
                                // current real estate becomes realEstateTo and the referenced one
                                // realEstateFrom. For example, if source A lists a partOf relation
                                // to B, the result has From=B and To=A, and it is added to A's
                                // relTo and B's relFrom.
                                cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship colmanRealEstateRelationship = new cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship();
                                // set missing audited entity fields
                                EntityUtil.setBaseFields(colmanRealEstateRelationship);
                                colmanRealEstateRelationship.setRealEstateTo(colmanRealEstate);
                                colmanRealEstateRelationship
                                        .setRealEstateRelationshipType(realEstateRelationship
                                                .getRealEstateRelationshipType().value());
                                colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
                                RealEstate realEstateById = getRealEstateById(colmanRealEstates,
                                        realEstateRelationship.getRealEstateTo().getObjectUUID());
                                // The referenced real estate must be among the converted ones, and
                                // Assert.notNull receives a message naming the missing UUID.
                                Assert.notNull(
                                        realEstateById,
                                        "Real estates doesn't contains the given UUID: "
                                                + realEstateRelationship.getRealEstateTo().getObjectUUID());
                                colmanRealEstateRelationship.setRealEstateFrom(realEstateById);
                                // In this branch the relationship is saved before it is added to
                                // either side's collections. The other branch adds it first and
                                // then saves.
                                EJBHelper.getInstance().getEjb(CrudManager.class).save(colmanRealEstateRelationship,
                                        MethodExecutionContextTreadLocal.get());
                                colmanRealEstate.getRealEstateRelTo().add(colmanRealEstateRelationship);
                                realEstateById.getRealEstateRelFrom().add(colmanRealEstateRelationship);
                            } else {
                                // Without partOf the relationship keeps the source direction. If A
                                // lists B, the result has From=A and To=B, and it is added to A's
                                // relFrom and B's relTo.
                                cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship colmanRealEstateRelationship = new cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship();
                                // set missing audited entity fields
                                EntityUtil.setBaseFields(colmanRealEstateRelationship);
                                colmanRealEstateRelationship.setRealEstateFrom(colmanRealEstate);
                                colmanRealEstateRelationship
                                        .setRealEstateRelationshipType(realEstateRelationship
                                                .getRealEstateRelationshipType().value());
                                colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
                                RealEstate realEstateById = getRealEstateById(colmanRealEstates,
                                        realEstateRelationship.getRealEstateTo().getObjectUUID());
                                Assert.notNull(
                                        realEstateById,
                                        "Real estates doesn't contains the given UUID: "
                                                + realEstateRelationship.getRealEstateTo().getObjectUUID());
                                colmanRealEstateRelationship.setRealEstateTo(realEstateById);
                                colmanRealEstate.getRealEstateRelFrom().add(colmanRealEstateRelationship);
                                realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
                                EJBHelper.getInstance().getEjb(CrudManager.class).save(colmanRealEstateRelationship,
                                        MethodExecutionContextTreadLocal.get());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds entities from either the root or the non-root source list, as the rootRealEstates
     * flag selects; the two calls from convert together cover both lists. Each entity gets base
     * audit fields, the mapped type, order number, sealing flag, protections and the details of
     * its subtype. It then gets state CREATED and a descriptor id such as "cscollateral/Lot".
     */
    private Set<RealEstate> convertRealEstates(final OwnershipCertificate ownershipCertificate,
                                               final PropertyCertificate propertyCertificate,
                                               boolean rootRealEstates) {
        Set<RealEstate> realEstates = new HashSet<RealEstate>();
        // The initial empty list is replaced by the chosen source list, so both source containers
        // (getRealEstates and getNonRootRealEstates) must be non-null.
        List<cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate> realEstatesToConvert = new ArrayList<cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate>();
        if (rootRealEstates) {
            realEstatesToConvert = ownershipCertificate.getRealEstates().getRealEstate();
        } else {
            realEstatesToConvert = ownershipCertificate.getNonRootRealEstates().getRealEstate();
        }
        // #closure-code-NP_OK real estates
        if (CollectionUtils.isNotEmpty(realEstatesToConvert)) {
            for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate : realEstatesToConvert) {
                // The subclass is picked from the raw type code before mapping, so the code-table
                // value stored in realEstateType has no effect on which subclass is created.
                RealEstate colmanRealEstate = createInstanceByType(realEstate.getRealEstateType());
                colmanRealEstate.setPropertyCertificate(propertyCertificate);
                colmanRealEstate.setObjectUUID(realEstate.getObjectUUID());
                // realEstateType holds the CDM-mapped value for the attribute realEstateType, and
                // entry links may later overwrite it for the real estates they name.
                colmanRealEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                        "realEstateType", realEstate.getRealEstateType()));
                colmanRealEstate.setOrderNumber(realEstate.getOrder());
                colmanRealEstate.setIsSealed(realEstate.isIsSealed());

                // set missing audited entity fields
                EntityUtil.setBaseFields(colmanRealEstate);

                // convert RealEstateProtections
                colmanRealEstate.setRealEstateProtections(convertRealEstateProtections(realEstate, colmanRealEstate));

                // Each subtype block needs both the matching subclass and the matching source
                // sub-object. For example, a type "2" real estate without a building part stays a
                // Building with only the common fields set.
                if (colmanRealEstate instanceof Building && realEstate.getBuilding() != null) {
                    cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Building building = realEstate
                            .getBuilding();
                    ((Building) colmanRealEstate).setCadastreBuildingNumber(building.getCadastreBuildingNumber());
                    // Each coded building attribute is mapped only when present, so a missing code
                    // leaves the entity's own default. The building number and the building number
                    // list are copied whenever the building part exists.
                    if (null != building.getCadastreBuildingType()) {
                        ((Building) colmanRealEstate)
                                .setCadastreBuildingType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreBuildingType", building.getCadastreBuildingType()));
                    }
                    if (null != building.getCadastreCityPart()) {
                        ((Building) colmanRealEstate)
                                .setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreCityPart", building.getCadastreCityPart()));
                    }
                    if (null != building.getCadastreBuildingUsage()) {
                        ((Building) colmanRealEstate)
                                .setCadastreBuildingUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreBuildingUsage", building.getCadastreBuildingUsage()));
                    }
                    ((Building) colmanRealEstate).setCadastreBuildingNumbers(convertCadastreBuildingNumbers(realEstate,
                            colmanRealEstate));
                }
                // The building unit's building number and unit number are copied as is. The unit
                // type and unit usage are mapped only when present.
                if (colmanRealEstate instanceof BuildingUnit && realEstate.getBuildingUnit() != null) {
                    cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.BuildingUnit buildingUnit = realEstate
                            .getBuildingUnit();
                    ((BuildingUnit) colmanRealEstate).setCadastreBuildingNumber(buildingUnit
                            .getCadastreBuildingNumber());
                    if (null != buildingUnit.getCadastreBuildingUnitType()) {
                        ((BuildingUnit) colmanRealEstate)
                                .setCadastreBuildingUnitType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreBuildingUnitType", buildingUnit.getCadastreBuildingUnitType()));
                    }
                    if (null != buildingUnit.getCadastreBuildingUnitUsage()) {
                        ((BuildingUnit) colmanRealEstate)
                                .setCadastreBuildingUnitUsage(getMappedCodeValue(CodeTableMapSystem.CDM,
                                        colmanRealEstate, "cadastreBuildingUnitUsage",
                                        buildingUnit.getCadastreBuildingUnitUsage()));
                    }

                    ((BuildingUnit) colmanRealEstate).setCadastreBuildingUnitNumber(buildingUnit
                            .getCadastreBuildingUnitNumber());
                    // The co-ownership share is stored as "numerator/denominator" using intValue,
                    // which drops any fractional part: 3 and 4 give "3/4", while 2.7 and 5 give
                    // "2/5". A missing fraction or a denominator equal to BigDecimal.ZERO leaves
                    // the share unset.
                    CSFraction csFraction = buildingUnit.getCoownershipShare();
                    // #closure-code-NP_OK fraction
                    if (csFraction != null) {
                        BigDecimal numerator = new BigDecimal(csFraction.getNumerator());
                        BigDecimal denominator = new BigDecimal(csFraction.getDenominator());
                        if (!BigDecimal.ZERO.equals(denominator)) {
                           ((BuildingUnit) colmanRealEstate).setCoownershipShare(numerator.intValue() + "/" + denominator.intValue());
                        }
                    }
                }

                // Lot area and both lot numbers are copied as is, the four coded lot attributes
                // are mapped only when present, and the simplified evidence may come back as null.
                if (colmanRealEstate instanceof Lot && realEstate.getLot() != null) {
                    cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.Lot lot = realEstate
                            .getLot();
                    if (null != lot.getCadastreLotEvidenceType()) {
                        ((Lot) colmanRealEstate)
                                .setCadastreLotEvidenceType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreLotEvidenceType", lot.getCadastreLotEvidenceType()));
                    }
                    if (null != lot.getCadastreLotNumberingType()) {
                        ((Lot) colmanRealEstate)
                                .setCadastreLotNumberingType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreLotNumberingType", lot.getCadastreLotNumberingType()));
                    }
                    ((Lot) colmanRealEstate).setCadastreLotArea(lot.getCadastreLotArea());
                    if (null != lot.getCadastreLotUsage()) {
                        ((Lot) colmanRealEstate)
                                .setCadastreLotUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreLotUsage", lot.getCadastreLotUsage()));
                    }
                    if (null != lot.getCadastreLotCategory()) {
                        ((Lot) colmanRealEstate)
                                .setCadastreLotCategory(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
                                        "cadastreLotCategory", lot.getCadastreLotCategory()));
                    }

                    ((Lot) colmanRealEstate).setCadastreLotNumberMain(lot.getCadastreLotNumberMain());
                    ((Lot) colmanRealEstate).setCadastreLotNumberAdditional(lot.getCadastreLotNumberAdditional());
                    ((Lot) colmanRealEstate).setLotSimplifiedEvidence(convertLotSimplifiedEvidence(realEstate,
                            (Lot) colmanRealEstate));
                }
                // A construction right gets an end date, converted like the certificate dates with
                // null when absent, plus its set of usages.
                if (colmanRealEstate instanceof ConstructionRight && realEstate.getConstructionRight() != null) {
                    cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ConstructionRight constructionRight = realEstate
                            .getConstructionRight();
                    Date validTo =
                            constructionRight.getValidTo() != null
                                    ? constructionRight.getValidTo().toGregorianCalendar().getTime()
                                    : null;
                    ((ConstructionRight) colmanRealEstate).setValidTo(validTo);
                    ((ConstructionRight) colmanRealEstate)
                            .setConstructionRightUsages(convertConstructionRightUsages(realEstate,
                                    (ConstructionRight) colmanRealEstate));
                }

                // The certificate link is set a second time after the subtype blocks, and convert
                // later clears it for non-root real estates.
                colmanRealEstate.setPropertyCertificate(propertyCertificate);
                colmanRealEstate.setState("CREATED");
                colmanRealEstate.setBusinessEntityDescriptorId("cscollateral/" + colmanRealEstate.getClass().getSimpleName());

                // Non-root real estates take the certificate number and cadastre territory from
                // their related certificate. A number 55 becomes "55" through concatenation with
                // an empty string, and without a related certificate both fields stay unset.
                if (!rootRealEstates) {
                    if (realEstate.getRelatedOwnershipCertificate() != null) {
                        colmanRealEstate.setOwnershipCertificateNumber(""
                                + realEstate.getRelatedOwnershipCertificate().getOwnershipCertificateNumber());
                        colmanRealEstate.setCadastreTerritory(realEstate.getRelatedOwnershipCertificate()
                                .getCadastreTerritory());                        
                    }
                }
                realEstates.add(colmanRealEstate);
            }
        }
        return realEstates;
    }

    /**
     * Copies each protection method, without code mapping, into a new entity that points back to
     * the given real estate. An absent container gives an empty set.
     */
    private Set<RealEstateProtection> convertRealEstateProtections(
            final cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate,
            final RealEstate colmanRealEstate
    ) {
        Set<RealEstateProtection> realEstateProtections = new HashSet<RealEstateProtection>();
        // #closure-code-NP_OK realEstateProtections
        if (realEstate.getRealEstateProtections() != null) {
            for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateProtection realEstateProtection : realEstate
                    .getRealEstateProtections().getRealEstateProtection()) {
                RealEstateProtection colmanRealEstateProtection = new RealEstateProtection();

                // set missing audited entity fields
                EntityUtil.setBaseFields(colmanRealEstateProtection);

                colmanRealEstateProtection.setCadastreProtectionMethod(realEstateProtection
                        .getCadastreProtectionMethod());
                colmanRealEstateProtection.setRealEstate(colmanRealEstate);
                realEstateProtections.add(colmanRealEstateProtection);
            }
        }
        return realEstateProtections;
    }

    /**
     * Builds relationships from the given real estate to the targets named in the source, keeping
     * the source direction even for partOf and saving nothing. Each target is looked up by UUID in
     * colmanRealEstates and receives the relationship in its relTo collection.
     */
    private Set<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship> convertRealEstateRelationships(
            Set<RealEstate> colmanRealEstates, final cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate,
            final RealEstate realEstateFrom) {
        Set<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship> realEstateRelationshipsFrom = new HashSet<cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship>();
        // #closure-code-NP_OK real estates
        if (realEstate.getRealEstateRelationshipsFrom() != null) {
            for (RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelationshipsFrom()
                    .getRealEstateRelationship()) {
                cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship colmanRealEstateRelationship = new cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship();

                // set missing audited entity fields
                EntityUtil.setBaseFields(colmanRealEstateRelationship);

                colmanRealEstateRelationship.setRealEstateFrom(realEstateFrom);
                colmanRealEstateRelationship.setRealEstateRelationshipType(realEstateRelationship
                        .getRealEstateRelationshipType().value());
                colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());

                RealEstate realEstateById = getRealEstateById(colmanRealEstates, realEstateRelationship
                        .getRealEstateTo().getObjectUUID());
                realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
                colmanRealEstateRelationship.setRealEstateTo(realEstateById);
                realEstateRelationshipsFrom.add(colmanRealEstateRelationship);
            }
        }
        return realEstateRelationshipsFrom;
    }

    /**
     * Called only when the source building part exists, since it reads that part directly. Each
     * number gets its city part mapped through CDM and its order converted with
     * BigDecimal.valueOf, so order 3 becomes 3.
     */
    private Set<RealEstateBuildingNumber> convertCadastreBuildingNumbers(
            final cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate,
            final RealEstate colmanRealEstate) {
        Set<RealEstateBuildingNumber> colmanRealEstateBuildingNumbers = new HashSet<RealEstateBuildingNumber>();
        // #closure-code-NP_OK buildings
        if (realEstate.getBuilding().getCadastreBuildingNumbers() != null) {
            for (CadastreBuildingNumber cadastreBuildingNumber : realEstate.getBuilding().getCadastreBuildingNumbers()
                    .getCadastreBuildingNumber()) {
                RealEstateBuildingNumber realEstateBuildingNumber = new RealEstateBuildingNumber();

                // set missing audited entity fields
                EntityUtil.setBaseFields(realEstateBuildingNumber);

                realEstateBuildingNumber.setRealEstate(colmanRealEstate);
                realEstateBuildingNumber.setCadastreBuildingNumber(cadastreBuildingNumber.getCadastreBuildingNumber());
                realEstateBuildingNumber.setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM,
                        realEstateBuildingNumber, "cadastreCityPart",
                        cadastreBuildingNumber.getCadastreCityPart()));
                realEstateBuildingNumber.setObjectOrder(BigDecimal.valueOf(cadastreBuildingNumber.getObjectOrder()));
                colmanRealEstateBuildingNumbers.add(realEstateBuildingNumber);
            }
        }
        return colmanRealEstateBuildingNumbers;
    }

    /**
     * Returns null when the lot has no simplified evidence, which leaves the lot without one.
     * Otherwise it creates one evidence entity linked to the lot, maps its origin code, and copies
     * the lot part and original territory.
     */
    private LotSimplifiedEvidence convertLotSimplifiedEvidence(
            final cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate,
            final Lot lot) {
        LotSimplifiedEvidence lotSimplifiedEvidence = null;
        // #closure-code-NP_OK lot
        if (realEstate.getLot().getLotSimplifiedEvidence() != null) {
            lotSimplifiedEvidence = new LotSimplifiedEvidence();

            // set missing audited entity fields
            EntityUtil.setBaseFields(lotSimplifiedEvidence);

            lotSimplifiedEvidence.setCadastreLotOrigin(getMappedCodeValue(CodeTableMapSystem.CDM,
                    lotSimplifiedEvidence, "cadastreLotOrigin", realEstate.getLot().getLotSimplifiedEvidence()
                            .getCadastreLotOrigin()));
            lotSimplifiedEvidence.setLotPart(realEstate.getLot().getLotSimplifiedEvidence().getLotPart());
            lotSimplifiedEvidence.setOriginalCadastreTerritory(realEstate.getLot().getLotSimplifiedEvidence()
                    .getOriginalCadastreTerritory());
            lotSimplifiedEvidence.setLot(lot);
        }
        return lotSimplifiedEvidence;
    }

    /**
     * Maps each usage code through CDM and points every new usage back to its construction right.
     * When the source has no usages container the result is an empty set.
     */
    private Set<ConstructionRightUsage> convertConstructionRightUsages(final cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstate realEstate,
                                                                       final ConstructionRight constructionRight) {
        Set<ConstructionRightUsage> colmanConstructionRightUsages = new HashSet<ConstructionRightUsage>();
        // #closure-code-NP_OK constructionRight
        if (realEstate.getConstructionRight().getConstructionRightUsages() != null) {
            for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.ConstructionRightUsage constructionRightUsage : realEstate
                    .getConstructionRight().getConstructionRightUsages().getConstructionRightUsage()) {
                ConstructionRightUsage colmanConstructionRightUsage = new ConstructionRightUsage();

                // set missing audited entity fields
                EntityUtil.setBaseFields(colmanConstructionRightUsage);

                colmanConstructionRightUsage.setConstructionRightUsage(getMappedCodeValue(CodeTableMapSystem.CDM,
                        colmanConstructionRightUsage, "constructionRightUsage", constructionRightUsage.getConstructionRightUsage()));
                colmanConstructionRightUsage.setConstructionRight(constructionRight);
                colmanConstructionRightUsages.add(colmanConstructionRightUsage);
            }
        }
        return colmanConstructionRightUsages;
    }

    /**
     * Konverze listu RealEstateShare.
     *
     * @param ownershipCertificate
     * @param propertyCertificate
     * @return Set<RealEstateShare>
     */
    private Set<RealEstateShare> convertRealEstateShares(final OwnershipCertificate ownershipCertificate,
                                                         final PropertyCertificate propertyCertificate) {
        // Shares are attached to the certificate itself, not to individual real estates. An absent
        // shares container gives an empty set.
        Set<RealEstateShare> colmanRealEstateShares = new HashSet<RealEstateShare>();
        // #closure-code-NP_OK ownership certificate
        if (ownershipCertificate.getRealEstateShares() != null) {
            for (cz.talberia.colman_srev0001.services.reevaluationsteeringservice.v02_02.RealEstateShare realEstateShare : ownershipCertificate
                    .getRealEstateShares().getRealEstateShare()) {
                RealEstateShare colmanRealEstateShare = new RealEstateShare();
                // set missing audited entity fields
                EntityUtil.setBaseFields(colmanRealEstateShare);
                colmanRealEstateShare.setPropertyCertificate(propertyCertificate);

                // ownershipShare
                CSCadastreFraction csFraction = realEstateShare.getOwnershipShare();
                // #closure-code-NP_OK realEstateShares
                if (csFraction != null) {
                    // The ownership share keeps BigDecimal's own text, so here fractions are not
                    // truncated as the co-ownership share is: 1 and 4 give "1/4". A denominator
                    // equal to BigDecimal.ZERO leaves it unset.
                    BigDecimal numerator = new BigDecimal(csFraction.getNumerator());
                    BigDecimal denominator = new BigDecimal(csFraction.getDenominator());
                    if (!BigDecimal.ZERO.equals(denominator)) {
                        colmanRealEstateShare.setOwnershipShare(numerator + "/" + denominator);
                    }
                }
                // get shareOwner
                if (realEstateShare.getParty() != null) {
                    // The owner type follows the first owner's party type, "PE" for a person or
                    // community spouse and "LE" for an organization. It is replaced by "SJM"
                    // whenever a second owner exists, so a community property with both spouses
                    // yields two person owners and owner type "SJM".
                    colmanRealEstateShare.setShareOwner1(convertShareOwner1(realEstateShare.getParty(),
                            colmanRealEstateShare));
                    // #closure-code-NP_OK
                    if (colmanRealEstateShare.getShareOwner1() != null) {
                        colmanRealEstateShare.setOwnerType(colmanRealEstateShare.getShareOwner1().getPartyType());
                    }

                    colmanRealEstateShare.setShareOwner2(convertShareOwner2(realEstateShare.getParty(),
                            colmanRealEstateShare));
                    // #closure-code-NP_OK
                    if (colmanRealEstateShare.getShareOwner2() != null) {
                        colmanRealEstateShare.setOwnerType("SJM");
                    }
                    // The hash id and sjm flag come from the community property. sjm is true only
                    // when isSjm returns Boolean.TRUE, so a null flag becomes false.
                    if (realEstateShare.getParty().getCommunityProperty() != null) {
                        colmanRealEstateShare.setHashId(realEstateShare.getParty().getCommunityProperty().getHashId());
                        colmanRealEstateShare.setSjm(Boolean.TRUE.equals(realEstateShare.getParty()
                                .getCommunityProperty().isSjm()));
                    }

                }

                // The descriptor id becomes "cscollateral/RealEstateShare", following the same
                // pattern as the other entities.
                colmanRealEstateShare.setBusinessEntityDescriptorId("cscollateral/" + colmanRealEstateShare.getClass().getSimpleName());

                // set Owner Description, Address, Identification
                colmanRealEstateShare.setOwnerDescription(getRealEstateShareOwnerDescription(colmanRealEstateShare));
                // The description, address and identification are derived only after both owners
                // are set, because all three read the share's owners.
                colmanRealEstateShare.setOwnerAddress(getRealEstateShareOwnerAddress(colmanRealEstateShare));
                colmanRealEstateShare.setOwnerIdentification(getRealEstateShareOwnerIdentification(colmanRealEstateShare));

                colmanRealEstateShares.add(colmanRealEstateShare);
            }
        }
        return colmanRealEstateShares;
    }

    /**
     * Two organization owners give "REG1 - REG2". Otherwise, if either owner is a person, the
     * personal id of shareOwner1 is returned, or of shareOwner2 when the first is null; with a
     * single organization owner the same choice returns its registration number. With no owners
     * the result is the empty string.
     */
    public String getRealEstateShareOwnerIdentification(RealEstateShare colmanRealEstateShare) {
        if (null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2()
                && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization
                && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization) {
            return ((CadastreREShareOwnerOrganization) colmanRealEstateShare.getShareOwner1()).getRegistrationNumber()
                    + " - "
                    + ((CadastreREShareOwnerOrganization) colmanRealEstateShare.getShareOwner2())
                            .getRegistrationNumber();
        } else if (null != colmanRealEstateShare.getShareOwner1()
                && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerPerson
                || null != colmanRealEstateShare.getShareOwner2()
                        && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerPerson) {
            CadastreREShareOwnerPerson shareOwner =
                    (CadastreREShareOwnerPerson) (null != colmanRealEstateShare.getShareOwner1()
                            ? colmanRealEstateShare.getShareOwner1() : colmanRealEstateShare.getShareOwner2());
            return shareOwner.getPersonalId();
        } else if (null != colmanRealEstateShare.getShareOwner1()
                && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization
                || null != colmanRealEstateShare.getShareOwner2()
                        && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization) {
            CadastreREShareOwnerOrganization shareOwner =
                    (CadastreREShareOwnerOrganization) (null != colmanRealEstateShare.getShareOwner1()
                            ? colmanRealEstateShare.getShareOwner1() : colmanRealEstateShare.getShareOwner2());
            return shareOwner.getRegistrationNumber();
        }
        return "";
    }

    /**
     * Renders one line in this order: the translated address type followed by ": ", then street,
     * registry and building numbers joined by "/", city and zip. For example, street "Long",
     * registry "12", building "3", city "Town" and zip "60200" give "<label>: Long 12/3 Town
     * 60200". Null input returns null, not an empty string.
     */
    private String getPostalAddressDesc(CadastreREOwnerPostalAddress postalAddress) {
        if (postalAddress == null) {
            return null;
        }
        // The execution context comes from the thread local, and its user id selects the language
        // of the type label.
        MethodExecutionContext methodExecutionContext = MethodExecutionContextTreadLocal.get();
        StringBuilder result = new StringBuilder();
        if (postalAddress.getAddressType() != null) {
            // An address type code with no matching code element produces no label prefix, and the
            // rest of the address is still rendered.
            CodeElement codeElement =
                    codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_PostalAddressType",
                            postalAddress.getAddressType(), "cscollateral");
            if (codeElement != null) {
                // get user langCode from methodExecutionContext
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(methodExecutionContext.getUserId());

                // get value translated to user langCode
                String addrTypeDisplayName =
                        universalLanguageManager.getValue(codeElement.getDisplayNameUniv(),
                                user.getLanguageCode());
                result.append(addrTypeDisplayName);
                result.append(": ");
            }
        }
        if (postalAddress.getStreet() != null) {
            result.append(postalAddress.getStreet());
            result.append(" ");
        }
        // A registry number alone gives "12 ", a building number alone gives "3 ", and both give
        // "12/3 ". The trailing space separates the numbers from the city.
        if (postalAddress.getRegistryBuildingNumber() != null || postalAddress.getBuildingNumber() != null) {
            if (postalAddress.getRegistryBuildingNumber() != null) {
                result.append(postalAddress.getRegistryBuildingNumber());
            }
            if (postalAddress.getBuildingNumber() != null) {
                if (postalAddress.getRegistryBuildingNumber() != null) {
                    result.append("/");
                }
                result.append(postalAddress.getBuildingNumber());
            }
            result.append(" ");
        }
        if (postalAddress.getCity() != null) {
            result.append(postalAddress.getCity());
        }
        // The zip is preceded by a space even when no city was written.
        if (postalAddress.getZipCode() != null) {
            result.append(" ");
            result.append(postalAddress.getZipCode());
        }
        return result.toString();
    }

    /**
     * With two owners, each contributes the first element of its postal address set in that set's
     * iteration order. Descriptions that are equal ignoring case are shown once, and different
     * ones are joined with "<br/>". With fewer owners only shareOwner1's first address is used,
     * and an empty string stands in when there is no address.
     */
    public String getRealEstateShareOwnerAddress(RealEstateShare colmanRealEstateShare) {

        // when there are both share owners displayed, take the first addresses (if exist)
        // if both addresses are non null, display them all if they are different
        if (null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2()) {
            CadastreREOwnerPostalAddress postalAddress1 =
                (   colmanRealEstateShare.getShareOwner1() != null && colmanRealEstateShare.getShareOwner1()
                        .getPostalAddresses() != null
                        && !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress) colmanRealEstateShare
                        .getShareOwner1().getPostalAddresses().toArray()[0] : null);
            CadastreREOwnerPostalAddress postalAddress2 =
                (colmanRealEstateShare.getShareOwner2() != null && colmanRealEstateShare.getShareOwner2()
                        .getPostalAddresses() != null
                        && !colmanRealEstateShare.getShareOwner2().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress) colmanRealEstateShare
                        .getShareOwner2().getPostalAddresses().toArray()[0] : null);
            String address1 = getPostalAddressDesc(postalAddress1);
            String address2 = getPostalAddressDesc(postalAddress2);
            if (address1 != null && address2 != null) {
                if (address1.equalsIgnoreCase(address2)) {
                    return address1;
                } else {
                    return address1 + "<br/>" + address2;
                }
            } else if (address1 != null) {
                return address1;
            } else if (address2 != null) {
                return address2;
            } else {
                return "";
            }
        // otherwise take the first value only from shareOwner1 addresses
        } else {
            CadastreREOwnerPostalAddress postalAddress1 =
                (colmanRealEstateShare.getShareOwner1() != null
                    && colmanRealEstateShare.getShareOwner1().getPostalAddresses() != null
                    && !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress) colmanRealEstateShare
                    .getShareOwner1().getPostalAddresses().toArray()[0] : null);
            String address1 = getPostalAddressDesc(postalAddress1);
            return null != address1 && !address1.isEmpty() ? address1 : "";
        }
    }

    /**
     * Has the description manager compute ownerDescription on the share and reads it back, so the
     * share's owners must be set before this is called.
     */
    private String getRealEstateShareOwnerDescription(RealEstateShare colmanRealEstateShare) {
        this.getDescriptionManager().calculateDescription(colmanRealEstateShare);
        return colmanRealEstateShare.getOwnerDescription();
    }

    /**
     * Konverze spoluvlastníka.
     *
     * @param party
     * @param colmanRealEstateShare
     * @return Entitu reprezentující spoluvlastníka nemovitosti.
     */
    private CadastreRealEstateShareOwner convertShareOwner2(Party party, RealEstateShare colmanRealEstateShare) {
        // #closure-code-NP_OK communityProperty
        if (party.getCommunityProperty() != null && party.getCommunityProperty().getSpouse2() != null) {
            // Only a community property with a second spouse produces a second owner. That owner
            // is always a person and is linked back through realEstateShare2.
            return convertPerson(party.getCommunityProperty().getSpouse2(), colmanRealEstateShare, false);
        }
        return null;
    }

    /**
     * Konverze prvního vlastníka.
     *
     * @param party
     * @param colmanRealEstateShare
     * @return Entitu reprezentující spoluvlastníka nemovitosti.
     */
    private CadastreRealEstateShareOwner convertShareOwner1(Party party, RealEstateShare colmanRealEstateShare) {
        // #closure-code-NP_OK party
        if (party.getPerson() != null) {
            // Precedence is person, then legal organization, then community spouse1. A party with
            // none of these gives no first owner, and the owner type then stays unset.
            return convertPerson(party.getPerson(), colmanRealEstateShare, true);
        }
        // #closure-code-NP_OK party
        if (party.getLegalOrganization() != null) {
            LegalOrganization legalOrganization = party.getLegalOrganization();
            CadastreREShareOwnerOrganization cadastreRealEstateShareOwner = new CadastreREShareOwnerOrganization();
            // set missing audited entity fields
            EntityUtil.setBaseFields(cadastreRealEstateShareOwner);
            cadastreRealEstateShareOwner.setRealEstateShare1(colmanRealEstateShare);
            // Organizations get party type "LE" and a description made of the name and
            // registration number separated by a space.
            cadastreRealEstateShareOwner.setPartyType("LE");
            cadastreRealEstateShareOwner.setRegistrationNumber(legalOrganization.getRegistrationNumber());
            cadastreRealEstateShareOwner.setNameTruncate(legalOrganization.getName());
            cadastreRealEstateShareOwner.setDescription(party.getLegalOrganization().getName() + " "
                    + party.getLegalOrganization().getRegistrationNumber());
            // Postal addresses are converted only when the contact mechanism list has elements;
            // otherwise the owner keeps whatever address set it had by default.
            if (legalOrganization.getPartyContactMechanisms() != null
                    && CollectionUtils.isNotEmpty(legalOrganization.getPartyContactMechanisms()
                            .getPartyContactMechanism())) {
                cadastreRealEstateShareOwner.setPostalAddresses(convertPostalAddress(legalOrganization
                        .getPartyContactMechanisms().getPartyContactMechanism(), cadastreRealEstateShareOwner));
            }
            return cadastreRealEstateShareOwner;
        }
        // #closure-code-NP_OK party
        if (party.getCommunityProperty() != null && party.getCommunityProperty().getSpouse1() != null) {
            return convertPerson(party.getCommunityProperty().getSpouse1(), colmanRealEstateShare, true);
        }
        return null;
    }

    /**
     * Konverze adresy.
     *
     * @param postalAddresses
     * @param cadastreRealEstateShareOwner
     * @return Entity reprezentující poštovní adresy.
     */
    private Set<CadastreREOwnerPostalAddress> convertPostalAddress(List<PostalAddress> postalAddresses,
                                                                   CadastreRealEstateShareOwner cadastreRealEstateShareOwner) {
        // Each source address becomes one entity linked back to its owner. The address type is
        // mapped through CDM only when a contact purpose exists; otherwise it stays null, and
        // getPostalAddressDesc then renders no label.
        Set<CadastreREOwnerPostalAddress> cadastreREOwnerPostalAddresses = new HashSet<CadastreREOwnerPostalAddress>();
        for (PostalAddress postalAddress : postalAddresses) {
            CadastreREOwnerPostalAddress cadastreREOwnerPostalAddress = new CadastreREOwnerPostalAddress();
            // set missing audited entity fields
            EntityUtil.setBaseFields(cadastreREOwnerPostalAddress);
            cadastreREOwnerPostalAddress.setCityPart(postalAddress.getCityPart());
            cadastreREOwnerPostalAddress.setPost(postalAddress.getPost());
            cadastreREOwnerPostalAddress.setBuildingNumber(postalAddress.getBuildingNumber());
            cadastreREOwnerPostalAddress.setCity(postalAddress.getCity());
            cadastreREOwnerPostalAddress.setRegistryBuildingNumber(postalAddress.getRegistryBuildingNumber());
            cadastreREOwnerPostalAddress.setStreet(postalAddress.getStreet());
            cadastreREOwnerPostalAddress.setZipCode(postalAddress.getZipCode());
            cadastreREOwnerPostalAddress.setCountry(postalAddress.getCountry());
            cadastreREOwnerPostalAddress.setCityDistrict(postalAddress.getCityDistrict());

            if (postalAddress.getContactPurpose() != null) {
                cadastreREOwnerPostalAddress.setAddressType(getMappedCodeValue(CodeTableMapSystem.CDM,
                        cadastreREOwnerPostalAddress, "addressType",
                        postalAddress.getContactPurpose().getAddressType()));
            }
            cadastreREOwnerPostalAddresses.add(cadastreREOwnerPostalAddress);
            cadastreREOwnerPostalAddress.setShareOwner(cadastreRealEstateShareOwner);
        }
        return cadastreREOwnerPostalAddresses;
    }

    /**
     * Konverze osoby.
     *
     * @param person
     * @param colmanRealEstateShare
     * @param shareOwner1
     * @return Entitu reprezentující osobu.
     */
    private CadastreRealEstateShareOwner convertPerson(Person person, RealEstateShare colmanRealEstateShare,
                                                       boolean shareOwner1) {
        // shareOwner1 decides whether the person points back through realEstateShare1 or
        // realEstateShare2, and a second spouse uses the latter. The description is surname,
        // forename and personal id separated by spaces, and the party type is "PE".
        CadastreREShareOwnerPerson cadastreRealEstateShareOwner = new CadastreREShareOwnerPerson();
        // set missing audited entity fields
        EntityUtil.setBaseFields(cadastreRealEstateShareOwner);
        if (shareOwner1) {
            cadastreRealEstateShareOwner.setRealEstateShare1(colmanRealEstateShare);
        } else {
            cadastreRealEstateShareOwner.setRealEstateShare2(colmanRealEstateShare);
        }
        cadastreRealEstateShareOwner.setPersonalId(person.getPersonalId());
        cadastreRealEstateShareOwner.setForename(person.getForename());
        cadastreRealEstateShareOwner.setSurname(person.getSurname());
        cadastreRealEstateShareOwner.setDegree(person.getDegree());
        cadastreRealEstateShareOwner.setDescription(person.getSurname() + " " +
                person.getForename() + " " + person.getPersonalId());
        cadastreRealEstateShareOwner.setAdditionalDegree(person.getAdditionalDegree());
        if (person.getPartyContactMechanisms() != null
                && CollectionUtils.isNotEmpty(person.getPartyContactMechanisms().getPartyContactMechanism())) {
            cadastreRealEstateShareOwner.setPostalAddresses(convertPostalAddress(person.getPartyContactMechanisms()
                    .getPartyContactMechanism(), cadastreRealEstateShareOwner));
        }
        cadastreRealEstateShareOwner.setPartyType("PE");
        return cadastreRealEstateShareOwner;
    }
}
