/*
 * Builds a PropertyCertificate model graph from an OwnershipCertificateReport: the certificate's
 * own fields, root and non-root real estates with subtype details, certificate entries linked to
 * estates, ownership shares with their owners and postal addresses, and relationships between
 * estates. The two-argument convert drives everything in a fixed order. Root estates are converted
 * first, then non-root ones, and the two are merged into one set that later steps search by
 * objectUUID. Entries, shares, relationships and technical keys are set from that set, and
 * descriptions are computed last. Code values pass through getMappedCodeValue with the CDM map
 * system and the target field name.
 */
package cz.talberia.colmanejb.esbintegration.converter.propertycertificate;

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
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.CadastreBuildingNumber;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.CadastreDocument;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.LegalOrganization;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.OwnershipCertificate;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.OwnershipCertificateEntry;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.OwnershipCertificateEntryRealEstateLink;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.Party;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.Person;
import cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.PostalAddress;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.OwnershipCertificateReport;
import cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes.CSCadastreFraction;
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
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Convert the OwnershipCertificateReport to PropertyCertificate
 *
 */
@ModelConverter(sourceClass = OwnershipCertificateReport.class, destinationClass = PropertyCertificate.class)
public class KNProxyServiceReportToPropertyCertificateConverter extends AbstractConverter implements InterfaceConverter<OwnershipCertificateReport, PropertyCertificate> {

