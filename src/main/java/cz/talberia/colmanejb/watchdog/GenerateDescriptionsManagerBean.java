/*
 * Builds readable description texts for cadastral watchdog entities and stores them on the
 * entities themselves. The public entry point picks a private generator by runtime type. Each
 * generator combines the entity's own fields with display names looked up in code tables. That
 * lookup has two steps: getCodeElement finds the code element, its universal key goes to
 * getDisplayNameCz, and any gap becomes an empty string rather than an error. Some generators read
 * descriptions that must already exist on related entities (spouses, the lot under a building), so
 * those entities must be processed first. Each processed entity is then flagged in the batch
 * manager, and the id-based overload also saves it.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.watchdog.CadastreEvent;
import cz.talberia.colman.model.watchdog.CadastreProcedure;
import cz.talberia.colman.model.watchdog.CadastreProcedureOperation;
import cz.talberia.colman.model.watchdog.CadastreProcedureSubject;
import cz.talberia.colman.model.watchdog.PartnerChangeOwnership;
import cz.talberia.colman.model.watchdog.PartnerOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.ProcedureParticipant;
import cz.talberia.colman.model.watchdog.RealEstateChange;
import cz.talberia.colman.model.watchdog.RealEstateChangeOwnership;
import cz.talberia.colman.model.watchdog.RealEstateDeleteChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.RealEstateSealChange;
import cz.talberia.colman.model.watchdog.WatchdogAddress;
import cz.talberia.colman.model.watchdog.WatchdogBuilding;
import cz.talberia.colman.model.watchdog.WatchdogBuildingIdent;
import cz.talberia.colman.model.watchdog.WatchdogBuildingUnit;
import cz.talberia.colman.model.watchdog.WatchdogBuildingUnitIdent;
import cz.talberia.colman.model.watchdog.WatchdogConstructionRight;
import cz.talberia.colman.model.watchdog.WatchdogConstructionRightIdent;
import cz.talberia.colman.model.watchdog.WatchdogConstructionRightUsage;
import cz.talberia.colman.model.watchdog.WatchdogLot;
import cz.talberia.colman.model.watchdog.WatchdogLotIdent;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogSJM;
import cz.talberia.colmanapi.CSMethodExecutionContext;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.watchdog.GenerateDescriptionsManager;
import cz.talberia.colmanapi.watchdog.WatchdogCodeTable;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.Assert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its instance fields are only the logger, two date formatters and injected managers, so no call
 * depends on what an earlier call left behind.
 */
@Stateless
public class GenerateDescriptionsManagerBean implements GenerateDescriptionsManager {

	/**
	 * Logs missing code elements and unknown universal keys at warn level, and failed Czech
	 * lookups at error level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GenerateDescriptionsManagerBean.class);
	
    /**
     * Day, month, four-digit year, then 24-hour time with seconds; used by the event and procedure
     * operation texts.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Date-only day-first pattern; used only for the construction right's valid-to date.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");  
    
    /**
     * Used once per processed entity, to mark it with the DESCRIPTION_GENERATED processing flag.
     */
    @EJB
    private CSBatchManager batchManager;
    
    /**
     * Used only by the id-based overload, to load the entity and to save it after its description
     * is set.
     */
    @EJB
    private CrudManager crudManager;
    
    @EJB
    private CodeTableMapManager codeTableManager;
    
    /**
     * Looks up code elements by code base name, element code and the fixed "cscollateral" scope in
     * getCodeElement.
     */
    @EJB
    private CodeListManager codeListManager;
    
    /**
     * Turns a universal-language key from a code element into its Czech text in getDisplayNameCz.
     */
    @EJB
    private UniversalLanguageManager univManager;

