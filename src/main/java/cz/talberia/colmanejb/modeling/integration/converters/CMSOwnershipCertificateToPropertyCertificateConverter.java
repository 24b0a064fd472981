/*
 * Builds a PropertyCertificate entity graph from an OwnershipCertificate message. The graph covers
 * the certificate's own fields, real estates created as one of four concrete kinds or a plain
 * fallback, certificate entries, ownership shares with their owners and postal addresses, and
 * relationships between real estates. convert(source, target) runs the steps in a fixed order. It
 * builds root and non-root real estates first and merges them into one set, then resolves the UUID
 * references from entries and relationships against that set, and finally detaches non-root
 * estates from the certificate again. Code values pass through getMappedCodeValue against
 * CodeTableMapSystem.CDM, and every child entity created here gets its base fields from
 * EntityUtil.setBaseFields.
 */
package cz.talberia.colmanejb.modeling.integration.converters;

import com.google.common.collect.Sets;

import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.CadastreBuildingNumber;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.LegalOrganization;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificate;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntry;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Party;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Person;
import cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.PostalAddress;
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
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.esbintegration.converter.AbstractConverter;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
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
 * This class converts {@link OwnershipCertificate} into
 * {@link PropertyCertificate} entity.
 */
@ModelConverter(sourceClass = OwnershipCertificate.class, destinationClass = PropertyCertificate.class)
public class CMSOwnershipCertificateToPropertyCertificateConverter extends AbstractConverter
		implements InterfaceConverter<OwnershipCertificate, PropertyCertificate> {

	protected static final Logger logger = LoggerFactory.getLogger(CMSOwnershipCertificateToPropertyCertificateConverter.class);

	/**
	 * Looked up once per converter instance through EJBHelper. Only getPostalAddressDesc uses it,
	 * to resolve the code element behind an owner address type.
	 */
	private CodeListManager codeListManager = EJBHelper.getInstance()
			.getEjb(CodeListManager.class);
	/**
	 * Also looked up once per converter instance. getPostalAddressDesc uses it to translate the
	 * address type display name into the current user's language.
	 */
	private UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance()
			.getEjb(UniversalLanguageManager.class);

	@Override
	public PropertyCertificate convert(OwnershipCertificate source) {
		// Starts from a fresh entity and delegates to the two-argument convert. A null source
		// therefore yields an empty PropertyCertificate rather than null.
		PropertyCertificate propertyCertificate = new PropertyCertificate();
		this.convert(source, propertyCertificate);
		return propertyCertificate;
	}

	@Override
	public void convert(OwnershipCertificate ownershipCertificate, PropertyCertificate propertyCertificate) {
		// With a null source the target is left exactly as passed in, and no descriptions are
		// calculated.
		if (ownershipCertificate != null) {
			// The target stores the certificate number as text, so the source number is turned
			// into a string here.
			propertyCertificate.setOwnershipCertificateNumber(String.valueOf((ownershipCertificate.getOwnershipCertificateNumber())));
			propertyCertificate.setCadastreTerritory(ownershipCertificate.getCadastreTerritory());
			propertyCertificate.setNote(ownershipCertificate.getNote());
			propertyCertificate.setCity(ownershipCertificate.getCity());
			propertyCertificate.setCounty(ownershipCertificate.getCounty());
			// The certificate type is mapped only when the source has one. Otherwise the target
			// keeps whatever value it already had.
			if (null!=ownershipCertificate.getCadastreCertificateType()) {
				propertyCertificate.setCadastreCertificateType(getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificate,
					"cadastreCertificateType", ownershipCertificate.getCadastreCertificateType()));
			}
			propertyCertificate.setLocked(ownershipCertificate.isLocked());
			// Each date is converted through a GregorianCalendar into a java.util.Date. A missing
			// source date stays null on the target.
			Date ownershipCertValidityDate = ownershipCertificate.getOwnershipCertValidityDate() != null
					? ownershipCertificate.getOwnershipCertValidityDate().toGregorianCalendar().getTime()
					: null;
			propertyCertificate.setOwnershipCertValidityDate(ownershipCertValidityDate);
			propertyCertificate.setCadastreSite(ownershipCertificate.getCadastreSite());
			Date ownershipCertOriginDate = ownershipCertificate.getOwnershipCertOriginDate() != null
					? ownershipCertificate.getOwnershipCertOriginDate().toGregorianCalendar().getTime()
					: null;
			propertyCertificate.setOwnershipCertOriginDate(ownershipCertOriginDate);
			propertyCertificate.setOwnershipCertOriginType(ownershipCertificate.getOwnershipCertOriginType());
			// Root estates are built and stored on the certificate first. This lets the next steps
			// merge them into the lookup set and later test membership against them.
			propertyCertificate.setRealEstates(convertRealEstates(ownershipCertificate, propertyCertificate, true));
			// Non-root estates are converted into a separate set, and the roots are then added to
			// it. The result holds every converted estate, which entries and relationships need
			// because they may reference either kind by UUID.
			Set<RealEstate> nonRootRealEstates = convertRealEstates(ownershipCertificate, propertyCertificate, false);
			if (CollectionUtils.isNotEmpty(propertyCertificate.getRealEstates())) {
				nonRootRealEstates.addAll(propertyCertificate.getRealEstates());
			}
			// Entries are built only after all estates exist, because each entry resolves its
			// real-estate links by UUID against the merged set.
			propertyCertificate.setPropertyCertEntries(
					convertPropertyCertEntries(ownershipCertificate, nonRootRealEstates, propertyCertificate));
			// Shares depend only on the source certificate, not on the converted estates, so their
			// position in this sequence is free.
			propertyCertificate.setRealEstateShares(convertRealEstateShares(ownershipCertificate, propertyCertificate));
			// Must run after the merged set is complete. A relationship whose target UUID is not
			// in that set fails the Assert inside setRealEstateRelationshipsFrom.
			setRealEstateRelationshipsFrom(nonRootRealEstates, ownershipCertificate);
			// Copies each estate's technical key into realEstateID. Roots are already in the
			// merged set, so the second call sets their ids once more with the same values.
			setTechnikalKeys(nonRootRealEstates);
			setTechnikalKeys(propertyCertificate.getRealEstates());
			// convertRealEstates linked every estate to the certificate. Here the link is cleared
			// again for estates that are not roots, so only root estates remain attached, while
			// non-root ones are still reachable through entries and relationships.
			for (RealEstate realEstate : nonRootRealEstates) {
				if (!propertyCertificate.getRealEstates().contains(realEstate)) {
					realEstate.setPropertyCertificate(null);
				}
			}
			// Descriptions are calculated last, after all links, keys and shares are in place.
			// Root estates come first and the certificate follows.
			for (RealEstate realEstate : propertyCertificate.getRealEstates()) {
				getDescriptionManager().calculateDescription(realEstate);
			}
			getDescriptionManager().calculateDescription(propertyCertificate);
		}

	}

	/**
	 * Uses the technical key as the business id of each estate. Each item is updated in place and
	 * nothing is returned.
	 */
	private void setTechnikalKeys(Collection<RealEstate> items) {
		for (RealEstate item : items) {
			item.setRealEstateID(item.getTechnicalKey());
		}
	}

	/**
	 * Chooses the entity subclass from the source type code: "1" gives BuildingUnit, "2" Building,
	 * "3" Lot and "4" ConstructionRight.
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
		// Any other code, including null, gives a plain RealEstate. Such an estate matches none of
		// the instanceof checks in convertRealEstates, so no subtype fields are copied onto it.
		return new RealEstate();
	}

	/**
	 * Creates one PropertyCertificateEntry per source entry, each pointing back to the
	 * certificate. The realEstates argument must be the merged root and non-root set, because link
	 * resolution searches only within it.
	 */
	private Set<PropertyCertificateEntry> convertPropertyCertEntries(OwnershipCertificate ownershipCertificate,
			Set<RealEstate> realEstates, PropertyCertificate propertyCertificate) {
		Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<>();
		// When the source has no entry wrapper, an empty set is returned and the certificate ends
		// up with no entries.
		if (ownershipCertificate.getOwnershipCertificateEntries() != null) {
			for (OwnershipCertificateEntry ownershipCertificateEntry : ownershipCertificate
					.getOwnershipCertificateEntries().getOwnershipCertificateEntry()) {
				PropertyCertificateEntry propertyCertificateEntry = new PropertyCertificateEntry();
				EntityUtil.setBaseFields(propertyCertificateEntry);
				propertyCertificateEntry.setPropertyCertificate(propertyCertificate);
				propertyCertificateEntry.setSealType(ownershipCertificateEntry.getSealType());
				propertyCertificateEntry.setDescription(ownershipCertificateEntry.getDescription());
				propertyCertificateEntry.setProcedure(ownershipCertificateEntry.getProcedure());
				propertyCertificateEntry.setSection(ownershipCertificateEntry.getSection());
				propertyCertificateEntry.setLegalRelationship(ownershipCertificateEntry.getLegalRelationship());
				propertyCertificateEntry.setOtherEntriesType(ownershipCertificateEntry.getOtherEntriesType());

				// Links are resolved against the shared estate instances, so an estate referenced
				// by several entries is the same object in each of them.
				propertyCertificateEntry.setRealEstates(
					convertPropertyCertEntryReLinks(ownershipCertificateEntry, realEstates, propertyCertificateEntry));

				// Only the document type of the first cadastre document is carried over; further
				// documents on the entry are not read.
				if (ownershipCertificateEntry.getCadastreDocuments() != null && CollectionUtils.isNotEmpty(ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument()) && !ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().isEmpty()) {
                    propertyCertificateEntry.setDocumentType(getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificateEntry, "documentType", ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().get(0).getDocumentType()));
                }

                // set global airbt descriptor id
                propertyCertificateEntry.setBusinessEntityDescriptorId(
						"cscollateral/" + propertyCertificateEntry.getClass().getSimpleName());

				propertyCertEntries.add(propertyCertificateEntry);
			}
		}

		return propertyCertEntries;
	}

	/**
	 * Resolves each link of a source entry to an already converted estate by objectUUID. It
	 * returns the set of matched estates, and a missing link wrapper gives an empty set.
	 */
	private Set<RealEstate> convertPropertyCertEntryReLinks(OwnershipCertificateEntry ownershipCertificateEntry,
			Set<RealEstate> realEstates, PropertyCertificateEntry propertyCertificateEntry) {
		Set<RealEstate> realEstates1 = Sets.newHashSet();
		if (ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks() != null) {

			for (OwnershipCertificateEntryRealEstateLink ownershipCertificateEntryRealEstateLink : ownershipCertificateEntry
					.getOwnershipCertificateEntryRealEstateLinks().getOwnershipCertificateEntryRealEstateLink()) {
				// The link carries only a reference to the estate, and its objectUUID selects the
				// matching instance from the converted set.
				RealEstate realEstate = getRealEstateById(realEstates,
						ownershipCertificateEntryRealEstateLink.getRealEstate().getObjectUUID());
				// Links whose UUID has no converted counterpart are dropped without error.
				// Relationships behave differently and fail on an unknown target.
				if(realEstate != null) {
					// This re-maps realEstateType from the link's own copy of the estate and
					// overwrites the value set in convertRealEstates. Whichever entry is processed
					// last decides the stored type of a shared estate.
					realEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, realEstate,
							"realEstateType", ownershipCertificateEntryRealEstateLink.getRealEstate().getRealEstateType()));
					realEstates1.add(realEstate);
				}
			}

		}
		return realEstates1;
	}

	/**
	 * Linear scan that returns the first estate whose objectUUID equals the given id, or null when
	 * none matches. With N estates each lookup costs up to N comparisons.
	 */
	private RealEstate getRealEstateById(Set<RealEstate> realEstates, String realEstateId) {
		for (RealEstate realEstate : realEstates) {
			if (realEstateId.equals(realEstate.getObjectUUID())) {
				return realEstate;
			}
		}
		return null;
	}

	/**
	 * Builds relationship entities for every source estate that has a converted counterpart. Both
	 * ends of each relationship are wired onto the shared estate instances, so the relationship
	 * appears in one estate's RelFrom set and in the other's RelTo set.
	 */
	private void setRealEstateRelationshipsFrom(Set<RealEstate> colmanRealEstates,
			OwnershipCertificate ownershipCertificate) {
		List<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate> realEstatesToConvert = new ArrayList<>();
		// Root and non-root source lists are concatenated so that relationships declared on either
		// kind are processed.
		if(CollectionUtils.isNotEmpty(ownershipCertificate.getRealEstates().getRealEstate())) {
			realEstatesToConvert.addAll(ownershipCertificate.getRealEstates().getRealEstate());
		}
		if(CollectionUtils.isNotEmpty(ownershipCertificate.getNonRootRealEstates().getRealEstate())) {
			realEstatesToConvert.addAll(ownershipCertificate.getNonRootRealEstates().getRealEstate());
		}
		if (CollectionUtils.isNotEmpty(realEstatesToConvert)) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate : realEstatesToConvert) {
				// Source estates without a converted counterpart are skipped together with all
				// their relationships.
				RealEstate colmanRealEstate = getRealEstateById(colmanRealEstates, realEstate.getObjectUUID());
				if (colmanRealEstate != null) {
					Set<RealEstateRelationship> realEstateRelationshipsFrom = new HashSet<>();
					Set<RealEstateRelationship> realEstateRelationshipsTo = new HashSet<>();

					if (realEstate.getRealEstateRelationshipsFrom() != null) {
						for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelationshipsFrom()
								.getRealEstateRelationship()) {

							// When partOf is false, the estate being processed is the "from" end,
							// and the estate referenced by realEstateTo becomes the "to" end.
							if (!realEstateRelationship.isPartOf()) {
								RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
								EntityUtil.setBaseFields(colmanRealEstateRelationship);
								colmanRealEstateRelationship.setRealEstateFrom(colmanRealEstate);
								colmanRealEstateRelationship.setRealEstateRelationshipType(
										realEstateRelationship.getRealEstateRelationshipType().value());
								colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
								RealEstate realEstateById = getRealEstateById(colmanRealEstates,
										realEstateRelationship.getRealEstateTo().getObjectUUID());
								// The referenced estate must exist in the merged set. Otherwise
								// Assert.notNull fails with the UUID in its message and the whole
								// conversion is interrupted.
								Assert.notNull(realEstateById, "Real estates doesn't contains the given UUID: "
										+ realEstateRelationship.getRealEstateTo().getObjectUUID());
								realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
								colmanRealEstateRelationship.setRealEstateTo(realEstateById);
								realEstateRelationshipsFrom.add(colmanRealEstateRelationship);
							} else {
								// When partOf is true the direction is swapped. The estate being
								// processed becomes the "to" end, and the one named by the source
								// realEstateTo becomes the "from" end. For example, with partOf
								// true on estate A referencing B, the result is a relationship
								// from B to A, stored in A's RelTo set and B's RelFrom set.
								RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
								EntityUtil.setBaseFields(colmanRealEstateRelationship);
								colmanRealEstateRelationship.setRealEstateTo(colmanRealEstate);
								colmanRealEstateRelationship.setRealEstateRelationshipType(
										realEstateRelationship.getRealEstateRelationshipType().value());
								colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
								RealEstate realEstateById = getRealEstateById(colmanRealEstates,
										realEstateRelationship.getRealEstateTo().getObjectUUID());
								Assert.notNull(realEstateById, "Real estates doesn't contains the given UUID: "
										+ realEstateRelationship.getRealEstateTo().getObjectUUID());
								realEstateById.getRealEstateRelFrom().add(colmanRealEstateRelationship);
								colmanRealEstateRelationship.setRealEstateFrom(realEstateById);
								realEstateRelationshipsTo.add(colmanRealEstateRelationship);
							}
						}
					}
					// The relationships are collected in local sets first and added to the
					// processing estate at the end. Any relationships already present on the
					// estate are kept.
					colmanRealEstate.getRealEstateRelFrom().addAll(realEstateRelationshipsFrom);
					colmanRealEstate.getRealEstateRelTo().addAll(realEstateRelationshipsTo);
				}
			}
		}

	}

	/**
	 * Converts either the root list (rootRealEstates true) or the non-root list of the source into
	 * new entities linked to the certificate. For each estate it copies the common fields,
	 * protections and any subtype-specific data.
	 */
	private Set<RealEstate> convertRealEstates(OwnershipCertificate ownershipCertificate,
			PropertyCertificate propertyCertificate, boolean rootRealEstates) {
		Set<RealEstate> realEstates = new HashSet<>();
		List<cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate> realEstatesToConvert = new ArrayList<>();
		// The flag selects which source wrapper is read. The ArrayList created just above is
		// replaced by the source list in both branches.
		if(rootRealEstates) {
			realEstatesToConvert = ownershipCertificate.getRealEstates().getRealEstate();
		} else {
			realEstatesToConvert = ownershipCertificate.getNonRootRealEstates().getRealEstate();
		}
		if (CollectionUtils.isNotEmpty(realEstatesToConvert)) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate : realEstatesToConvert) {
				// The concrete class depends on the raw source type code, while the stored
				// realEstateType is the mapped value set two lines below.
				RealEstate colmanRealEstate = createInstanceByType(realEstate.getRealEstateType());
				colmanRealEstate.setPropertyCertificate(propertyCertificate);
				colmanRealEstate.setObjectUUID(realEstate.getObjectUUID());
				colmanRealEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate,
						"realEstateType", realEstate.getRealEstateType()));
				colmanRealEstate.setIsSealed(realEstate.isIsSealed());
				EntityUtil.setBaseFields(colmanRealEstate);

				// Protections are attached to every estate, whatever its concrete class.
				colmanRealEstate.setRealEstateProtections(convertRealEstateProtections(realEstate, colmanRealEstate));
				// Subtype data is copied only when the instance class and the matching source
				// section agree. A Building without a building section keeps only the common
				// fields.
				if (colmanRealEstate instanceof Building && realEstate.getBuilding() != null) {
					cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Building building = realEstate.getBuilding();
					((Building) colmanRealEstate).setCadastreBuildingNumber(building
							.getCadastreBuildingNumber());
					if (null!=building.getCadastreBuildingType()) {
						((Building) colmanRealEstate).setCadastreBuildingType(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingType",
								building.getCadastreBuildingType()));
					}
					if (null!=building.getCadastreCityPart()) {
						((Building) colmanRealEstate).setCadastreCityPart(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreCityPart",
								building.getCadastreCityPart()));
					}
					if (null!=building.getCadastreBuildingUsage()) {
					((Building) colmanRealEstate).setCadastreBuildingUsage(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUsage",
							building.getCadastreBuildingUsage()));
					}
					((Building) colmanRealEstate).setCadastreBuildingNumbers(
							convertCadastreBuildingNumbers(realEstate, colmanRealEstate));
				}
				if (colmanRealEstate instanceof BuildingUnit && realEstate.getBuildingUnit() != null) {
					cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.BuildingUnit buildingUnit = realEstate.getBuildingUnit();
					((BuildingUnit) colmanRealEstate).setCadastreBuildingNumber(buildingUnit
							.getCadastreBuildingNumber());
					if (null!=buildingUnit.getCadastreBuildingUnitType()) {
					((BuildingUnit) colmanRealEstate).setCadastreBuildingUnitType(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUnitType",
							buildingUnit.getCadastreBuildingUnitType()));
					}
					if (null!=buildingUnit.getCadastreBuildingUnitUsage()) {
					((BuildingUnit) colmanRealEstate).setCadastreBuildingUnitUsage(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUnitUsage",
							buildingUnit.getCadastreBuildingUnitUsage()));
					}
					((BuildingUnit) colmanRealEstate).setCadastreBuildingUnitNumber(buildingUnit
							.getCadastreBuildingUnitNumber());
					// The co-ownership fraction is stored as "numerator/denominator" using int
					// values. For example, 3 and 4 give "3/4", and a zero denominator leaves the
					// share unset.
					CSFraction csFraction = buildingUnit.getCoownershipShare();
					if (csFraction != null) {
						BigDecimal numerator = new BigDecimal(csFraction.getNumerator());
						BigDecimal denominator = new BigDecimal(csFraction.getDenominator());
						if (!BigDecimal.ZERO.equals(denominator)) {
							((BuildingUnit) colmanRealEstate)
									.setCoownershipShare(numerator.intValue() + "/" + denominator.intValue());
						}
					}
				}
				if (colmanRealEstate instanceof Lot && realEstate.getLot() != null) {
					cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.Lot lot = realEstate.getLot();
					if (null!=lot.getCadastreLotEvidenceType()) {
					((Lot) colmanRealEstate).setCadastreLotEvidenceType(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotEvidenceType",
							lot.getCadastreLotEvidenceType()));
					}
					if (null!=lot.getCadastreLotNumberingType()) {
					((Lot) colmanRealEstate).setCadastreLotNumberingType(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotNumberingType",
							lot.getCadastreLotNumberingType()));
					}
					((Lot) colmanRealEstate).setCadastreLotArea(lot.getCadastreLotArea());
					if (null!=lot.getCadastreLotUsage()) {
					((Lot) colmanRealEstate).setCadastreLotUsage(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotUsage",
							lot.getCadastreLotUsage()));
					}
					if (null!=lot.getCadastreLotCategory()) {
					((Lot) colmanRealEstate).setCadastreLotCategory(getMappedCodeValue(
								CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotCategory",
							lot.getCadastreLotCategory()));
					}
					((Lot) colmanRealEstate).setCadastreLotNumberMain(lot.getCadastreLotNumberMain());
					((Lot) colmanRealEstate).setCadastreLotNumberAdditional(
							lot.getCadastreLotNumberAdditional());
					((Lot) colmanRealEstate).setLotSimplifiedEvidence(
							convertLotSimplifiedEvidence(realEstate, (Lot) colmanRealEstate));
				}
				// A construction right copies only its validity date and its usages. A missing
				// validTo stays null.
				if (colmanRealEstate instanceof ConstructionRight && realEstate.getConstructionRight() != null) {
					cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ConstructionRight constructionRight = realEstate.getConstructionRight();
					Date validTo = constructionRight.getValidTo() != null
							? constructionRight.getValidTo().toGregorianCalendar().getTime()
							: null;
					((ConstructionRight) colmanRealEstate).setValidTo(validTo);
					((ConstructionRight) colmanRealEstate).setConstructionRightUsages(
							convertConstructionRightUsages(realEstate, (ConstructionRight) colmanRealEstate));
				}
				
				colmanRealEstate.setPropertyCertificate(propertyCertificate);
				// Every converted estate starts in the CREATED state, and its descriptor id is
				// built from the simple class name, for example "cscollateral/Lot".
				colmanRealEstate.setState("CREATED");

				// set global airbt descriptor id
				colmanRealEstate.setBusinessEntityDescriptorId(
						"cscollateral/" + colmanRealEstate.getClass().getSimpleName());
				// Only root estates get an order number. Non-root estates instead record the
				// number and territory of the certificate they belong to, when the source names
				// one.
				if(rootRealEstates) {
					colmanRealEstate.setOrderNumber(realEstate.getOrder());
				} else {
					if(realEstate.getRelatedOwnershipCertificate() != null) {
						colmanRealEstate.setOwnershipCertificateNumber(""+realEstate.getRelatedOwnershipCertificate().getOwnershipCertificateNumber());
						colmanRealEstate.setCadastreTerritory(realEstate.getRelatedOwnershipCertificate().getCadastreTerritory());
					}
				}
				realEstates.add(colmanRealEstate);
			}
		}

		return realEstates;
	}

	/**
	 * Creates one RealEstateProtection per source protection, each pointing back to the converted
	 * estate. A missing wrapper gives an empty set.
	 */
	private Set<RealEstateProtection> convertRealEstateProtections(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate,
			RealEstate colmanRealEstate) {
		Set<RealEstateProtection> realEstateProtections = new HashSet<>();
		if (realEstate.getRealEstateProtections() != null) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateProtection realEstateProtection : realEstate.getRealEstateProtections().getRealEstateProtection()) {
				RealEstateProtection colmanRealEstateProtection = new RealEstateProtection();
				EntityUtil.setBaseFields(colmanRealEstateProtection);
				colmanRealEstateProtection.setCadastreProtectionMethod(realEstateProtection.getCadastreProtectionMethod());
				colmanRealEstateProtection.setRealEstate(colmanRealEstate);
				realEstateProtections.add(colmanRealEstateProtection);
			}
		}
		return realEstateProtections;
	}

	/**
	 * Builds only "from" relationships for one source estate with realEstateFrom as the source
	 * end. Each target found by UUID gets the relationship added to its RelTo set. Unlike
	 * setRealEstateRelationshipsFrom it does not split on partOf, and it returns the set for the
	 * caller to attach.
	 */
	private Set<RealEstateRelationship> convertRealEstateRelationships(Set<RealEstate> colmanRealEstates,
			cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate,
			RealEstate realEstateFrom) {
		Set<RealEstateRelationship> realEstateRelationshipsFrom = new HashSet<>();
		if (realEstate.getRealEstateRelationshipsFrom() != null) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelationshipsFrom()
					.getRealEstateRelationship()) {
				RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
				EntityUtil.setBaseFields(colmanRealEstateRelationship);
				colmanRealEstateRelationship.setRealEstateFrom(realEstateFrom);
				colmanRealEstateRelationship
						.setRealEstateRelationshipType(realEstateRelationship.getRealEstateRelationshipType().value());
				colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
				RealEstate realEstateById = getRealEstateById(colmanRealEstates,
						realEstateRelationship.getRealEstateTo().getObjectUUID());
				realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
				colmanRealEstateRelationship.setRealEstateTo(realEstateById);
				realEstateRelationshipsFrom.add(colmanRealEstateRelationship);
			}
		}
		return realEstateRelationshipsFrom;
	}

	/**
	 * Reads the building section of the source estate. The caller invokes this only after checking
	 * that this section is present.
	 */
	private Set<RealEstateBuildingNumber> convertCadastreBuildingNumbers(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate,
			RealEstate colmanRealEstate) {
		Set<RealEstateBuildingNumber> colmanRealEstateBuildingNumbers = new HashSet<>();
		if (realEstate.getBuilding().getCadastreBuildingNumbers() != null) {
			for (CadastreBuildingNumber cadastreBuildingNumber : realEstate.getBuilding().getCadastreBuildingNumbers()
					.getCadastreBuildingNumber()) {
				RealEstateBuildingNumber realEstateBuildingNumber = new RealEstateBuildingNumber();
				EntityUtil.setBaseFields(realEstateBuildingNumber);
				realEstateBuildingNumber.setRealEstate(colmanRealEstate);
				realEstateBuildingNumber.setCadastreBuildingNumber(cadastreBuildingNumber.getCadastreBuildingNumber());
			 	realEstateBuildingNumber.setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, realEstateBuildingNumber,
				 "cadastreCityPart", cadastreBuildingNumber.getCadastreCityPart()));
				// The source object order is wrapped as a BigDecimal because the entity stores the
				// order in that type.
				realEstateBuildingNumber.setObjectOrder(BigDecimal.valueOf(cadastreBuildingNumber.getObjectOrder()));
				colmanRealEstateBuildingNumbers.add(realEstateBuildingNumber);
			}
		}
		return colmanRealEstateBuildingNumbers;
	}

	/**
	 * Returns null when the source lot has no simplified evidence, so the lot's evidence is set to
	 * null. Otherwise the evidence is linked back to the lot.
	 */
	private LotSimplifiedEvidence convertLotSimplifiedEvidence(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate, Lot lot) {
		LotSimplifiedEvidence lotSimplifiedEvidence = null;
		if (realEstate.getLot().getLotSimplifiedEvidence() != null) {
			lotSimplifiedEvidence = new LotSimplifiedEvidence();
			EntityUtil.setBaseFields(lotSimplifiedEvidence);
			lotSimplifiedEvidence.setCadastreLotOrigin(getMappedCodeValue(CodeTableMapSystem.CDM, lotSimplifiedEvidence, "cadastreLotOrigin", 
				realEstate.getLot().getLotSimplifiedEvidence().getCadastreLotOrigin()));
			lotSimplifiedEvidence.setLotPart(realEstate.getLot().getLotSimplifiedEvidence().getLotPart());
			lotSimplifiedEvidence.setOriginalCadastreTerritory(
					realEstate.getLot().getLotSimplifiedEvidence().getOriginalCadastreTerritory());
			lotSimplifiedEvidence.setLot(lot);
		}
		return lotSimplifiedEvidence;
	}

	/**
	 * Maps each construction right usage code and links the usage back to its construction right.
	 * A missing wrapper gives an empty set.
	 */
	private Set<ConstructionRightUsage> convertConstructionRightUsages(cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstate realEstate,
			ConstructionRight constructionRight) {
		Set<ConstructionRightUsage> colmanConstructionRightUsages = new HashSet<>();
		if (realEstate.getConstructionRight().getConstructionRightUsages() != null) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.ConstructionRightUsage constructionRightUsage : realEstate.getConstructionRight()
					.getConstructionRightUsages().getConstructionRightUsage()) {
				ConstructionRightUsage colmanConstructionRightUsage = new ConstructionRightUsage();
				EntityUtil.setBaseFields(colmanConstructionRightUsage);
				colmanConstructionRightUsage
					.setConstructionRightUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanConstructionRightUsage, "constructionRightUsage",constructionRightUsage.getConstructionRightUsage()));
				colmanConstructionRightUsage.setConstructionRight(constructionRight);
				colmanConstructionRightUsages.add(colmanConstructionRightUsage);
			}
		}
		return colmanConstructionRightUsages;
	}

	/**
	 * Creates one RealEstateShare per source share with its ownership fraction, up to two owners,
	 * the owner type and three derived display strings. Each share is linked to the certificate.
	 */
	private Set<RealEstateShare> convertRealEstateShares(OwnershipCertificate ownershipCertificate,
			PropertyCertificate propertyCertificate) {
		Set<RealEstateShare> colmanRealEstateShares = new HashSet<>();
		if (ownershipCertificate.getRealEstateShares() != null) {
			for (cz.talberia.backendservices.colman.collateralmanagingservice.v02_01.RealEstateShare realEstateShare : ownershipCertificate.getRealEstateShares()
					.getRealEstateShare()) {
				RealEstateShare colmanRealEstateShare = new RealEstateShare();
				EntityUtil.setBaseFields(colmanRealEstateShare);
				colmanRealEstateShare.setPropertyCertificate(propertyCertificate);
				CSFraction csFraction = realEstateShare.getOwnershipShare();
				if (csFraction != null) {
					BigDecimal numerator = new BigDecimal(csFraction.getNumerator());
					BigDecimal denominator = new BigDecimal(csFraction.getDenominator());
					// Unlike the building unit case, the BigDecimal values are joined directly.
					// Numerator 1 and denominator 2 give "1/2", and a zero denominator leaves the
					// share unset.
					if (!BigDecimal.ZERO.equals(denominator)) {
						colmanRealEstateShare.setOwnershipShare(numerator + "/" + denominator);
					}
				}
				if (realEstateShare.getParty() != null) {
					colmanRealEstateShare
							.setShareOwner1(convertShareOwner1(realEstateShare.getParty(), colmanRealEstateShare));
					// The owner type starts as the party type of the first owner, which is "PE"
					// for a person and "LE" for an organization.
					if (colmanRealEstateShare.getShareOwner1() != null) {
						colmanRealEstateShare.setOwnerType(colmanRealEstateShare.getShareOwner1()
								.getPartyType());
					}
					colmanRealEstateShare
							.setShareOwner2(convertShareOwner2(realEstateShare.getParty(), colmanRealEstateShare));
					// A second owner exists only when community property has a second spouse. In
					// that case the owner type is replaced with "SJM", whatever the first owner
					// was.
					if (colmanRealEstateShare.getShareOwner2() != null) {
						colmanRealEstateShare.setOwnerType("SJM");
					}
					// hashId and the sjm flag come from community property whenever it is present.
					// A null sjm value counts as false.
					if (realEstateShare.getParty().getCommunityProperty() != null) {
						colmanRealEstateShare.setHashId(realEstateShare.getParty().getCommunityProperty().getHashId());
						colmanRealEstateShare
								.setSjm(Boolean.TRUE.equals(realEstateShare.getParty().getCommunityProperty().isSjm()));
					}
				}

				// set global airbt descriptor id
				colmanRealEstateShare.setBusinessEntityDescriptorId(
						"cscollateral/" + colmanRealEstateShare.getClass().getSimpleName());
				// The three derived strings read the owners set just above, so they must be
				// computed after both owners are attached.
				colmanRealEstateShare.setOwnerDescription(getRealEstateShareOwnerDescription(colmanRealEstateShare));
				colmanRealEstateShare.setOwnerAddress(getRealEstateShareOwnerAddress(colmanRealEstateShare));
				colmanRealEstateShare.setOwnerIdentification(getRealEstateShareOwnerIdentification(colmanRealEstateShare));
				colmanRealEstateShares.add(colmanRealEstateShare);
			}
		}
		return colmanRealEstateShares;
	}

	/**
	 * Builds the owner identification string. Two organization owners give "reg1 - reg2";
	 * otherwise a person owner yields a personal id, or an organization owner yields its
	 * registration number. When there is no owner at all the result is an empty string.
	 */
	public String getRealEstateShareOwnerIdentification(RealEstateShare colmanRealEstateShare) {
		if(null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization) {
			return ((CadastreREShareOwnerOrganization)colmanRealEstateShare.getShareOwner1()).getRegistrationNumber() + " - " + ((CadastreREShareOwnerOrganization)colmanRealEstateShare.getShareOwner2()).getRegistrationNumber();
		} else if((null != colmanRealEstateShare.getShareOwner1() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerPerson) || (null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerPerson)) {
			CadastreREShareOwnerPerson shareOwner = (CadastreREShareOwnerPerson)(null != colmanRealEstateShare.getShareOwner1() ? colmanRealEstateShare.getShareOwner1() : colmanRealEstateShare.getShareOwner2());
			return shareOwner.getPersonalId();
		} else if((null != colmanRealEstateShare.getShareOwner1() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization) || (null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization)) {
			CadastreREShareOwnerOrganization shareOwner = (CadastreREShareOwnerOrganization)(null != colmanRealEstateShare.getShareOwner1() ? colmanRealEstateShare.getShareOwner1() : colmanRealEstateShare.getShareOwner2());
			return shareOwner.getRegistrationNumber();
		}
		return "";
	}

	/**
	 * Formats one address as "Type: street registry/building city zip", skipping any part that is
	 * null. For example, street S, registry number 12, building number 3, city C and zip Z give "S
	 * 12/3 C Z". A null address returns null rather than an empty string.
	 */
	private String getPostalAddressDesc(CadastreREOwnerPostalAddress postalAddress) {
		if(postalAddress == null) {
			return null;
		}
		// The address type label needs the current user's language, read through the user id in
		// the thread-local execution context. A context must therefore be bound to the calling
		// thread whenever an address has a type.
		MethodExecutionContext methodExecutionContext = MethodExecutionContextTreadLocal.get();
		StringBuilder result = new StringBuilder();
		if(postalAddress.getAddressType() != null) {
			// The type code is looked up in code base "CBCOL_PostalAddressType" within
			// "cscollateral". If no code element is found, the "Type: " prefix is omitted.
			CodeElement codeElement = codeListManager
					.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_PostalAddressType", postalAddress.getAddressType(), "cscollateral");

			if (codeElement != null) {
				UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
				User user = userManager.findUserById(methodExecutionContext.getUserId());
				String addrTypeDisplayName = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), user.getLanguageCode());
				result.append(addrTypeDisplayName);
				result.append(": ");
			}
		}
		if(postalAddress.getStreet() != null) {
			result.append(postalAddress.getStreet());
			result.append(" ");
		}
		// The slash appears only when both numbers are present, giving "12/3". A single number
		// appears alone, and either case is followed by a space.
		if(postalAddress.getRegistryBuildingNumber() != null || postalAddress.getBuildingNumber() != null) {
			if(postalAddress.getRegistryBuildingNumber() != null) {
				result.append(postalAddress.getRegistryBuildingNumber());
			}
			if(postalAddress.getBuildingNumber() != null) {
				if(postalAddress.getRegistryBuildingNumber() != null) {
					result.append("/");
				}
				result.append(postalAddress.getBuildingNumber());
			}
			result.append(" ");
		}
		if(postalAddress.getCity() != null) {
			result.append(postalAddress.getCity());
		}
		if(postalAddress.getZipCode() != null) {
			result.append(" ");
			result.append(postalAddress.getZipCode());
		}
		return result.toString();
	}

	/**
	 * Builds the owner address text from the first postal address of each owner. For sets, "first"
	 * is whatever the set's iteration order puts first.
	 */
	public String getRealEstateShareOwnerAddress(RealEstateShare colmanRealEstateShare) {
		// With two owners, each address is formatted. If the two texts are equal ignoring case,
		// one is returned; otherwise they are joined with "<br/>". If one side is missing, the
		// other is returned alone.
		if(null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2()) {
			CadastreREOwnerPostalAddress postalAddress1 = colmanRealEstateShare.getShareOwner1() != null
					&& colmanRealEstateShare.getShareOwner1().getPostalAddresses() != null
					&& !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner1().getPostalAddresses().toArray()[0] : null;

			CadastreREOwnerPostalAddress postalAddress2 = colmanRealEstateShare.getShareOwner2() != null
					&& colmanRealEstateShare.getShareOwner2().getPostalAddresses() != null
					&& !colmanRealEstateShare.getShareOwner2().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner2().getPostalAddresses().toArray()[0] : null;

			String address1 = getPostalAddressDesc(postalAddress1);
			String address2 = getPostalAddressDesc(postalAddress2);
			if(address1 != null && address2 != null) {
				if(address1.equalsIgnoreCase(address2)) {
					return address1;
				}

				return address1 + "<br/>" + address2;
			} else if(address1 != null) {
				return address1;
			} else if(address2 != null) {
				return address2;
			}
		} else {
			// This branch covers every case without two owners. Only shareOwner1 is read, so a
			// share whose only owner is shareOwner2 gets an empty string here.
			CadastreREOwnerPostalAddress postalAddress1 = colmanRealEstateShare.getShareOwner1() != null
					&& colmanRealEstateShare.getShareOwner1().getPostalAddresses() != null
					&& !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty() ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner1().getPostalAddresses().toArray()[0] : null;

			String address1 = getPostalAddressDesc(postalAddress1);

			if(null != address1 && !address1.isEmpty()) {
				return address1;
			} else {
				return "";
			}
		}
		// Reached only with two owners when neither has any postal address.
		return "";
	}

	/**
	 * Runs the description manager on the share and returns whatever ownerDescription the share
	 * holds afterwards. The caller then stores that value back on the share.
	 */
	private String getRealEstateShareOwnerDescription(RealEstateShare colmanRealEstateShare) {
		getDescriptionManager().calculateDescription(colmanRealEstateShare);
		return colmanRealEstateShare.getOwnerDescription();
	}

	/**
	 * The second owner is always the second spouse of community property, linked to the share
	 * through its second-share reference.
	 */
	private CadastreRealEstateShareOwner convertShareOwner2(Party party, RealEstateShare colmanRealEstateShare) {
		if (party.getCommunityProperty() != null && party.getCommunityProperty().getSpouse2() != null) {
			return convertPerson(party.getCommunityProperty().getSpouse2(), colmanRealEstateShare, false);
		}
		return null;
	}

	/**
	 * Picks the first owner in a fixed order of preference: a direct person first, then a legal
	 * organization, and only then the first spouse of community property. A party with none of
	 * these gives null.
	 */
	private CadastreRealEstateShareOwner convertShareOwner1(Party party, RealEstateShare colmanRealEstateShare) {
		if (party.getPerson() != null) {
			return convertPerson(party.getPerson(), colmanRealEstateShare, true);
		} else if (party.getLegalOrganization() != null) {
			LegalOrganization legalOrganization = party.getLegalOrganization();
			CadastreREShareOwnerOrganization cadastreRealEstateShareOwner = new CadastreREShareOwnerOrganization();
			EntityUtil.setBaseFields(cadastreRealEstateShareOwner);
			cadastreRealEstateShareOwner.setRealEstateShare1(colmanRealEstateShare);
			// Organization owners get party type "LE" and a description of the form "name
			// registration number". The name is also stored as nameTruncate.
			cadastreRealEstateShareOwner.setPartyType("LE");
			cadastreRealEstateShareOwner.setRegistrationNumber(legalOrganization.getRegistrationNumber());
			cadastreRealEstateShareOwner.setNameTruncate(legalOrganization.getName());
			cadastreRealEstateShareOwner.setDescription(party.getLegalOrganization().getName() + " " + party.getLegalOrganization().getRegistrationNumber());
			if (legalOrganization.getPartyContactMechanisms() != null
					&& CollectionUtils.isNotEmpty(legalOrganization.getPartyContactMechanisms().getPartyContactMechanism())) {
				cadastreRealEstateShareOwner.setPostalAddresses(convertPostalAddress(
						legalOrganization.getPartyContactMechanisms().getPartyContactMechanism(), cadastreRealEstateShareOwner));
			}
			return cadastreRealEstateShareOwner;
		} else if (party.getCommunityProperty() != null && party.getCommunityProperty().getSpouse1() != null) {
			return convertPerson(party.getCommunityProperty().getSpouse1(), colmanRealEstateShare, true);
		}
		return null;
	}

	/**
	 * Copies each postal address field by field, maps the address type only when a contact purpose
	 * is present, and links each address back to its owner.
	 */
	private Set<CadastreREOwnerPostalAddress> convertPostalAddress(List<PostalAddress> postalAddresses,
			CadastreRealEstateShareOwner cadastreRealEstateShareOwner) {
		Set<CadastreREOwnerPostalAddress> cadastreREOwnerPostalAddresses = new HashSet<>();
		for (PostalAddress postalAddress : postalAddresses) {
			CadastreREOwnerPostalAddress cadastreREOwnerPostalAddress = new CadastreREOwnerPostalAddress();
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
				cadastreREOwnerPostalAddress.setAddressType(getMappedCodeValue(CodeTableMapSystem.CDM, cadastreREOwnerPostalAddress, "addressType",
						postalAddress.getContactPurpose().getAddressType()));
			}
			cadastreREOwnerPostalAddresses.add(cadastreREOwnerPostalAddress);
			cadastreREOwnerPostalAddress.setShareOwner(cadastreRealEstateShareOwner);
		}
		return cadastreREOwnerPostalAddresses;
	}

	/**
	 * The shareOwner1 flag decides whether the person points back to the share as its first or its
	 * second owner.
	 */
	private CadastreRealEstateShareOwner convertPerson(Person person, RealEstateShare colmanRealEstateShare,
			boolean shareOwner1) {
		CadastreREShareOwnerPerson cadastreRealEstateShareOwner = new CadastreREShareOwnerPerson();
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
		// The description is built as "surname forename personal id", separated by spaces.
		cadastreRealEstateShareOwner.setDescription(person.getSurname() + " " + person.getForename() + " " + person.getPersonalId());
		cadastreRealEstateShareOwner.setAdditionalDegree(person.getAdditionalDegree());
		if (person.getPartyContactMechanisms() != null
				&& CollectionUtils.isNotEmpty(person.getPartyContactMechanisms().getPartyContactMechanism())) {
			cadastreRealEstateShareOwner
					.setPostalAddresses(convertPostalAddress(person.getPartyContactMechanisms().getPartyContactMechanism(), cadastreRealEstateShareOwner));
		}
		// Person owners always get party type "PE", which convertRealEstateShares copies into the
		// share's owner type unless a second owner replaces it with "SJM".
		cadastreRealEstateShareOwner.setPartyType("PE");
		return cadastreRealEstateShareOwner;
	}

}