	/**
	 * Static logger, named after the report class rather than this converter.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(OwnershipCertificateReport.class);

    /**
     * Looked up once per converter instance through EJBHelper. It is used only to resolve the
     * postal-address-type code element when an owner's address line is built.
     */
    private CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    /**
     * Resolves the display name of the address-type code element in the current user's language
     * code.
     */
    private UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);


    @Override
    /* Method is responsible to convert incoming data from KNProxy */
    public PropertyCertificate convert(OwnershipCertificateReport source) {
        // Creates a fresh certificate and fills it through the two-argument overload. A null
        // source therefore still yields a non-null, empty PropertyCertificate.
        PropertyCertificate propertyCertificate = new PropertyCertificate();
        convert(source, propertyCertificate);
        return propertyCertificate;
    }

    /* Method about setting common attributes about OwnershipCertificateReport object incoming from KNProxy. 
     * Next with method convertRealEstates the real estates are converted and the relations between
     * certificate entries and real estates are set */
    @Override
    public void convert(OwnershipCertificateReport source, PropertyCertificate propertyCertificate) {
        // A null report, or a report without an ownership certificate, leaves the target
        // untouched. The method makes no changes and throws nothing in that case.
        final OwnershipCertificateReport ownershipCertificateReport = source;

        if (ownershipCertificateReport != null) {
            final OwnershipCertificate ownershipCertificate = ownershipCertificateReport.getOwnershipCertificate();
            if (ownershipCertificate != null) {
                // String.valueOf turns the source number into text. A null object reference would
                // become the text "null" rather than a null field.
                propertyCertificate.setOwnershipCertificateNumber(String.valueOf(ownershipCertificate.getOwnershipCertificateNumber()));
                propertyCertificate.setOwnershipCertificateId(ownershipCertificate.getOwnershipCertificateId());
                propertyCertificate.setCadastreTerritory(ownershipCertificate.getCadastreTerritory());
                propertyCertificate.setNote(ownershipCertificate.getNote());
                propertyCertificate.setCity(ownershipCertificate.getCity());
                propertyCertificate.setCounty(ownershipCertificate.getCounty());
                if (null != ownershipCertificate.getCadastreCertificateType()) {
                    // Only a non-null source type is mapped. Otherwise the target keeps whatever
                    // cadastreCertificateType it already had.
                    propertyCertificate.setCadastreCertificateType(getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificate, "cadastreCertificateType", ownershipCertificate.getCadastreCertificateType()));

                }
                propertyCertificate.setLocked(ownershipCertificate.isLocked());
                // XML calendar values become java.util.Date through
                // toGregorianCalendar().getTime(). A missing date stays null instead of failing.
                final Date ownershipCertValidityDate = (ownershipCertificate.getOwnershipCertValidityDate() != null) ? ownershipCertificate.getOwnershipCertValidityDate().toGregorianCalendar().getTime() : null;
                propertyCertificate.setOwnershipCertValidityDate(ownershipCertValidityDate);
                propertyCertificate.setCadastreSite(ownershipCertificate.getCadastreSite());
                final Date ownershipCertOriginDate = (ownershipCertificate.getOwnershipCertOriginDate() != null) ? ownershipCertificate.getOwnershipCertOriginDate().toGregorianCalendar().getTime() : null;
                propertyCertificate.setOwnershipCertOriginDate(ownershipCertOriginDate);

                propertyCertificate.setOwnershipCertOriginType(ownershipCertificate.getOwnershipCertOriginType());

                // Root estates are converted and attached first. Each gets this certificate as its
                // owner and the state "CREATED".
                propertyCertificate.setRealEstates(convertRealEstates(ownershipCertificate, propertyCertificate, true));
                // Non-root estates are built as separate objects. They are only needed for UUID
                // lookups and relationships, and are detached from the certificate further down.
                final Set<RealEstate> nonRootRealEstates = convertRealEstates(ownershipCertificate, propertyCertificate, false);


                if (CollectionUtils.isNotEmpty(propertyCertificate.getRealEstates())) {
                    // After this merge the variable holds every converted estate, root and
                    // non-root. Entries and relationships must find both kinds by UUID, so this
                    // step has to come before them.
                    nonRootRealEstates.addAll(propertyCertificate.getRealEstates());
                }
                // Entries are linked against the merged set, so an entry may point at a non-root
                // estate as well as a root one.
                propertyCertificate.setPropertyCertEntries(convertPropertyCertEntries(ownershipCertificate, nonRootRealEstates, propertyCertificate));
                propertyCertificate.setRealEstateShares(convertRealEstateShares(ownershipCertificate, propertyCertificate));

                // Runs only after every estate exists, because both ends of each relationship are
                // looked up among the converted estates.
                setRealEstateRelationshipsFrom(nonRootRealEstates, ownershipCertificate);
                // Copies technical keys into realEstateID for all estates. The root set is passed
                // a second time; repeating the copy gives the same values.
                setTechnikalKeys(nonRootRealEstates);
                setTechnikalKeys(propertyCertificate.getRealEstates());

                // Non-root estates got this certificate in convertRealEstates. Here any estate
                // absent from the root set has that reference cleared, so only root estates stay
                // owned by the certificate.
                for (RealEstate realEstate : nonRootRealEstates) {
                    if (!propertyCertificate.getRealEstates().contains(realEstate)) {
                        realEstate.setPropertyCertificate(null);
                    }

                }


                // Descriptions are computed for root estates before the certificate itself, after
                // relationships and keys are in place.
                for (RealEstate realEstate : propertyCertificate.getRealEstates()) {
                    getDescriptionManager().calculateDescription(realEstate);
                }

                getDescriptionManager().calculateDescription(propertyCertificate);

          
            }
        }

    }


    /**
     * For each estate, copies the value returned by getTechnicalKey into realEstateID. The copy
     * happens after conversion, so the key reflects the fields already set.
     */
    private void setTechnikalKeys(final Collection<RealEstate> items) {
    	for (RealEstate item : items) {
            item.setRealEstateID(item.getTechnicalKey());
        }
    }

    /**
     * Picks the model subtype from the raw source type code: "1" gives BuildingUnit, "2" Building,
     * "3" Lot, "4" ConstructionRight. Any other value, including null, gives a plain RealEstate,
     * which matches none of the subtype blocks in convertRealEstates.
     */
    private RealEstate createInstanceByType(final String realEstateType) {
        if ("1".equals(realEstateType)) {
            return new BuildingUnit();
        } else if ("2".equals(realEstateType)) {
            return new Building();
        } else if ("3".equals(realEstateType)) {
            return new Lot();
        } else if ("4".equals(realEstateType)) {
            return new ConstructionRight();
        } else {
            //at this moment we do not know what kind of realestate it is
            return new RealEstate();
        }
    }

    /**
     * Builds one entry per source entry, with a back-reference to the certificate. A null entries
     * container gives an empty set.
     */
    private Set<PropertyCertificateEntry> convertPropertyCertEntries(final OwnershipCertificate ownershipCertificate, final Set<RealEstate> realEstates, final PropertyCertificate propertyCertificate) {
        final Set<PropertyCertificateEntry> propertyCertEntries = new HashSet<PropertyCertificateEntry>();
        if (ownershipCertificate.getOwnershipCertificateEntries() != null) {
            for (OwnershipCertificateEntry ownershipCertificateEntry : ownershipCertificate.getOwnershipCertificateEntries().getOwnershipCertificateEntry()) {
                final PropertyCertificateEntry propertyCertificateEntry = new PropertyCertificateEntry();
                // Base fields are set before the business attributes.
                EntityUtil.setBaseFields(propertyCertificateEntry);

                propertyCertificateEntry.setPropertyCertificate(propertyCertificate);
                propertyCertificateEntry.setSealType(ownershipCertificateEntry.getSealType());
                propertyCertificateEntry.setDescription(ownershipCertificateEntry.getDescription());
                propertyCertificateEntry.setProcedure(ownershipCertificateEntry.getProcedure());
                propertyCertificateEntry.setSection(ownershipCertificateEntry.getSection());
                propertyCertificateEntry.setLegalRelationship(ownershipCertificateEntry.getLegalRelationship());
                propertyCertificateEntry.setOtherEntriesType(ownershipCertificateEntry.getOtherEntriesType());
                // Resolves the entry's estate links against the merged root and non-root set.
                // Links to unknown UUIDs are silently dropped.
                propertyCertificateEntry.setRealEstates(convertPropertyCertEntryReLinks(ownershipCertificateEntry, realEstates, propertyCertificateEntry));
                propertyCertificateEntry.setContractIdentification(ownershipCertificateEntry.getContractIdentification());
                // The source validFrom is stored as the entry's effectiveness date. Both dates
                // become null when absent.
                propertyCertificateEntry.setContractSignatureDate(ownershipCertificateEntry.getContractSignatureDate() != null ? ownershipCertificateEntry.getContractSignatureDate().toGregorianCalendar().getTime() : null);
                propertyCertificateEntry.setEffectivenessDate(ownershipCertificateEntry.getValidFrom() != null ? ownershipCertificateEntry.getValidFrom().toGregorianCalendar().getTime() : null);
                propertyCertificateEntry.setCompanyRegistrationNumber(ownershipCertificateEntry.getCompanyRegistrationNumber());
                propertyCertificateEntry.setPersonalId(ownershipCertificateEntry.getPersonalIdentification());

                if (ownershipCertificateEntry.getCadastreDocuments() != null) {
                	if(CollectionUtils.isNotEmpty(ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument())
        				&& !ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().isEmpty()) {
                	 
                		// Only the first cadastre document decides the entry's document type.
                		// Further documents are ignored, and without documents the type is left
                		// unset.
                		propertyCertificateEntry.setDocumentType(getMappedCodeValue(CodeTableMapSystem.CDM, propertyCertificateEntry, "documentType", ownershipCertificateEntry.getCadastreDocuments().getCadastreDocument().get(0).getDocumentType()));
                	}
                }
                // The descriptor id is "cscollateral/" plus the simple class name, here
                // "cscollateral/PropertyCertificateEntry".
                propertyCertificateEntry.setBusinessEntityDescriptorId("cscollateral/" + propertyCertificateEntry.getClass().getSimpleName());

                propertyCertEntries.add(propertyCertificateEntry);
            }
        }
        return propertyCertEntries;
    }

    /**
     * Collects the converted estates an entry refers to. The result is a set, so two links to the
     * same UUID yield one estate.
     */
    private Set<RealEstate> convertPropertyCertEntryReLinks(final OwnershipCertificateEntry ownershipCertificateEntry, final Set<RealEstate> realEstates, final PropertyCertificateEntry propertyCertificateEntry) {
        final Set<RealEstate> linkedRealEstates = Sets.newHashSet();
        if (ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks() != null) {
            for (OwnershipCertificateEntryRealEstateLink ownershipCertificateEntryRealEstateLink : ownershipCertificateEntry.getOwnershipCertificateEntryRealEstateLinks().getOwnershipCertificateEntryRealEstateLink()) {

                // The link's UUID must not be null, because getRealEstateById calls equals on it.
                final RealEstate realEstate = getRealEstateById(realEstates, ownershipCertificateEntryRealEstateLink.getRealEstate().getObjectUUID());
                if (realEstate != null) {
                	// Overwrites the realEstateType set in convertRealEstates with the type
                	// carried by the link. The last link processed for an estate therefore decides
                	// its type.
                	realEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, realEstate, "realEstateType", ownershipCertificateEntryRealEstateLink.getRealEstate().getRealEstateType()));
                	linkedRealEstates.add(realEstate);
                }
            }
        }
        return linkedRealEstates;
    }

    /**
     * Linear scan that returns the first estate whose objectUUID equals the given id, or null. The
     * id must be non-null; an estate with a null UUID simply never matches.
     */
    private RealEstate getRealEstateById(final Set<RealEstate> realEstates, final String realEstateId) {
        for (RealEstate realEstate : realEstates) {
            if (realEstateId.equals(realEstate.getObjectUUID())) {
                return realEstate;
            }
        }
        return null;
    }

    /**
     * musi byt vola az po vytvoreni vsech realestates
     * @param colmanRealEstates
     * @param ownershipCertificate
     */
    private void setRealEstateRelationshipsFrom(final Set<RealEstate> colmanRealEstates, final OwnershipCertificate ownershipCertificate) {
    	  // Must run after every root and non-root estate exists, because both ends of a
    	  // relationship are looked up by UUID among them. Source root and non-root estates are
    	  // processed in one list sorted by relationship count. At the end of its turn, each
    	  // estate's own relationships are added to its from and to sets, keeping anything other
    	  // estates added to its sets earlier.
    	  List<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate> realEstatesToConvert =  new ArrayList<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate>();
    	  // Starts from the root list and then appends the non-root list. The combined list is
    	  // what gets sorted and walked.
    	  if(CollectionUtils.isNotEmpty(ownershipCertificate.getRealEstates().getRealEstate()))
    	  {
    		  realEstatesToConvert = ownershipCertificate.getRealEstates().getRealEstate();
    	  }
    	  // Root and non-root source estates are handled in one pass, so relationships between the
    	  // two groups are resolved too.
    	  if(CollectionUtils.isNotEmpty(ownershipCertificate.getNonRootRealEstates().getRealEstate())){
    		  realEstatesToConvert.addAll(ownershipCertificate.getNonRootRealEstates().getRealEstate());
    	  }
    	  
    	  //zoradim realestates, najprv tie s najmenej elementmi realEstateRelationship
          Collections.sort(realEstatesToConvert, new Comparator< cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate>(){
						@Override
						public int compare(cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate r1, cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate r2) {
							// Ascending order by outgoing relationship count. Collections.sort is
							// stable, so estates with equal counts keep their list order. For
							// example, counts 3, 0, 1 are processed as 0, 1, 3.
							return Integer.compare(countRelationshipsFrom(r1), countRelationshipsFrom(r2));
						} 
          });

    	  // A source estate whose UUID matches no converted estate is skipped with all of its
    	  // relationships.
    	  if (CollectionUtils.isNotEmpty(realEstatesToConvert)) {
    		  for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate : realEstatesToConvert) {
                      final RealEstate colmanRealEstate = getRealEstateById(colmanRealEstates, realEstate.getObjectUUID());
                      if (colmanRealEstate != null) {
                          final Set<RealEstateRelationship> realEstateRelationshipsFrom = new HashSet<RealEstateRelationship>();
                          final Set<RealEstateRelationship> realEstateRelationshipsTo = new HashSet<RealEstateRelationship>();

                          if (realEstate.getRealEstateRelationshipsFrom() != null) {
                              for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelationshipsFrom().getRealEstateRelationship()) {
                                  // With partOf false, the current estate is the "from" end and
                                  // the referenced estate is the "to" end. The relationship goes
                                  // into the current estate's from-set and the target's to-set.
                                  if (!realEstateRelationship.isPartOf()) {
                                      final RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
                                      EntityUtil.setBaseFields(colmanRealEstateRelationship);
                                      colmanRealEstateRelationship.setRealEstateFrom(colmanRealEstate);
                                      colmanRealEstateRelationship.setRealEstateRelationshipType(realEstateRelationship.getRealEstateRelationshipType().value());
                                      colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
                                      // The target UUID must match a converted estate, since the
                                      // result is used directly on the next line.
                                      final RealEstate realEstateById = getRealEstateById(colmanRealEstates, realEstateRelationship.getRealEstateTo().getObjectUUID());
                                      
                                      realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
                                      colmanRealEstateRelationship.setRealEstateTo(realEstateById);
                                      realEstateRelationshipsFrom.add(colmanRealEstateRelationship);
                                  } else {

                                      // With partOf true, the direction is reversed. If estate A
                                      // lists B with partOf set, the result runs from B to A; it
                                      // lands in B's from-set and in A's to-set.
                                      final RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
                                      EntityUtil.setBaseFields(colmanRealEstateRelationship);
                                      colmanRealEstateRelationship.setRealEstateTo(colmanRealEstate);
                                      colmanRealEstateRelationship.setRealEstateRelationshipType(realEstateRelationship.getRealEstateRelationshipType().value());
                                      colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());
                                      final RealEstate realEstateById = getRealEstateById(colmanRealEstates, realEstateRelationship.getRealEstateTo().getObjectUUID());
                                      realEstateById.getRealEstateRelFrom().add(colmanRealEstateRelationship);
                                      colmanRealEstateRelationship.setRealEstateFrom(realEstateById);

                                      realEstateRelationshipsTo.add(colmanRealEstateRelationship);

                                  }
                              }
                          }
                          // Adds to the estate's sets, so relationships that other estates added
                          // to it earlier in this loop survive.
                          colmanRealEstate.getRealEstateRelFrom().addAll(realEstateRelationshipsFrom);
                          // Relationships built for this estate are merged into its existing sets.
                          // Entries added earlier, when this estate was some other estate's
                          // target, are kept.
                          colmanRealEstate.getRealEstateRelTo().addAll(realEstateRelationshipsTo);

                      }
                  }
          }

    }

    /**
     * Counts source relationships of both partOf kinds. A null container counts as zero. Only used
     * as the sort key.
     */
    private static int countRelationshipsFrom(final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate) {
        return realEstate.getRealEstateRelationshipsFrom() != null ? realEstate.getRealEstateRelationshipsFrom().getRealEstateRelationship().size() : 0;
    }

    /**
     * The flag picks the root list or the non-root list of the certificate. Each source estate
     * becomes a new model estate, and the results come back as a set.
     */
    private Set<RealEstate> convertRealEstates(final OwnershipCertificate ownershipCertificate, final PropertyCertificate propertyCertificate, final boolean rootRealEstates) {
        final Set<RealEstate> realEstates = new HashSet<RealEstate>();
        // The empty list created here is always replaced by one of the two branches below.
        List<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate> realEstatesToConvert = new ArrayList<cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate>();
        
        if(rootRealEstates){
        	realEstatesToConvert = ownershipCertificate.getRealEstates().getRealEstate();
        } else {
        	realEstatesToConvert = ownershipCertificate.getNonRootRealEstates().getRealEstate();
        }
        
          if(CollectionUtils.isNotEmpty(realEstatesToConvert)) {
              for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate : realEstatesToConvert) {
                  // The subtype comes from the raw type code, before that code is mapped, so the
                  // instanceof blocks below see the right class.
                  final RealEstate colmanRealEstate = createInstanceByType(realEstate.getRealEstateType());

                  // A missing source order falls back to the item's index in its list; for
                  // example, the third item gets 2. indexOf returns the first equal element, so
                  // equal items share an index.
                  colmanRealEstate.setOrderNumber(realEstate.getOrder() != null ? realEstate.getOrder().intValue() : realEstatesToConvert.indexOf(realEstate ));
                  // The certificate is set here and again further down. convert later clears it
                  // for estates that are not in the root set.
                  colmanRealEstate.setPropertyCertificate(propertyCertificate);
                  colmanRealEstate.setObjectUUID(realEstate.getObjectUUID());
                  // The mapped type stored here may later be replaced by the type carried on an
                  // entry link.
                  colmanRealEstate.setRealEstateType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "realEstateType", realEstate.getRealEstateType()));
                  colmanRealEstate.setIsSealed(realEstate.isIsSealed());
                  EntityUtil.setBaseFields(colmanRealEstate);

                  // Protections are built with a back-reference to this estate. An empty set is
                  // returned when the source has none.
                  colmanRealEstate.setRealEstateProtections(convertRealEstateProtections(realEstate, colmanRealEstate));

                  // Subtype details are copied only when the class matches and the source holds
                  // the matching payload. A Building with no building payload keeps only the
                  // common fields.
                  if (colmanRealEstate instanceof Building && realEstate.getBuilding() != null) {
                      final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.Building building = realEstate.getBuilding();
                      ((Building)colmanRealEstate).setCadastreBuildingNumber(building.getCadastreBuildingNumber());
                      if (null != building.getCadastreBuildingType()) {
                    	  ((Building)colmanRealEstate).setCadastreBuildingType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingType", building.getCadastreBuildingType()));
                      }
                      if (null != building.getCadastreCityPart()) {
                    	  ((Building)colmanRealEstate).setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreCityPart", building.getCadastreCityPart()));
                      }
                      if (null != building.getCadastreBuildingUsage()) {
                    	  ((Building)colmanRealEstate).setCadastreBuildingUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUsage", building.getCadastreBuildingUsage()));
                      }

                      ((Building)colmanRealEstate).setCadastreBuildingNumbers(convertCadastreBuildingNumbers(realEstate, colmanRealEstate));


                  }


                  if (colmanRealEstate instanceof BuildingUnit && realEstate.getBuildingUnit() != null) {
                      final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.BuildingUnit buildingUnit = realEstate.getBuildingUnit();
                      ((BuildingUnit)colmanRealEstate).setCadastreBuildingNumber(buildingUnit.getCadastreBuildingNumber());
                      if (null != buildingUnit.getCadastreBuildingUnitType()) {
                    	  ((BuildingUnit)colmanRealEstate).setCadastreBuildingUnitType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUnitType", buildingUnit.getCadastreBuildingUnitType()));
                      }
                      if (null != buildingUnit.getCadastreBuildingUnitUsage()) {
                    	  ((BuildingUnit)colmanRealEstate).setCadastreBuildingUnitUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreBuildingUnitUsage", buildingUnit.getCadastreBuildingUnitUsage()));
                      }
                      ((BuildingUnit)colmanRealEstate).setCadastreBuildingUnitNumber(buildingUnit.getCadastreBuildingUnitNumber());
                      CSCadastreFraction csFraction = buildingUnit.getCoownershipShare();
                      // The share is stored as "numerator/denominator", so 1 and 4 give "1/4". A
                      // denominator equal to "0" leaves the share unset.
                      if(csFraction != null && !"0".equals(csFraction.getDenominator())){                    	  
                    	  ((BuildingUnit) colmanRealEstate).setCoownershipShare(csFraction.getNumerator() + "/" +csFraction.getDenominator());
                      }
                  }

                  if (colmanRealEstate instanceof Lot && realEstate.getLot() != null) {
                      final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.Lot lot = realEstate.getLot();
                      if (null != lot.getCadastreLotEvidenceType()) {
                    	  ((Lot)colmanRealEstate).setCadastreLotEvidenceType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotEvidenceType", lot.getCadastreLotEvidenceType()));
                      }
                      if (null != lot.getCadastreLotNumberingType()) {
                    	  ((Lot)colmanRealEstate).setCadastreLotNumberingType(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotNumberingType", lot.getCadastreLotNumberingType()));
                      }
                      ((Lot)colmanRealEstate).setCadastreLotArea(lot.getCadastreLotArea());
                      if (null != lot.getCadastreLotUsage()) {
                    	  ((Lot)colmanRealEstate).setCadastreLotUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotUsage", lot.getCadastreLotUsage()));
                      }
                      if (null != lot.getCadastreLotCategory()) {
                    	  ((Lot)colmanRealEstate).setCadastreLotCategory(getMappedCodeValue(CodeTableMapSystem.CDM, colmanRealEstate, "cadastreLotCategory", lot.getCadastreLotCategory()));
                      }
                      ((Lot)colmanRealEstate).setCadastreLotNumberMain(lot.getCadastreLotNumberMain());
                      ((Lot)colmanRealEstate).setCadastreLotNumberAdditional(lot.getCadastreLotNumberAdditional());
                      ((Lot)colmanRealEstate).setLotSimplifiedEvidence(convertLotSimplifiedEvidence(realEstate, (Lot)colmanRealEstate));


                  }

                  if (colmanRealEstate instanceof ConstructionRight && realEstate.getConstructionRight() != null) {
                      final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.ConstructionRight constructionRight = realEstate.getConstructionRight();
                      // A missing validTo stays null. Otherwise the XML calendar becomes a
                      // java.util.Date.
                      final Date validTo = (constructionRight.getValidTo() != null) ? constructionRight.getValidTo().toGregorianCalendar().getTime() : null;
                      ((ConstructionRight)colmanRealEstate).setValidTo(validTo);

                      ((ConstructionRight)colmanRealEstate).setConstructionRightUsages(convertConstructionRightUsages(realEstate, (ConstructionRight)colmanRealEstate));

                  }

                  colmanRealEstate.setPropertyCertificate(propertyCertificate);
                  // Every converted estate starts in state "CREATED". The descriptor is
                  // "cscollateral/" plus the runtime class name, for example "cscollateral/Lot".
                  colmanRealEstate.setState("CREATED");
                  colmanRealEstate.setBusinessEntityDescriptorId("cscollateral/" + colmanRealEstate.getClass().getSimpleName());
                  // Only non-root estates take the number and cadastre territory of their related
                  // certificate. The empty-string concatenation turns the number into text.
                  if(!rootRealEstates && realEstate.getRelatedOwnershipCertificate() != null){
                  	colmanRealEstate.setOwnershipCertificateNumber("" + realEstate.getRelatedOwnershipCertificate().getOwnershipCertificateNumber());
                      colmanRealEstate.setCadastreTerritory(realEstate.getRelatedOwnershipCertificate().getCadastreTerritory());                  	
                  }
                  realEstates.add(colmanRealEstate);
              }
      }
        return realEstates;
    }


    /**
     * One protection per source protection, each pointing back to the estate. A null container
     * gives an empty set.
     */
    private Set<RealEstateProtection> convertRealEstateProtections(final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate, final RealEstate colmanRealEstate) {
        final Set<RealEstateProtection> realEstateProtections = new HashSet<RealEstateProtection>();
        if (realEstate.getRealEstateProtections() != null) {
            for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateProtection realEstateProtection : realEstate.getRealEstateProtections().getRealEstateProtection()) {
                final RealEstateProtection colmanRealEstateProtection = new RealEstateProtection();
                EntityUtil.setBaseFields(colmanRealEstateProtection);

                colmanRealEstateProtection.setCadastreProtectionMethod(realEstateProtection.getCadastreProtectionMethod());
                colmanRealEstateProtection.setRealEstate(colmanRealEstate);
                realEstateProtections.add(colmanRealEstateProtection);
            }
        }
        return realEstateProtections;
    }

    /**
     * vytvara len vztahy from-to medzi uz vytvorenymi realestates
     */

    private Set<RealEstateRelationship> convertRealEstateRelationships(final Set<RealEstate> colmanRealEstates, final cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate, final RealEstate realEstateFrom) {
        // Builds the outgoing relationships for one estate, whatever the partOf flag says, and
        // adds each to its target's to-set. The target UUID must be among the given estates,
        // because the lookup result is used without a check.
        final Set<RealEstateRelationship> realEstateRelationshipsFrom = new HashSet<RealEstateRelationship>();

        if (realEstate.getRealEstateRelationshipsFrom() != null) {
            for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateRelationship realEstateRelationship : realEstate.getRealEstateRelationshipsFrom().getRealEstateRelationship()) {
                final RealEstateRelationship colmanRealEstateRelationship = new RealEstateRelationship();
                EntityUtil.setBaseFields(colmanRealEstateRelationship);
                colmanRealEstateRelationship.setRealEstateFrom(realEstateFrom);
                colmanRealEstateRelationship.setRealEstateRelationshipType(realEstateRelationship.getRealEstateRelationshipType().value());
                colmanRealEstateRelationship.setPartOf(realEstateRelationship.isPartOf());

                final RealEstate realEstateById = getRealEstateById(colmanRealEstates, realEstateRelationship.getRealEstateTo().getObjectUUID());
                realEstateById.getRealEstateRelTo().add(colmanRealEstateRelationship);
                colmanRealEstateRelationship.setRealEstateTo(realEstateById);
                realEstateRelationshipsFrom.add(colmanRealEstateRelationship);
            }
        }
        return realEstateRelationshipsFrom;
    }

    /**
     * Builds the extra building numbers of a Building. The caller must already have checked that
     * getBuilding() is non-null. The city part is mapped through CDM, and the object order is
     * converted to BigDecimal.
     */
    private Set<RealEstateBuildingNumber> convertCadastreBuildingNumbers(cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate, final RealEstate colmanRealEstate) {
        final Set<RealEstateBuildingNumber> colmanRealEstateBuildingNumbers = new HashSet<RealEstateBuildingNumber>();
        if (realEstate.getBuilding().getCadastreBuildingNumbers() != null) {
            for (CadastreBuildingNumber cadastreBuildingNumber : realEstate.getBuilding().getCadastreBuildingNumbers().getCadastreBuildingNumber()) {
                final RealEstateBuildingNumber realEstateBuildingNumber = new RealEstateBuildingNumber();
                EntityUtil.setBaseFields(realEstateBuildingNumber);
                realEstateBuildingNumber.setRealEstate(colmanRealEstate);
                realEstateBuildingNumber.setCadastreBuildingNumber(cadastreBuildingNumber.getCadastreBuildingNumber());
                realEstateBuildingNumber.setCadastreCityPart(getMappedCodeValue(CodeTableMapSystem.CDM, realEstateBuildingNumber, "cadastreCityPart", cadastreBuildingNumber.getCadastreCityPart()));
                realEstateBuildingNumber.setObjectOrder(BigDecimal.valueOf(cadastreBuildingNumber.getObjectOrder()));

                colmanRealEstateBuildingNumbers.add(realEstateBuildingNumber);
            }
        }
        return colmanRealEstateBuildingNumbers;
    }

    /**
     * Returns null when the source lot has no simplified evidence. Otherwise it returns a new
     * entity whose origin is mapped through CDM and which is linked to the given lot.
     */
    private LotSimplifiedEvidence convertLotSimplifiedEvidence(cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate, final Lot lot) {
        LotSimplifiedEvidence lotSimplifiedEvidence = null;
        if (realEstate.getLot().getLotSimplifiedEvidence() != null) {
            lotSimplifiedEvidence = new LotSimplifiedEvidence();
            EntityUtil.setBaseFields(lotSimplifiedEvidence);
            lotSimplifiedEvidence.setCadastreLotOrigin(getMappedCodeValue(CodeTableMapSystem.CDM, lotSimplifiedEvidence, "cadastreLotOrigin", realEstate.getLot().getLotSimplifiedEvidence().getCadastreLotOrigin()));
            lotSimplifiedEvidence.setLotPart(realEstate.getLot().getLotSimplifiedEvidence().getLotPart());
            lotSimplifiedEvidence.setOriginalCadastreTerritory(realEstate.getLot().getLotSimplifiedEvidence().getOriginalCadastreTerritory());
            lotSimplifiedEvidence.setLot(lot);
        }

        return lotSimplifiedEvidence;
    }

    /**
     * Maps each usage code through CDM into a new usage linked to the construction right. The
     * caller must have checked that getConstructionRight() is non-null.
     */
    private Set<ConstructionRightUsage> convertConstructionRightUsages(cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstate realEstate, final ConstructionRight constructionRight) {
        final Set<ConstructionRightUsage> colmanConstructionRightUsages = new HashSet<ConstructionRightUsage>();

        if (realEstate.getConstructionRight().getConstructionRightUsages() != null) {
            for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.ConstructionRightUsage constructionRightUsage : realEstate.getConstructionRight().getConstructionRightUsages().getConstructionRightUsage()) {
                final ConstructionRightUsage colmanConstructionRightUsage = new ConstructionRightUsage();
                EntityUtil.setBaseFields(colmanConstructionRightUsage);
                colmanConstructionRightUsage.setConstructionRightUsage(getMappedCodeValue(CodeTableMapSystem.CDM, colmanConstructionRightUsage, "constructionRightUsage", constructionRightUsage.getConstructionRightUsage()));
                colmanConstructionRightUsage.setConstructionRight(constructionRight);
                colmanConstructionRightUsages.add(colmanConstructionRightUsage);
            }
        }
        return colmanConstructionRightUsages;
    }

    /**
     * Builds one share per source share, with its owners and three helper text fields. A null
     * shares container gives an empty set.
     */
    private Set<RealEstateShare> convertRealEstateShares(final OwnershipCertificate ownershipCertificate, PropertyCertificate propertyCertificate) {
        final Set<RealEstateShare> colmanRealEstateShares = new HashSet<RealEstateShare>();


        if (ownershipCertificate.getRealEstateShares() != null) {
            for (cz.talberia.colman_default.bom.v02.service.operations.realestateownershipcertificate.RealEstateShare realEstateShare : ownershipCertificate.getRealEstateShares().getRealEstateShare()) {
                final RealEstateShare colmanRealEstateShare = new RealEstateShare();
                EntityUtil.setBaseFields(colmanRealEstateShare);
                colmanRealEstateShare.setPropertyCertificate(propertyCertificate);
                CSCadastreFraction csFraction = realEstateShare.getOwnershipShare();
                // Same fraction rule as the co-ownership share: 2 and 3 give "2/3", and a "0"
                // denominator leaves the ownership share null.
                if(csFraction != null && !"0".equals(csFraction.getDenominator())){                    	  
                	  colmanRealEstateShare.setOwnershipShare(csFraction.getNumerator() + "/" +csFraction.getDenominator());
                }

                if (realEstateShare.getParty() != null) {
                    colmanRealEstateShare.setShareOwner1(convertShareOwner1(realEstateShare.getParty(), colmanRealEstateShare));
                    if(colmanRealEstateShare.getShareOwner1()!=null) {
                    	// The owner type starts as the first owner's party type, "PE" for a person
                    	// or "LE" for an organization.
                    	colmanRealEstateShare.setOwnerType(colmanRealEstateShare.getShareOwner1().getPartyType());
                    }
                    colmanRealEstateShare.setShareOwner2(convertShareOwner2(realEstateShare.getParty(), colmanRealEstateShare));
                    if(colmanRealEstateShare.getShareOwner2()!=null) {
                    	// A second owner exists only when a community property names spouse2. In
                    	// that case the owner type becomes "SJM", replacing the first owner's
                    	// type.
                    	colmanRealEstateShare.setOwnerType("SJM");
                    }

                    if (realEstateShare.getParty().getCommunityProperty() != null) {
                        colmanRealEstateShare.setHashId(realEstateShare.getParty().getCommunityProperty().getHashId());
                        // Boolean.TRUE.equals turns a missing flag into false instead of failing
                        // on unboxing.
                        colmanRealEstateShare.setSjm(Boolean.TRUE.equals(realEstateShare.getParty().getCommunityProperty().isSjm()));
                    }
                }


                // The descriptor id is set first. The three helper fields below all read the
                // owners set above, so they must come after owner conversion.
                colmanRealEstateShare.setBusinessEntityDescriptorId("cscollateral/" + colmanRealEstateShare.getClass().getSimpleName());
                // Mapovame na realestateshare pomocne atributy
                colmanRealEstateShare.setOwnerDescription(getRealEstateShareOwnerDescription(colmanRealEstateShare));
                colmanRealEstateShare.setOwnerAddress(getRealEstateShareOwnerAddress(colmanRealEstateShare));
                colmanRealEstateShare.setOwnerIdentification(getRealEstateShareOwnerIdentification(colmanRealEstateShare));
                colmanRealEstateShares.add(colmanRealEstateShare);
            }
        }
        return colmanRealEstateShares;
    }

    /**
     * Vyplnenie atrubutu ownerIdentification na realestateshare
     * Podla nastene kontroly vyberame, kotru identifikaciu vratime
     */
    public String getRealEstateShareOwnerIdentification(RealEstateShare colmanRealEstateShare) {

        // Two organization owners give both registration numbers joined by " - ", so registration
        // numbers R1 and R2 give "R1 - R2".
        if (null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization) {
            return ((CadastreREShareOwnerOrganization)colmanRealEstateShare.getShareOwner1()).getRegistrationNumber() +
                " - " + ((CadastreREShareOwnerOrganization)colmanRealEstateShare.getShareOwner2()).getRegistrationNumber();
        } else if((null != colmanRealEstateShare.getShareOwner1() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerPerson) || (null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerPerson)) {
            // If either owner is a person, the first owner is used when present, otherwise the
            // second. For a married couple this returns the first spouse's personal id.
            CadastreREShareOwnerPerson shareOwner = (null != colmanRealEstateShare.getShareOwner1()) ? (CadastreREShareOwnerPerson) colmanRealEstateShare.getShareOwner1() : (CadastreREShareOwnerPerson) colmanRealEstateShare.getShareOwner2();
            return shareOwner.getPersonalId();
        } else if((null != colmanRealEstateShare.getShareOwner1() && colmanRealEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization) || (null != colmanRealEstateShare.getShareOwner2() && colmanRealEstateShare.getShareOwner2() instanceof CadastreREShareOwnerOrganization)) {
            CadastreREShareOwnerOrganization shareOwner = (null != colmanRealEstateShare.getShareOwner1()) ? (CadastreREShareOwnerOrganization) colmanRealEstateShare.getShareOwner1() : (CadastreREShareOwnerOrganization) colmanRealEstateShare.getShareOwner2();
            // A single organization owner returns its registration number. A share with no owners
            // falls through to the empty string.
            return shareOwner.getRegistrationNumber();
        } else {
            return "";
        }
    }


    /**
     * Sklada adresu na jeden riadok
     */
    private String getPostalAddressDesc(CadastreREOwnerPostalAddress postalAddress) {
        
        // A null address gives null. A non-null address always gives a string, which may be empty
        // when all of its parts are null.
        if(postalAddress == null) {
            return null;
        }
        
        // The current user comes from a thread-local execution context. It is only read when the
        // address has a type.
        final MethodExecutionContext methodExecutionContext = MethodExecutionContextTreadLocal.get();
        
        StringBuilder result = new StringBuilder();
        
        // Typ adresy
        if(postalAddress.getAddressType() != null) {
            // The address type is looked up in code base "CBCOL_PostalAddressType" of
            // "cscollateral". If no code element is found, the line gets no type prefix.
            CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_PostalAddressType", postalAddress.getAddressType(), "cscollateral");
            if(codeElement != null) {
                UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
                User user = userManager.findUserById(methodExecutionContext.getUserId());

                // The type label is the code element's display name in the user's language code,
                // followed by ": ".
                String addrTypeDisplayName = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), user.getLanguageCode(), new Object[0]);
                result.append(addrTypeDisplayName);
                result.append(": ");
            }
        }
        // Ulica
        if(postalAddress.getStreet() != null) {
            result.append(postalAddress.getStreet());
            result.append(" ");
        }
        // Supisne cislo
        if(postalAddress.getRegistryBuildingNumber() != null || postalAddress.getBuildingNumber() !=null) {
            // The registry and building numbers are joined by "/" when both exist. Registry 12 and
            // building 3 give "12/3 "; a building number alone gives "3 ".
            if(postalAddress.getRegistryBuildingNumber() != null){
                result.append(postalAddress.getRegistryBuildingNumber());
            }
            if(postalAddress.getBuildingNumber() != null){
                if(postalAddress.getRegistryBuildingNumber() != null){
                    result.append("/");
                }
                result.append(postalAddress.getBuildingNumber());
            }
            result.append(" ");
        }
        // Mesto
        if(postalAddress.getCity() != null){
            result.append(postalAddress.getCity());
        }
        // PSC
        if(postalAddress.getZipCode() != null){
            // The zip code is appended after a space. For example, street S, numbers 12 and 3,
            // city C and zip Z give "S 12/3 C Z".
            result.append(" ");                
            result.append(postalAddress.getZipCode());
        }
        
        return result.toString();
    }
    
    /**
     * Vyplnenie atrubutu ownerAddress na realestateshare
     * Podla nastene kontroly vyberame, ktore adresy vratime ak sa lisia tak oboch
     */
    public String getRealEstateShareOwnerAddress(RealEstateShare colmanRealEstateShare) {

        // With two owners, the first address of each is formatted. The two are merged into one
        // value, so a couple sharing an address shows it only once.
        if (null != colmanRealEstateShare.getShareOwner1() && null != colmanRealEstateShare.getShareOwner2()) {
           
            // The first element of the owner's address set is taken. With more than one address,
            // which element comes first depends on the set's iteration order.
            CadastreREOwnerPostalAddress postalAddress1 = (colmanRealEstateShare.getShareOwner1() != null && colmanRealEstateShare.getShareOwner1().getPostalAddresses() != null && !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty()) ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner1().getPostalAddresses().toArray()[0] : null;
            CadastreREOwnerPostalAddress postalAddress2 = (colmanRealEstateShare.getShareOwner2() != null && colmanRealEstateShare.getShareOwner2().getPostalAddresses() != null && !colmanRealEstateShare.getShareOwner2().getPostalAddresses().isEmpty()) ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner2().getPostalAddresses().toArray()[0] : null;
            
            String address1 = getPostalAddressDesc(postalAddress1);
            String address2 = getPostalAddressDesc(postalAddress2);
            
            if(address1 != null && address2 != null){
                // The comparison ignores case. Two empty strings count as equal, so two owners
                // with blank addresses give "".
                if(address1.equalsIgnoreCase(address2)){
                    return address1;
                } else {
                    // Different addresses are joined with an HTML line break.
                    return address1 + "<br/>" + address2;  
                }
            } else if(address1 != null){
                return address1;
            } else if(address2 != null){              
                return address2;
            } else {
                return "";
            }
            
         } else {
            
            // With at most one owner, only the first owner's address is used. No address gives the
            // empty string rather than null.
            CadastreREOwnerPostalAddress postalAddress1 = (colmanRealEstateShare.getShareOwner1() != null && colmanRealEstateShare.getShareOwner1().getPostalAddresses() != null && !colmanRealEstateShare.getShareOwner1().getPostalAddresses().isEmpty()) ? (CadastreREOwnerPostalAddress)colmanRealEstateShare.getShareOwner1().getPostalAddresses().toArray()[0] : null;
            String address1 = getPostalAddressDesc(postalAddress1);        
            return (null != address1 && !address1.isEmpty()) ? address1 : "";
            
         }

    }

    /**
     * Vracia originalnu description handlingu
     */
    private String getRealEstateShareOwnerDescription(RealEstateShare colmanRealEstateShare) {
        // Runs the description manager on the share and returns whatever ownerDescription holds
        // after that call. The owners must already be set.
        getDescriptionManager().calculateDescription(colmanRealEstateShare);
        return colmanRealEstateShare.getOwnerDescription();
    }

    /**
     * Only a community property with a spouse2 produces a second owner, converted as a person
     * linked through realEstateShare2. Otherwise null.
     */
    private CadastreRealEstateShareOwner convertShareOwner2(final Party party, final RealEstateShare colmanRealEstateShare) {
        if (party.getCommunityProperty() != null) {
            if (party.getCommunityProperty().getSpouse2() != null) {
                return convertPerson(party.getCommunityProperty().getSpouse2(), colmanRealEstateShare, false);
            }
        }
        return null;
    }

    /**
     * Priority is person first, then legal organization, then spouse1 of a community property. A
     * party with none of these gives null.
     */
    private CadastreRealEstateShareOwner convertShareOwner1(final Party party, final RealEstateShare colmanRealEstateShare) {
        if (party.getPerson() != null) {
            return convertPerson(party.getPerson(), colmanRealEstateShare, true);
        } else if (party.getLegalOrganization() != null) {
        	LegalOrganization legalOrganization = party.getLegalOrganization();
            final CadastreREShareOwnerOrganization cadastreRealEstateShareOwner = new CadastreREShareOwnerOrganization();
            EntityUtil.setBaseFields(cadastreRealEstateShareOwner);
            cadastreRealEstateShareOwner.setRealEstateShare1(colmanRealEstateShare);
            // Organizations get party type "LE" and a description of the form "name
            // registrationNumber".
            cadastreRealEstateShareOwner.setPartyType("LE");
            cadastreRealEstateShareOwner.setRegistrationNumber(legalOrganization.getRegistrationNumber());
            cadastreRealEstateShareOwner.setNameTruncate(legalOrganization.getName());
            cadastreRealEstateShareOwner.setDescription(party.getLegalOrganization().getName() + " " + party.getLegalOrganization().getRegistrationNumber());

            if (legalOrganization.getPartyContactMechanisms() != null) {
                if (CollectionUtils.isNotEmpty(legalOrganization.getPartyContactMechanisms().getPartyContactMechanism())) {
                     // Addresses are only set when the contact list is non-empty. Otherwise the
                     // owner's postal addresses are left as they are.
                     cadastreRealEstateShareOwner.setPostalAddresses(convertPostalAddress(legalOrganization.getPartyContactMechanisms().getPartyContactMechanism(), cadastreRealEstateShareOwner));
                }
            }

            return cadastreRealEstateShareOwner;
        } else if (party.getCommunityProperty() != null) {
            if (party.getCommunityProperty().getSpouse1() != null) {
                return convertPerson(party.getCommunityProperty().getSpouse1(), colmanRealEstateShare, true);
            }
        }
        return null;
    }

    /**
     * Converts each contact into an owner address with a back-reference to the owner. Duplicates
     * collapse only if the entity's equality says so.
     */
    private Set<CadastreREOwnerPostalAddress> convertPostalAddress(List<PostalAddress> postalAddresses, CadastreRealEstateShareOwner cadastreRealEstateShareOwner) {
        Set<CadastreREOwnerPostalAddress> cadastreREOwnerPostalAddresses = new HashSet<CadastreREOwnerPostalAddress>();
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
            // The address type is mapped through CDM only when a contact purpose exists. Otherwise
            // it stays unset and getPostalAddressDesc adds no type prefix.
            if (postalAddress.getContactPurpose() != null) {
                cadastreREOwnerPostalAddress.setAddressType(getMappedCodeValue(CodeTableMapSystem.CDM, cadastreREOwnerPostalAddress,"addressType", postalAddress.getContactPurpose().getAddressType()));
            }
            cadastreREOwnerPostalAddresses.add(cadastreREOwnerPostalAddress);
            cadastreREOwnerPostalAddress.setShareOwner(cadastreRealEstateShareOwner);
        }
        return cadastreREOwnerPostalAddresses;
    }

    /**
     * The first flag picks which share back-reference is set: realEstateShare1 for the main owner
     * or spouse1, realEstateShare2 for spouse2.
     */
    private CadastreRealEstateShareOwner convertPerson(final Person person, final RealEstateShare colmanRealEstateShare, boolean first) {
        final CadastreREShareOwnerPerson cadastreRealEstateShareOwner = new CadastreREShareOwnerPerson();
        EntityUtil.setBaseFields(cadastreRealEstateShareOwner);
        if (first) {
        	cadastreRealEstateShareOwner.setRealEstateShare1(colmanRealEstateShare);
        } else {
        	cadastreRealEstateShareOwner.setRealEstateShare2(colmanRealEstateShare);
        }
        cadastreRealEstateShareOwner.setPersonalId(person.getPersonalId());
        cadastreRealEstateShareOwner.setForename(person.getForename());
        cadastreRealEstateShareOwner.setSurname(person.getSurname());
        cadastreRealEstateShareOwner.setDegree(person.getDegree());
        // The description is surname, forename and personal id separated by spaces. A null part
        // appears as "null".
        cadastreRealEstateShareOwner.setDescription(person.getSurname() + " " + person.getForename() + " " + person.getPersonalId());
        cadastreRealEstateShareOwner.setAdditionalDegree(person.getAdditionalDegree());


        if (person.getPartyContactMechanisms() != null) {
            if (CollectionUtils.isNotEmpty(person.getPartyContactMechanisms().getPartyContactMechanism())) {
                cadastreRealEstateShareOwner.setPostalAddresses(convertPostalAddress(person.getPartyContactMechanisms().getPartyContactMechanism(), cadastreRealEstateShareOwner));
            }
        }

        // Persons always get party type "PE". convertRealEstateShares copies it into the share's
        // owner type unless a second spouse replaces it with "SJM".
        cadastreRealEstateShareOwner.setPartyType("PE");
        return cadastreRealEstateShareOwner;
    }

}