	/**
	 * Fills the description fields of the given entity in place, choosing a generator by runtime
	 * type. A type that matches no branch is left unchanged but still gets the processing flag.
	 * The caller must persist the entity; the id-based overload does that.
	 */
	public void generateDescriptionForWatchdogEntity(CSDynamicBaseEntity entity) {
        
        // Each generator returns the object it was given, so result always ends up as the same
        // reference as entity.
        CSDynamicBaseEntity result = entity;
        
        // Branches are tested top to bottom and the first instanceof match wins, so a listed type
        // that extends another listed type must stay above it.
        if (result instanceof CadastreProcedure) {
            result = this.generateCadastreProcedureDescription((CadastreProcedure) result);

        } else if (result instanceof CadastreEvent) {
            result = this.generateCadastreEventDescription((CadastreEvent) result);
        
        } else if (result instanceof CadastreProcedureOperation) {
        	result = this.generateCadastreProcedureOperationDescription((CadastreProcedureOperation) result);
        
        } else if (result instanceof PartnerOtherLegalRelationship) {
        	result = this.generatePartnerOtherLegalRelationshipDescription((PartnerOtherLegalRelationship) result);
        
        } else if (result instanceof PartnerChangeOwnership) {
            result = this.generatePartnerChangeOwnershipDescription((PartnerChangeOwnership) result);
        
        } else if (result instanceof RealEstateChange) {
        	result = this.generateRealEstateChangeDescription((RealEstateChange) result);
        
        } else if (result instanceof  RealEstateChangeOwnership) {
        	result = this.generateRealEstateChangeOwnershipDescription((RealEstateChangeOwnership) result);
        
        } else if (result instanceof RealEstateOtherLegalRelationship) {
        	result = this.generateRealEstateOtherLegalRelationshipDescription((RealEstateOtherLegalRelationship) result);
        
        } else if (result instanceof RealEstateSealChange) {
        	// These three types share one simple rule: the description is only the display name of
        	// the change type code.
        	RealEstateSealChange change = (RealEstateSealChange) result;
            change.setChangeDescription(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType())));
            result = change;
        
        } else if (result instanceof ProcedureParticipant) {
        	ProcedureParticipant change = (ProcedureParticipant) result;
            change.setChangeDescription(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType())));
        	result = change;
        	
        } else if (result instanceof RealEstateDeleteChange) {
        	RealEstateDeleteChange change = (RealEstateDeleteChange) result;
        	change.setChangeDescription(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType())));
        	result = change;
        	
        } else if (result instanceof WatchdogSJM) {
            result = this.generateWatchdogSJMDescription((WatchdogSJM) result);

        } else if (result instanceof WatchdogPerson) {
            result = this.generateWatchdogPersonDescription((WatchdogPerson) result);

        } else if (result instanceof WatchdogOrganization) {
            result = this.generateWatchdogOrganizationDescription((WatchdogOrganization) result);

        } else if (result instanceof WatchdogAddress) {
    		result = this.generateWatchdogAddressDescription((WatchdogAddress) result);
    		
        } else if (result instanceof WatchdogLot) {
        	result = this.generateWatchdogLotDescription((WatchdogLot) result);
        	
        } else if (result instanceof WatchdogBuilding) {
        	result = this.generateWatchdogBuildingDescription((WatchdogBuilding) result);
        	
        } else if (result instanceof WatchdogBuildingUnit) {
        	result = this.generateWatchdogBuildingUnitDescription((WatchdogBuildingUnit) result);
        	
        } else if (result instanceof WatchdogConstructionRight) {
        	result = this.generateWatchdogConstructionRightDescription((WatchdogConstructionRight) result);
        	
        } else if (result instanceof WatchdogLotIdent) {
        	result = this.generateWatchdogLotIdentDescription((WatchdogLotIdent) result);
        	
        } else if (result instanceof WatchdogBuildingIdent) {
        	result = this.generateWatchdogBuildingIdentDescription((WatchdogBuildingIdent) result);
        	
        } else if (result instanceof WatchdogBuildingUnitIdent) {
        	result = this.generateWatchdogBuildingUnitIdentDescription((WatchdogBuildingUnitIdent) result);
        	
        } else if (result instanceof WatchdogConstructionRightIdent) {
        	result = this.generateWatchdogConstructionRightIdentDescription((WatchdogConstructionRightIdent) result);
        }
		// Runs whether or not a branch matched, so even unsupported types are marked as processed.
		batchManager.addProcessingFlag("DESCRIPTION_GENERATED", result);
    }
	
    /**
     * Loads the entity by class and id, generates its description and saves it under the system
     * user in a new execution context. Processing the entity here and saving it in the same call
     * keeps the stored description consistent with the flag.
     */
    @SuppressWarnings("rawtypes")
	public void generateDescriptionForWatchdogEntity(Class clazz, Long entityId) {
		// The loaded object must be a CSDynamicBaseEntity and, for the save below, an
		// AuditedEntity; otherwise a ClassCastException is thrown.
		CSDynamicBaseEntity entity = (CSDynamicBaseEntity) this.crudManager.find(clazz, entityId);
		this.generateDescriptionForWatchdogEntity(entity);
		// Without this save the generated description and flag would stay only on the in-memory
		// object.
		this.crudManager.save((AuditedEntity) entity, new CSMethodExecutionContext(User.SYSTEM_USER, true));
	}
    
    /**
     * Sets the description to the full procedure number plus the cadastre site name, where the
     * site code is the last three characters of that number. It also sets a separate subject
     * description listing the subject names.
     */
    private CadastreProcedure generateCadastreProcedureDescription(CadastreProcedure procedure) {
        String cadastreProcedureNumber = procedure.getCadastreProcedureNumber();
        // Guards the three-character suffix: a shorter number would give StringUtils.right a
        // shorter code, and so a wrong site lookup.
        Assert.isTrue(cadastreProcedureNumber.length() >= 3, "Length of the CadastreProcedureNumber should be at least three characters");
        // For example, "V-1234/101" yields site code "101" and a description of "V-1234/101, "
        // followed by that site's Czech name.
        String code = StringUtils.right(cadastreProcedureNumber, 3);
        String description = cadastreProcedureNumber + ", " + getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreSite, code));
        // With no subjects the subject description is not touched, so any value set earlier stays.
        if (procedure.getCadastreProcedureSubjects().size() > 0) {
            // The TreeSet sorts the names and drops duplicates, so two subjects sharing a display
            // name appear once, in alphabetical order.
            Set<String> subjects = Sets.newTreeSet();
            for (CadastreProcedureSubject subject : procedure.getCadastreProcedureSubjects()) {
                String subjectCode = subject.getCadastreProcedureSubjectCode();
                subjects.add(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreProcedureSubject, subjectCode)));
            }
            procedure.setSubjectDescription(Joiner.on(", ").join(subjects));
        }
        procedure.setDescription(description);
        return procedure;
    }
    
    /**
     * Produces "type code - type name - timestamp", with the event date formatted by
     * dateTimeFormat.
     */
    private CadastreEvent generateCadastreEventDescription(CadastreEvent event) {
        String description = event.getEventType() + " - " + getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreEventType, event.getEventType())) + " - " + dateTimeFormat.format(event.getEventDate());
        event.setDescription(description);
        return event;
    }
    
    /**
     * Joins the procedure function name, the operation name and the formatted end date with " - ".
     * The end date is passed straight to the formatter, so it is expected to be set.
     */
    private CadastreProcedureOperation generateCadastreProcedureOperationDescription(CadastreProcedureOperation procedureOperation) {
    	String description = getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreProcedureFunction, procedureOperation.getProcedureFunction()))
    			+ " - " + getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreProcedureOperat, procedureOperation.getProcedureOperation()))
    			+ " - "  + dateTimeFormat.format(procedureOperation.getEndDate());
    	procedureOperation.setChangeDescription(description);
    	return procedureOperation;
    }

	/**
	 * Builds the change-type name, the raw legal relationship code and its name. The entity's
	 * description and additional description follow on new lines, each after an HTML line break
	 * and only if not blank. The additional text is skipped when it equals the description, so the
	 * same text is not shown twice. The result goes to the change description field, not the
	 * description field it reads from.
	 */
	private PartnerOtherLegalRelationship generatePartnerOtherLegalRelationshipDescription(PartnerOtherLegalRelationship change) {
    	String description = getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType())) + " " +
    			change.getCadastreLegalRelType() + " - " + 
    			getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLegalRelType, change.getCadastreLegalRelType()))+
    			(StringUtils.isNotBlank(change.getDescription()) ? "<br/>"+change.getDescription(): "")+
    			(StringUtils.isNotBlank(change.getAdditionalDescription()) && !change.getAdditionalDescription().equals(change.getDescription()) ? "<br/>"+change.getAdditionalDescription():"");
    	change.setChangeDescription(description);
    	return change;
    }
	
	/**
	 * Describes an ownership change as a type prefix, the ownership certificate number, the
	 * territory code with its name in brackets, the share and the legal relationship name.
	 */
	private PartnerChangeOwnership generatePartnerChangeOwnershipDescription(final PartnerChangeOwnership change) {
		StringBuilder sb = new StringBuilder();
		// The change type must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (change.getChangeType()) {
		case "INS": 
			sb.append("Vklad na");
			break;
		case "DEL":
			sb.append("V\u00fdmaz z");
			break;
		case "UPD": 
			sb.append("Aktualizace");
			break;
		// Any other change type gets no prefix, so the text then starts with " LV ".
		default:
			break;
		}
		// For example, type "INS", certificate 42 and territory 600000 give the insert prefix,
		// then " LV 42, 600000 (", the territory name, "), ", the share, ", " and the relationship
		// name.
		sb.append(" LV ").append(change.getOwnershipCertificateNumber()).append(", ").append(change.getCadastreTerritory());
		sb.append(" (").append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreTerritory, change.getCadastreTerritory()))).append("), ");
		sb.append(change.getOwnershipShare()).append(", ").append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLegalRelType, change.getCadastreLegalRelType())));
		change.setChangeDescription(sb.toString());
		return change;
	}
	
	/**
	 * Sets the change description to the change-type display name alone; it is empty when the code
	 * is missing or unknown.
	 */
	private RealEstateChange generateRealEstateChangeDescription(RealEstateChange change) {
    	String description = getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType()));
    	change.setChangeDescription(description);
    	return change;
	}
	
	/**
	 * Produces the same text layout as generatePartnerChangeOwnershipDescription, so the two must
	 * be changed together. It has the same rule that the change type must not be null.
	 */
	private RealEstateChangeOwnership generateRealEstateChangeOwnershipDescription(final RealEstateChangeOwnership change) {
		StringBuilder sb = new StringBuilder();
		switch (change.getChangeType()) {
		case "INS": 
			sb.append("Vklad na");
			break;
		case "DEL":
			sb.append("V\u00fdmaz z");
			break;
		case "UPD": 
			sb.append("Aktualizace");
			break;
		default:
			break;
		}
		sb.append(" LV "+change.getOwnershipCertificateNumber()+", ").append(change.getCadastreTerritory()).append(" ("+getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreTerritory, change.getCadastreTerritory()))+"), ").append(change.getOwnershipShare()+", ").append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLegalRelType, change.getCadastreLegalRelType())));
		change.setChangeDescription(sb.toString());
		return change;
	}
	
	/**
	 * Same as generatePartnerOtherLegalRelationshipDescription but without the extra description
	 * lines.
	 */
	private RealEstateOtherLegalRelationship generateRealEstateOtherLegalRelationshipDescription(RealEstateOtherLegalRelationship change) {
    	String description = getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreChangeType, change.getChangeType())) + " " +
    			change.getCadastreLegalRelType() + " - " + 
    			getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLegalRelType, change.getCadastreLegalRelType()));
    	change.setChangeDescription(description);
    	return change;
	}
    
    /**
     * Builds a person's display text from degree, forename, surname, additional degree and
     * personal id, skipping blank parts. Separators are added only when something was written
     * before. For example, degree "Ing.", forename F, surname S and additional degree "Ph.D." give
     * "Ing. F S, Ph.D.".
     */
    private WatchdogPerson generateWatchdogPersonDescription(WatchdogPerson partner) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(partner.getDegree())) {
            sb.append(partner.getDegree() + " ");
        }
        if (StringUtils.isNotBlank(partner.getForename())) {
            sb.append(partner.getForename());
        }
        if (StringUtils.isNotBlank(partner.getSurname())) {
            // The length check decides the separator, so a person with a degree but no forename
            // still gets a space before the surname.
            sb.append((sb.length() > 0 ? " " : "") + partner.getSurname());
        }
        if (StringUtils.isNotBlank(partner.getAdditionalDegree())) {
            sb.append((sb.length() > 0 ? ", " : "") + partner.getAdditionalDegree());
        }
        // The personal-id part always starts with ", ", even when nothing came before it.
        if (StringUtils.isNotBlank(partner.getPersonalId())) {
            sb.append(", zkr\u00e1cen\u00e9 r\u010d " + partner.getPersonalId());
        }
        partner.setPartnerDescription(sb.toString());
        return partner;
    }
    
    /**
     * Combines the two spouses' already generated partner descriptions with " a ", or uses the
     * single one that is present.
     */
    private WatchdogSJM generateWatchdogSJMDescription(WatchdogSJM sjm) {
    	String desc1 = null;
    	String desc2 = null;
    	if (sjm.getSpouse1() != null) {
    		desc1 = sjm.getSpouse1().getPartnerDescription();
    	}
    	if (sjm.getSpouse2() != null) {
    		desc2 = sjm.getSpouse2().getPartnerDescription();
    	}
    	// A missing spouse and a spouse whose description was never generated both count as
    	// absent; with neither available the method throws IllegalArgumentException.
    	if (desc1 == null && desc2 == null) {
    		throw new IllegalArgumentException("SJM partner does not contain Spouse description!");
    	} else if (desc1 != null && desc2 == null) {
    		sjm.setPartnerDescription(desc1);
    	} else if (desc1 == null && desc2 != null) {
    		sjm.setPartnerDescription(desc2);
    	} else {
    		sjm.setPartnerDescription(desc1+" a "+desc2);
    	}
    	return sjm;
    }
    
    /**
     * Builds an organization's text from its name, registration number and registration number
     * appendix. For example, name N, number 123 and appendix 4 give "N, " then the number label,
     * "123/4".
     */
    private WatchdogOrganization generateWatchdogOrganizationDescription(WatchdogOrganization organization) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(organization.getName())) {
            // The comma after the name is added only when a registration number follows, so a name
            // on its own has no trailing separator.
            sb.append(organization.getName()+(StringUtils.isNotBlank(organization.getRegistrationNumber()) ? ", " : ""));
        }
        if (StringUtils.isNotBlank(organization.getRegistrationNumber())) {
            sb.append("i\u010do " + organization.getRegistrationNumber());
        }
        if (StringUtils.isNotBlank(organization.getRegistrationNumberAppendix())) {
            // Checks the text built so far rather than the number alone, so the appendix gets a
            // "/" after a name even when no registration number exists.
            sb.append((StringUtils.isNotBlank(sb.toString()) ? "/" : "") + organization.getRegistrationNumberAppendix());
        }
        organization.setPartnerDescription(sb.toString());
        return organization;
    }

    /**
     * Formats an address as street and numbers, city part, zip code, city district or city,
     * district and a foreign country. For example, street M, registry number 12, building number
     * 3, zip 11000 and city C give "M 12/3, 11000 C".
     */
    private WatchdogAddress generateWatchdogAddressDescription(WatchdogAddress addr) {
        StringBuilder descriptionBuilder = new StringBuilder();
        // Without a street, the city stands in front of the house numbers, but only when at least
        // one number exists to follow it.
        if (StringUtils.isNotBlank(addr.getStreet())) {
            descriptionBuilder.append(addr.getStreet());
        } else if (StringUtils.isNotBlank(addr.getRegistryBuildingNumber()) || StringUtils.isNotBlank(addr.getBuildingNumber())) {
            descriptionBuilder.append(addr.getCity());
        }
        // One space separates the street or city from the numbers, whichever of the two numbers is
        // present.
        if (StringUtils.isNotBlank(addr.getRegistryBuildingNumber()) || StringUtils.isNotBlank(addr.getBuildingNumber())) {
            descriptionBuilder.append(" ");
        }
        if (StringUtils.isNotBlank(addr.getRegistryBuildingNumber())) {
            descriptionBuilder.append(addr.getRegistryBuildingNumber());
        }
        if (StringUtils.isNotBlank(addr.getBuildingNumber())) {
            // The slash appears only when a registry number came first, giving "12/3", or just "3"
            // if only the building number exists.
            descriptionBuilder.append(StringUtils.isNotBlank(addr.getRegistryBuildingNumber()) ? "/" : "").append(addr.getBuildingNumber());
        }
        // Ends the street part with ", " only if one was written, so an address with no street and
        // no numbers starts directly with the city part or zip.
        if (descriptionBuilder.length() > 0) {
            descriptionBuilder.append(", ");
        }
        if (StringUtils.isNotBlank(addr.getCityPart())) {
            descriptionBuilder.append(addr.getCityPart()).append(", ");
        }
        if (StringUtils.isNotBlank(addr.getZipCode())) {
            descriptionBuilder.append(addr.getZipCode()).append(" ");
        }

        // A city district replaces the plain city; the city is still added after it unless the
        // district text already contains the city name.
        if (StringUtils.isNotBlank(addr.getCityDistrict())) {
            descriptionBuilder.append(addr.getCityDistrict());
            // For example, district "C 5" with city "C" gives just "C 5", while district "D" with
            // city "C" gives "D, C".
            if (!StringUtils.contains(addr.getCityDistrict(), addr.getCity())) {
            	descriptionBuilder.append(", ").append(StringUtils.defaultString(addr.getCity()));
            }
        } else {
            descriptionBuilder.append(addr.getCity());
        }
        if (StringUtils.isNotBlank(addr.getDistrict())) {
            descriptionBuilder.append(", okr. ").append(StringUtils.defaultString(addr.getDistrict()));
        }
        
        // The country is shown only when it is not blank and not "CZ".
        if (StringUtils.isNotBlank(addr.getCountry()) && !"CZ".equals(addr.getCountry())) {
        	String univ = this.getCodeBaseUniv(WatchdogCodeTable.CBCOL_Country, addr.getCountry());
        	// If the country code has no code element, the raw code is shown; otherwise its Czech
        	// name is used, which can be empty when the key is unknown.
        	if (univ == null) {
        		descriptionBuilder.append(", ").append(StringUtils.defaultString(addr.getCountry()));
        	} else {
        		descriptionBuilder.append(", ").append(StringUtils.defaultString(this.getDisplayNameCz(univ)));
        	}
        }
        
        addr.setAddressDescription(descriptionBuilder.toString());
        return addr;
    }
	
	/**
	 * Builds a lot description: a lot number whose form depends on evidence type, then area and
	 * measuring method, usage, whether a building is part of the lot, and the cadastral territory
	 * code and name.
	 */
	private WatchdogLot generateWatchdogLotDescription(WatchdogLot lot){
		StringBuffer descriptionBuilder = new StringBuffer(); 
		// For PKN lots, BUILDLOT numbering gets the building-lot prefix, while blank or LANDLOT
		// numbering gets the plain prefix. Any other numbering type writes no number at all.
		if ("PKN".equals(lot.getCadastreLotEvidenceType())) {    
			  if ("BUILDLOT".equals(lot.getCadastreLotNumberingType())) {      
				  descriptionBuilder.append("Parcela St. \u010d. "+lot.getCadastreLotNumberMain()); 
				  descriptionBuilder.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional()) ? "/"+lot.getCadastreLotNumberAdditional() : "")); 
				  
			 } else if (StringUtils.isBlank(lot.getCadastreLotNumberingType()) || "LANDLOT".equals(lot.getCadastreLotNumberingType())) { 
			 
				 descriptionBuilder.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
				 descriptionBuilder.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional()) ? "/"+lot.getCadastreLotNumberAdditional() : "")); 
			 } 
		} 
		
		// For PZE lots with simplified evidence, the origin adds a short prefix before a lowercase
		// lot label. The origin must not be null, because a switch on a null String throws.
		if (lot.getSimplifiedEvidence() != null && "PZE".equals(lot.getCadastreLotEvidenceType())){
			switch (lot.getSimplifiedEvidence().getCadastreLotOrigin()) { 
				case "RER": 
					descriptionBuilder.append("EN "); 
					break;
				case "LC": 
					descriptionBuilder.append("PK "); 
					break;
				case "RP": 
					descriptionBuilder.append("GP "); 
					break;
				default: 
					break; 
			}
			descriptionBuilder.append("parcela \u010d. "+lot.getCadastreLotNumberMain()); 
			if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())){ 
				descriptionBuilder.append("/"+lot.getCadastreLotNumberAdditional()); 
			} 
		} 
		
		// PGP lots, and PZE lots without simplified evidence, fall back to the plain lot label
		// with main and additional numbers.
		if ("PGP".equals(lot.getCadastreLotEvidenceType()) || (lot.getSimplifiedEvidence() == null && "PZE".equals(lot.getCadastreLotEvidenceType()))) { 
			descriptionBuilder.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
			if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) { 
				descriptionBuilder.append("/"+lot.getCadastreLotNumberAdditional()); 
			} 
		} 
		
		// The area is written only when present, and the measuring method name only together with
		// an area.
		if (StringUtils.isNotBlank(lot.getCadastreLotArea())) { 
			descriptionBuilder.append(", v\u00fdm\u011bra "+lot.getCadastreLotArea()+" m2"); 
			if(StringUtils.isNotBlank(lot.getLotAreaMeasuringMethod())){ 
				descriptionBuilder.append(" ("+getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLotMeasuring, lot.getLotAreaMeasuringMethod()))+")"); 
			} 
		} 
		
		if (StringUtils.isNotBlank(lot.getCadastreLotUsage())) { 
			descriptionBuilder.append(", " + getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreLotUsage, lot.getCadastreLotUsage()))); 
		}
		
		// The flag is a three-state Boolean: null writes nothing, while true and false choose the
		// two wordings.
		if (lot.getBuildingPartOfLot() != null) {  
			descriptionBuilder.append(", sou\u010d\u00e1st\u00ed pozemku " + (lot.getBuildingPartOfLot() ? "je" : "nen\u00ed") + " budova"); 
		} 
		
		// The territory is always appended, so when no number branch matched the text begins with
		// ", ".
		descriptionBuilder.append(", katastr\u00e1ln\u00ed \u00fazem\u00ed "+lot.getCadastreTerritory()+" - "); 
		descriptionBuilder.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreTerritory,lot.getCadastreTerritory()))); 
		lot.setDescription(descriptionBuilder.toString()); 
		return lot; 
	}
	
    /**
     * Uses the same lot-number rules as generateWatchdogLotDescription, but without area, usage or
     * the building flag, and then adds the territory code and name. The two must be kept in step.
     */
    private WatchdogLotIdent generateWatchdogLotIdentDescription(WatchdogLotIdent lotIdent){
        StringBuffer descriptionBuilder = new StringBuffer();
        if ("PKN".equals(lotIdent.getCadastreLotEvidenceType())) {
            if ("BUILDLOT".equals(lotIdent.getCadastreLotNumberingType())) {
                descriptionBuilder.append("Parcela St. \u010d. "+lotIdent.getCadastreLotNumberMain());
                descriptionBuilder.append((StringUtils.isNotBlank(lotIdent.getCadastreLotNumberAdditional()) ? "/"+lotIdent.getCadastreLotNumberAdditional() : ""));
            } else if (StringUtils.isBlank(lotIdent.getCadastreLotNumberingType()) || "LANDLOT".equals(lotIdent.getCadastreLotNumberingType())) {
                descriptionBuilder.append("Parcela \u010d. "+lotIdent.getCadastreLotNumberMain());
                descriptionBuilder.append((StringUtils.isNotBlank(lotIdent.getCadastreLotNumberAdditional()) ? "/"+lotIdent.getCadastreLotNumberAdditional() : ""));
            }
        }
        if (lotIdent.getSimplifiedEvidence() != null && "PZE".equals(lotIdent.getCadastreLotEvidenceType())){
        	switch (lotIdent.getSimplifiedEvidence().getCadastreLotOrigin()) {
        	case "RER":
        		descriptionBuilder.append("EN ");
        		break;
        	case "LC":
        		descriptionBuilder.append("PK ");
        		break;
        	case "RP":
        		descriptionBuilder.append("GP ");
        		break;
        	default:
        		break;
        	}
        	descriptionBuilder.append("parcela \u010d. "+lotIdent.getCadastreLotNumberMain());
        	if(StringUtils.isNotBlank(lotIdent.getCadastreLotNumberAdditional())){
        		descriptionBuilder.append("/"+lotIdent.getCadastreLotNumberAdditional());
        	} 
        }
        if ("PGP".equals(lotIdent.getCadastreLotEvidenceType()) || (lotIdent.getSimplifiedEvidence() == null && "PZE".equals(lotIdent.getCadastreLotEvidenceType()))) {
            descriptionBuilder.append("Parcela \u010d. "+lotIdent.getCadastreLotNumberMain());
            if(StringUtils.isNotBlank(lotIdent.getCadastreLotNumberAdditional())){
                descriptionBuilder.append("/"+lotIdent.getCadastreLotNumberAdditional());
            }
        }
        descriptionBuilder.append(", katastr\u00e1ln\u00ed \u00fazem\u00ed "+lotIdent.getCadastreTerritory()+" - ");
        descriptionBuilder.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreTerritory,lotIdent.getCadastreTerritory())));
        lotIdent.setDescription(descriptionBuilder.toString());
        return lotIdent;
    }
    
    /**
     * Builds a building description from its type name, house number (or a fixed no-number text),
     * usage name, a temporary-building note and its location.
     */
    private WatchdogBuilding generateWatchdogBuildingDescription(WatchdogBuilding building) {
        StringBuilder sb = new StringBuilder("Budova ");
        sb.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingType, building.getCadastreBuildingType())));
        sb.append(StringUtils.isNotBlank(building.getCadastreBuildingNumber()) ? " " + building.getCadastreBuildingNumber() : " bez \u010dp/\u010de");
        if (StringUtils.isNotBlank(building.getCadastreBuildingUsage())) {
            sb.append(", "+ getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingUsage, building.getCadastreBuildingUsage())));
        }
        // getTemporaryBuilding is a Boolean, so the null check avoids unboxing null; only an
        // explicit true adds the note.
        if (building.getTemporaryBuilding() != null && building.getTemporaryBuilding()) {
            sb.append(", do\u010dasn\u00e1 stavba");
        }
        // A city part takes priority; the lot is used only when no city part is set.
        if(StringUtils.isNotBlank(building.getCadastreCityPart())){
	        sb.append(", ").append(generateCityPart(building.getCadastreCityPart()));
        } else if (building.getOnLot() != null) {
        	// Reads the lot's own stored description, so the lot must be generated first. A blank
        	// lot description leaves only the label.
        	sb.append(", na pozemku "+(StringUtils.isNotBlank(building.getOnLot().getDescription()) ? building.getOnLot().getDescription() : ""));
        }
        building.setDescription(sb.toString());
        return building;
    }
    
    /**
     * Same as generateWatchdogBuildingDescription without usage and the temporary note, and with
     * the location taken from getPartOf instead of getOnLot.
     */
    private WatchdogBuildingIdent generateWatchdogBuildingIdentDescription(WatchdogBuildingIdent buildingIdent) {
        StringBuilder sb = new StringBuilder("Budova ");
        sb.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingType, buildingIdent.getCadastreBuildingType())));
        sb.append(StringUtils.isNotBlank(buildingIdent.getCadastreBuildingNumber()) ? " " + buildingIdent.getCadastreBuildingNumber() : " bez \u010dp/\u010de");
        if(StringUtils.isNotBlank(buildingIdent.getCadastreCityPart())){
	        sb.append(", ").append(generateCityPart(buildingIdent.getCadastreCityPart()));
        } else if (buildingIdent.getPartOf() != null) {
        	sb.append(", na pozemku " + (StringUtils.isNotBlank(buildingIdent.getPartOf().getDescription()) ? buildingIdent.getPartOf().getDescription() : ""));
        }
        buildingIdent.setDescription(sb.toString());
        return buildingIdent;
    }
    
    /**
     * Builds a unit description: a usage name (or a fixed fallback word), the building and unit
     * numbers as "number/unit", the unit type, and then the containing building's type, number and
     * city part.
     */
    private WatchdogBuildingUnit generateWatchdogBuildingUnitDescription(WatchdogBuildingUnit buildingUnit) {
        
        StringBuilder descriptionBuilder = new StringBuilder();
        // The leading text here comes from the unit usage table;
        // generateWatchdogBuildingUnitIdentDescription uses the unit type table instead.
        if (StringUtils.isNotBlank(buildingUnit.getCadastreBuildingUnitUsage())) {
            descriptionBuilder.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingUnitUsage, buildingUnit.getCadastreBuildingUnitUsage())));
        } else {
            descriptionBuilder.append("Jednotka ");
        }
        descriptionBuilder.append(" \u010d. ");
        // defaultString turns a null building number into an empty string, so the number part can
        // be left with only the unit suffix.
        descriptionBuilder.append(StringUtils.defaultString(buildingUnit.getCadastreBuildingNumber()));
        if(StringUtils.isNotBlank(buildingUnit.getCadastreBuildingUnitNumber())){
            descriptionBuilder.append("/"+buildingUnit.getCadastreBuildingUnitNumber());
        }
        if (StringUtils.isNotBlank(buildingUnit.getCadastreBuildingUnitType())) {
            descriptionBuilder.append(", "+getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingUnitType, buildingUnit.getCadastreBuildingUnitType())));
        }
        // The containing building is described inline from its fields, not from its stored
        // description, so it does not need to be generated first.
        if (buildingUnit.getPartOf() != null) {
        	WatchdogBuildingIdent building = buildingUnit.getPartOf();
        	descriptionBuilder.append(", nach\u00e1z\u00ed se v budov\u011b "+getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingType, building.getCadastreBuildingType())));
        	descriptionBuilder.append(StringUtils.isNotBlank(building.getCadastreBuildingNumber()) ? " " + building.getCadastreBuildingNumber() : " bez \u010dp/\u010de");
        	if(StringUtils.isNotBlank(building.getCadastreCityPart())){
                descriptionBuilder.append(", ").append(generateCityPart(building.getCadastreCityPart()));
            }
        }
        buildingUnit.setDescription(descriptionBuilder.toString());
        return buildingUnit;
    }
    
    /**
     * Same structure as generateWatchdogBuildingUnitDescription, but the leading text is the unit
     * type name, and no separate unit type part is added later.
     */
    private WatchdogBuildingUnitIdent generateWatchdogBuildingUnitIdentDescription(WatchdogBuildingUnitIdent buildingUnitIdent) {
        
        StringBuilder descriptionBuilder = new StringBuilder();
        if(StringUtils.isNotBlank(buildingUnitIdent.getCadastreBuildingUnitType())){
        	descriptionBuilder.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingUnitType, buildingUnitIdent.getCadastreBuildingUnitType())));
        } else {
        	descriptionBuilder.append("Jednotka ");
        }
        descriptionBuilder.append(" \u010d. "+buildingUnitIdent.getCadastreBuildingNumber());
        if(StringUtils.isNotBlank(buildingUnitIdent.getCadastreBuildingUnitNumber())){
            descriptionBuilder.append("/"+buildingUnitIdent.getCadastreBuildingUnitNumber());
        }
        if (buildingUnitIdent.getPartOf() != null) {
        	WatchdogBuildingIdent building = buildingUnitIdent.getPartOf();
	        descriptionBuilder.append(", nach\u00e1z\u00ed se v budov\u011b "+getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreBuildingType, building.getCadastreBuildingType())));
	        descriptionBuilder.append(StringUtils.isNotBlank(building.getCadastreBuildingNumber()) ? " " + building.getCadastreBuildingNumber() : " bez \u010dp/\u010de");
	        if(StringUtils.isNotBlank(building.getCadastreCityPart())){
	            descriptionBuilder.append(", ").append(generateCityPart(building.getCadastreCityPart()));
	        }
        }
        buildingUnitIdent.setDescription(descriptionBuilder.toString());
        return buildingUnitIdent;
    }
    
	/**
	 * Describes a construction right: usage names, the valid-to date, and then every lot it stands
	 * on. Each lot is rendered inline with the lot-number rules used for lot descriptions.
	 */
	private WatchdogConstructionRight generateWatchdogConstructionRightDescription(WatchdogConstructionRight right) { 
		StringBuilder sb = new StringBuilder("Pr\u00e1vo stavby ");
		// Each usage name is followed by ", " and the last two characters are then removed. For
		// example, usages U1 and U2 give "U1, U2".
		if (right.getUsage() != null && !right.getUsage().isEmpty()) {
			for (WatchdogConstructionRightUsage usage : right.getUsage()) {
				sb.append(getDisplayNameCz(getCodeBaseUniv(WatchdogCodeTable.CBCOL_CadastreConstrRightUsage, usage.getConstructionRightUsage()))+", "); 
			} 
			sb.delete(sb.length()-2, sb.length()); 
		}
		// The valid-to date goes through dateFormat, so it prints day.month.year with no time
		// part.
		sb.append(", platn\u00e9 do:"+dateFormat.format(right.getValidTo())); 
		// The lots are copied into a new list and sorted by ascending id, so the output order is
		// the same on every run whatever order the collection returns.
		List<WatchdogLotIdent> sortedLots = Lists.newArrayList(right.getOnLots()); Collections.sort(sortedLots, new Comparator<WatchdogLotIdent>() { 
			public int compare(WatchdogLotIdent one, WatchdogLotIdent other) { 
				return one.getId().compareTo(other.getId());  
			} 
		}); 
		if (sortedLots != null && !sortedLots.isEmpty()) {
			// One lot uses the singular label, and more than one uses the plural.
			if (sortedLots.size() == 1) {
				sb.append(" na pozemku "); 
			} else {
				sb.append(" na pozemc\u00edch "); 
			} 
			// Each lot follows the three evidence-type cases of
			// generateWatchdogLotIdentDescription, without the territory, and is followed by ", ".
			for (WatchdogLotIdent lot : sortedLots) { 
				if ("PKN".equals(lot.getCadastreLotEvidenceType())) { 
					if ("BUILDLOT".equals(lot.getCadastreLotNumberingType())) { 
						sb.append("Parcela St. \u010d. "+lot.getCadastreLotNumberMain()); 
						sb.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) ? "/"+lot.getCadastreLotNumberAdditional() : ""); 
					} else if (StringUtils.isBlank(lot.getCadastreLotNumberingType()) || "LANDLOT".equals(lot.getCadastreLotNumberingType())) { 
						sb.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
						sb.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) ? "/"+lot.getCadastreLotNumberAdditional() : ""); 
					} 
				} 
				if (lot.getSimplifiedEvidence() != null && "PZE".equals(lot.getCadastreLotEvidenceType())){
					switch (lot.getSimplifiedEvidence().getCadastreLotOrigin()) { 
						case "RER": 
							sb.append("EN "); 
							break; 
						case "LC": 
							sb.append("PK "); 
							break; 
						case "RP": 
							sb.append("GP "); 
							break; 
						default: 
							break; 
					} 
					sb.append("parcela \u010d. "+lot.getCadastreLotNumberMain()); 
					if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) { 
						sb.append("/"+lot.getCadastreLotNumberAdditional()); 
					} 
				} 
				if ("PGP".equals(lot.getCadastreLotEvidenceType()) || (lot.getSimplifiedEvidence() == null && "PZE".equals(lot.getCadastreLotEvidenceType()))) { 
					sb.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
					if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) { 
						sb.append("/"+lot.getCadastreLotNumberAdditional()); 
					} 
				} 
				sb.append(", "); 
			} 
			// Removes the trailing ", " left after the last lot.
			sb.delete(sb.length()-2, sb.length()); 
		} 
		right.setDescription(sb.toString()); 
		return right; 
	}
    
    /**
     * Describes a construction right identified by a single lot. The lot is rendered inline with
     * the same evidence-type rules, and without an identifying lot only the fixed prefix is
     * stored.
     */
    private WatchdogConstructionRightIdent generateWatchdogConstructionRightIdentDescription(WatchdogConstructionRightIdent right) { 
		StringBuilder sb = new StringBuilder("Pr\u00e1vo stavby ");
		if (right.getIdentifiedBy() != null) {
		    sb.append(" na pozemku ");
		    WatchdogLotIdent lot = right.getIdentifiedBy();
			if ("PKN".equals(lot.getCadastreLotEvidenceType())) { 
				if ("BUILDLOT".equals(lot.getCadastreLotNumberingType())) { 
					sb.append("Parcela St. \u010d. "+lot.getCadastreLotNumberMain()); 
					sb.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) ? "/"+lot.getCadastreLotNumberAdditional() : ""); 
				} else if (StringUtils.isBlank(lot.getCadastreLotNumberingType()) || "LANDLOT".equals(lot.getCadastreLotNumberingType())) { 
					sb.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
					sb.append((StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) ? "/"+lot.getCadastreLotNumberAdditional() : ""); 
				} 
			} 
			if (lot.getSimplifiedEvidence() != null && "PZE".equals(lot.getCadastreLotEvidenceType())){
				switch (lot.getSimplifiedEvidence().getCadastreLotOrigin()) { 
					case "RER": 
						sb.append("EN "); 
						break; 
					case "LC": 
						sb.append("PK "); 
						break; 
					case "RP": 
						sb.append("GP "); 
						break; 
					default: 
						break; 
				} 
				sb.append("parcela \u010d. "+lot.getCadastreLotNumberMain()); 
				if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) { 
					sb.append("/"+lot.getCadastreLotNumberAdditional()); 
				} 
			} 
			if ("PGP".equals(lot.getCadastreLotEvidenceType()) || (lot.getSimplifiedEvidence() == null && "PZE".equals(lot.getCadastreLotEvidenceType()))) { 
				sb.append("Parcela \u010d. "+lot.getCadastreLotNumberMain()); 
				if (StringUtils.isNotBlank(lot.getCadastreLotNumberAdditional())) { 
					sb.append("/"+lot.getCadastreLotNumberAdditional()); 
				} 
			} 
		}
			
		right.setDescription(sb.toString()); 
		return right; 
	}
    
    /**
     * Resolves a city part code to its Czech name and adds the name of the city it belongs to,
     * unless that name already appears in the city part name. It returns "" for a blank or unknown
     * code.
     */
    private String generateCityPart(String cityPart) {
        if (StringUtils.isNotBlank(cityPart)) {
        	StringBuilder sb = new StringBuilder();
        	// The full code element is needed here, not just its universal key, because its
        	// description field holds the city code.
        	CodeElement cityPartCodeElement = getCodeElement(WatchdogCodeTable.CBCOL_CadastreCityPart, cityPart);
            if (cityPartCodeElement != null) {
            	sb.append(getDisplayNameCz(cityPartCodeElement.getDisplayNameUniv()));
            	// the city code is stored in the city part's description after the "CBCOL_CadCity:" prefix
            	String cityCode = StringUtils.substringAfter(cityPartCodeElement.getDescription(), "CBCOL_CadCity:");
            	// With no city code in the description, only the city part name is returned.
            	if(StringUtils.isNotBlank(cityCode)){
            		CodeElement cityCodeElement = getCodeElement(WatchdogCodeTable.CBCOL_CadastreCity, cityCode);
            		String cityName = cityCodeElement != null ? StringUtils.defaultString(getDisplayNameCz(cityCodeElement.getDisplayNameUniv())) : "";
            		// For example, city part name "P-North" with city "P" stays "P-North", while
            		// city part "Q" with city "P" becomes "Q, P".
            		if (StringUtils.isNotBlank(cityName) && !StringUtils.contains(sb.toString(),cityName)){
            			sb.append(", ").append(StringUtils.defaultString(cityName));
            		}
                }            	
            	return sb.toString();
            }
        }
        // Reached when the code is blank or has no code element; callers append the result as is.
        return "";
	}
	
	/**
	 * Returns the universal-language key of the matching code element, or null when the table or
	 * code is null or no element exists. getDisplayNameCz turns that null into "".
	 */
	private String getCodeBaseUniv(WatchdogCodeTable table, String code) {
		CodeElement codeElement = getCodeElement(table, code);
		return codeElement != null ? codeElement.getDisplayNameUniv() : null;
	}

	/**
	 * Returns null without logging when the table or code is null, and logs a warning when a
	 * lookup finds nothing.
	 */
	private CodeElement getCodeElement(WatchdogCodeTable table, String code) {
		if (table != null && code != null) {
			// The enum constant's name is used as the code base code, so renaming a
			// WatchdogCodeTable constant changes which code base is queried.
			CodeElement element = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(table.name(), code, "cscollateral");
			if (element != null) {
				return element;
			} else {
				logger.warn("CodeElement item not found: " + table.name() + "/" + code);
			}
		}
		return null;
	}
    
	/**
	 * Maps a universal-language key to its Czech text. An empty key, an unknown key or a
	 * NullPointerException during lookup all give "", so description building never stops on a
	 * missing translation.
	 */
	private String getDisplayNameCz(String univ) {
		
		// Null and empty keys both land here, which covers every failed code lookup upstream.
		if (StringUtils.isEmpty(univ)) {
			logger.debug("getDisplayNameCz() called with null UNIV! Return empty string!");
			return "";
		}

		try {
			// An unknown key comes back as null and is handled below with a warning.
			UniversalLanguage ul = univManager.getUniversalLanguageById(univ);
			if (ul == null) {
				logger.warn("Unknown UNIV: " + univ + ". Return empty string!");
				return "";
			}
			// The Czech value is returned as stored; if it is null, string concatenation in the
			// callers prints it as "null".
			return ul.getCz();
		} catch (NullPointerException npe) {
			logger.error("Can't get CZ display value for UNIV: " + univ + ". Return empty string!", npe);
			return "";
		}
	}
    
}
