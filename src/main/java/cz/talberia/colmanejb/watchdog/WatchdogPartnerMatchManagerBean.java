/*
 * Matches watchdog partners (persons, organizations and married couples called SJM) against
 * partner records, records a match quality of NONE, ONE or MORE, creates WatchdogPartnerMatch rows
 * and marks each processed watchdog partner as matched. Each public single-entity entry point
 * loads the entity by id, runs a private matcher and then saves the entity. Before any search,
 * getMatchedPartners may copy the result of an earlier matched record with the same internal id
 * and cadastre procedure, and a stored match quality stops any further search. Organizations are
 * looked up in a chain of fallbacks (ICO-to-CLUID map, local Organization table, CRM search), and
 * persons are looked up in CRM by a birth date built from the personal id. Bulk matching and
 * failed-match handling are delegated to database stored procedures.
 */
package cz.talberia.colmanejb.watchdog;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.partner.SearchClientAttributes;
import cz.talberia.colman.model.watchdog.WatchdogICOColmanCLUIDMap;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogPartner;
import cz.talberia.colman.model.watchdog.WatchdogPartnerMatch;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogSJM;
import cz.talberia.colmanapi.batch.CSBatchExecutionLogManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchManager;
import cz.talberia.colmanapi.watchdog.WatchdogBatchUtil;
import cz.talberia.colmanapi.watchdog.WatchdogPartnerMatchManager;
import cz.talberia.colmanejb.batch.CSBatchManagerBean;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.statemachine.DefaultStateMachine;
import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BeanUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.LazyInitializationException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean, so the ICO cache and system-date fields belong to whichever pooled instance
 * serves the call and persist between calls on that instance.
 */
@Stateless
public class WatchdogPartnerMatchManagerBean extends CSBatchManagerBean implements WatchdogPartnerMatchManager {

	private static final Logger logger = LoggerFactory.getLogger(WatchdogPartnerMatchManagerBean.class);	
	
	/**
	 * Stored procedure names; the person and organization ones go through
	 * WatchdogBatchManager.callStoredProcedure, while the failed-match one is prefixed with the
	 * "cms_watchdog." schema and called directly over JDBC.
	 */
	private final static String PERSON_MATCHING_SP_NAME                 = "person_matching";
	private final static String ORGANIZATION_MATCHING_SP_NAME           = "organization_matching";
	private final static String PROCESS_FAILED_PARTNER_MATCH_SP_NAME    = "process_failed_partner_match";
	
	/**
	 * Partner role type stamped on every WatchdogPartnerMatch built by createWatchdogPartnerMatch.
	 */
	private final static String WD_PARTNER_ROLE_TYE         = "WDPAR";
	/**
	 * Processing flag that marks a DC loan partner; such partners are filtered out of CRM results
	 * and excluded in the JPQL searches through a NOT LIKE pattern.
	 */
	private final static String DC_LOAN_PARTNER_PROC_FLAG   = "DC_LOAN_PARTNER";
	
	/**
	 * Only this many leading characters of a personal id are read: two for the year, two for the
	 * month, two for the day.
	 */
	public final static int CONSTR_PERSONAL_ID_CHARS = 6;
	/**
	 * Pattern of the eight-character string assembled in getBirthDateFromPersonalId, such as
	 * "19850712".
	 */
	public final static String DATE_FORMAT_FOR_PERSON_ID = "yyyyMMdd";
	
	/**
	 * Filled once by getIcoCluidMapCache and keyed by ICO; if two rows share an ICO, the later one
	 * in query order replaces the earlier one.
	 */
	private HashMap<String, WatchdogICOColmanCLUIDMap> icoCluidMapCache;
	
    @EJB
    private PartnerManager partnerManager;

    @EJB
    private WatchdogBatchManager watchdogBatchManager;
    
    private Date systemDate;
    private int sysdateYear;
    private int sysdateYearLast2Digit;

    /**
     * Called by the container after construction and also at the start of every
     * getBirthDateFromPersonalId call, so the century pivot follows getSystemDate at the time of
     * each parse.
     */
    @PostConstruct
    public void init() {
    	Calendar calendar = Calendar.getInstance();
    	this.systemDate = getSystemDate();
    	calendar.setTime(this.systemDate);
    	// The year and the two-digit pivot are read when this bean
    	// instance is created and again for every personal id parsed.
    	this.sysdateYear = calendar.get(Calendar.YEAR);
    	// Two-digit pivot used to choose the century: two-digit years at or below it are placed in
    	// the 2000s, others in the 1900s.
    	this.sysdateYearLast2Digit = this.sysdateYear % 100;
    }
    
    // ========== PRIVATE CLASSES ========= //
    
    private class PartnerMatchResults {
    	private List<? extends Partner> partners = Lists.newArrayList();
    	private WatchdogBatchManager.EnumMatchQuality mathQuality;
    	
    	public PartnerMatchResults() {
    		mathQuality = WatchdogBatchManager.EnumMatchQuality.NONE;
    	}
    	
    	public PartnerMatchResults(List<? extends Partner> partners, WatchdogBatchManager.EnumMatchQuality mathQuality) {
    		this.partners = partners;
    		this.mathQuality = mathQuality;
    	}

    	public List<? extends Partner> getPartners() {
			return partners;
		}

    	/**
    	 * Returns null for an empty list; SJM matching uses this to take one partner per spouse
    	 * when the couple's quality is ONE.
    	 */
    	public Partner getFirstPartner() {
    		if (!partners.iterator().hasNext()) {
    			return null;
    		}
    		
			return partners.iterator().next();
		}

		public WatchdogBatchManager.EnumMatchQuality getMatchQuality() {
			return mathQuality;
		}
    }
    
    /**
     * Collects organization hits from two sources, local Organization entities and CRM
     * PartnerSearch rows. Each search tier adds to one list or the other, and later tiers run only
     * while both are empty, so at most one list ends up filled.
     */
    private class OrgSearchResults {
		List<Organization> colmanResults = Lists.newArrayList();
		List<PartnerSearch> crmResults = Lists.newArrayList();
		
    	public OrgSearchResults() {
    	}
    	
    	public void addColmanResult(Organization colmanOrganization) {
    		colmanResults.add(colmanOrganization);
    	}
    	
    	public void addColmanResults(List<Organization> colmanOrganizations) {
    		colmanResults.addAll(colmanOrganizations);
    	}
    	
    	public void addCRMResults(List<PartnerSearch> partnerSearchResults) {
    		crmResults.addAll(partnerSearchResults);
    	}
    	
		public List<Organization> getColmanResults() {
			return colmanResults;
		}
		
		public List<PartnerSearch> getCrmResults() {
			return crmResults;
		}
		
		/**
		 * Drives the fallback chain in matchCRMWithWatchdogOrganization: the next tier runs only
		 * while this is false.
		 */
		public boolean containsResult() {
			return (CollectionUtils.isNotEmpty(colmanResults) || CollectionUtils.isNotEmpty(crmResults));
		}
		
		public boolean containsNoResult() {
			return !containsResult();
		}
    	
    }
    
	// ========== EJB operations ========= //
    
	public CSBatchExecutionLogManager.BatchJobExitCode matchColmanWithWatchdogPersons(int abortAfterFailureCount) {
        // Bulk person matching runs entirely in the PERSON_MATCHING_SP_NAME procedure; the failure
        // limit is passed through, and the method returns SUCCESS whenever the call does not
        // throw.
        String taskName = "matchColmanWithWatchdogPersons";
        logger.info(taskName + " started");
        watchdogBatchManager.callStoredProcedure(PERSON_MATCHING_SP_NAME, abortAfterFailureCount);
        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

    public CSBatchExecutionLogManager.BatchJobExitCode matchColmanWithWatchdogOrganizations(int abortAfterFailureCount) {
        // Organization counterpart of the bulk person job, with the same pass-through of the
        // failure limit and the same SUCCESS result.
        String taskName = "matchColmanWithWatchdogOrganizations";
        logger.info(taskName + " started");
        watchdogBatchManager.callStoredProcedure(ORGANIZATION_MATCHING_SP_NAME, abortAfterFailureCount);
        logger.info(taskName + " finished");
        return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}
	
    // ========== PRIVATE methods ========= //
	
    private boolean isNoneMatchQuality(String matchQuality) {
    	// Compares the stored string with the enum name; a null stored quality gives false.
    	return (WatchdogBatchManager.EnumMatchQuality.NONE.name()).equals(matchQuality);
    }
    
    
    /**
     * Loads all ICO map rows with one JPQL query on first use and then returns the same map, so
     * rows added to the table later are not seen by this bean instance.
     */
    public HashMap<String, WatchdogICOColmanCLUIDMap> getIcoCluidMapCache() {
    	if (icoCluidMapCache == null) {
    		icoCluidMapCache = Maps.newHashMap();
    		List<WatchdogICOColmanCLUIDMap> icoCluidEntries = runJPQLQuery("select cm from WatchdogICOColmanCLUIDMap cm", WatchdogICOColmanCLUIDMap.class);
    		for (WatchdogICOColmanCLUIDMap icoCluidEntry : icoCluidEntries) {
    			icoCluidMapCache.put(icoCluidEntry.getIco(), icoCluidEntry);
    		}
    		logger.info("WatchdogICOColmanCLUIDMap cache loaded with " + icoCluidMapCache.size() + " records.");
    	}
    	return icoCluidMapCache;
	}

	private boolean isDCLoanPartner (Partner partner) {
		// Uses the inherited flag check on the partner's processing flags.
		boolean result = hasProcessingFlag(DC_LOAN_PARTNER_PROC_FLAG, partner);
		
		if (result) {
			logger.debug("Partner with cluid " + partner.getCluid() + " is DC loan partner. It's excluded from results.");
		}
		
		return result;
	}
    
    private boolean isDCLoanPartner (PartnerSearch partnerSearch) {
    	// Loads the full partner by CLUID; a CLUID unknown to PartnerManager is treated as not a
    	// DC loan partner, so the row is kept.
    	Partner partner = partnerManager.getPartner(partnerSearch.getCluid());
    	if (partner != null) {
    		return isDCLoanPartner(partner);
    	}
    	
    	return false;
    }
    
    private boolean isNotDCLoanPartner (PartnerSearch partnerSearch) {
    	return !isDCLoanPartner(partnerSearch);
    }
    
    /**
     * Builds a birth date from the YYMMDD prefix of a personal id; null gives null. A non-numeric
     * year or month raises NumberFormatException, and an impossible date raises ParseException;
     * both are logged and rethrown.
     */
    private Date getBirthDateFromPersonalId(String personalId) throws ParseException {
    	if (personalId == null) {
    		return null;
    	}
    	// Refreshes the system year and pivot so the century rule uses the current system date.
    	init();
    	// A personal id shorter than six characters is used whole, and the later substring calls
    	// then work on what is left.
    	String resultPersonalId = StringUtils.left(personalId, CONSTR_PERSONAL_ID_CHARS);    	
    	Integer resultPersonalIdYY = null;
    	try {
    	 resultPersonalIdYY = Integer.parseInt(StringUtils.left(resultPersonalId, 2));
    	} catch (NumberFormatException e) {
    		logger.error("Failed to parse year part in personalId", e);
    		throw e;
    	}
    	// With a pivot of 25, "05" becomes 2005 and "30" becomes 1930.
    	resultPersonalIdYY =  ((resultPersonalIdYY <= this.sysdateYearLast2Digit) ? 2000 : 1900) + resultPersonalIdYY;
    	Integer resultPersonalIdMM = null;
    	try {
    	    resultPersonalIdMM = Integer.parseInt(StringUtils.substring(resultPersonalId,2,4));
    	} catch (NumberFormatException e) {
    		logger.error("Failed to parse month part in personalId", e);
    		throw e;
    	}
    	// Month values 51 to 62 and 71 to 82 are shifted down by 50, then 21 to 32 by 20, so 57
    	// and 27 become month 7. Any other value is passed through unchanged and fails the parse.
    	if (resultPersonalIdMM >= 51 && resultPersonalIdMM <=62 || resultPersonalIdMM >= 71 && resultPersonalIdMM <= 82) {
    		resultPersonalIdMM = resultPersonalIdMM - 50;
    	}
    	if (resultPersonalIdMM >= 21 && resultPersonalIdMM <= 32) {
    		resultPersonalIdMM = resultPersonalIdMM - 20;
    	}
    	DateFormat sdf = new SimpleDateFormat(DATE_FORMAT_FOR_PERSON_ID);
    	// Non-lenient parsing rejects dates such as month 13 or day 31 of month 4 instead of
    	// rolling them into the next month.
    	sdf.setLenient(false);
    	String birthDateToParse = null;
    	try {
    		// For "855712" with a pivot of 25: year 85 becomes 1985, month 57 becomes 7 and is
    		// padded to "07", day "12" comes from the last two of the six characters, giving
    		// "19850712".
    		birthDateToParse = resultPersonalIdYY.toString() + StringUtils.leftPad(resultPersonalIdMM.toString(),2,"0") + StringUtils.right(resultPersonalId,2);
    		return sdf.parse(birthDateToParse);
    	} catch (ParseException e) {
    		logger.error("Failed to parse constructed birth date: " + birthDateToParse,e);
    		throw e;
    	}
    }
    
    private boolean isCRMPartnerIdentical(PartnerSearch partnerSearchResult, WatchdogPerson watchdogPerson) {
    	// StringUtils compares case-insensitively and treats two nulls as equal, so a null surname
    	// and a null forename on both sides still count as identical.
    	if (StringUtils.equalsIgnoreCase(partnerSearchResult.getSurname(), watchdogPerson.getSurname()) &&
        	StringUtils.equalsIgnoreCase(partnerSearchResult.getForename(), watchdogPerson.getForename())) {
        	return true;
        }
    	return false;
    }
    
    /**
     * Zero results give NONE, one gives ONE and two or more give MORE; the elements themselves are
     * not inspected.
     */
    private WatchdogBatchManager.EnumMatchQuality calculateMatchQuality(List<? extends Object> filteredSearchResults) {
    	if (filteredSearchResults.isEmpty()) {
    		return WatchdogBatchManager.EnumMatchQuality.NONE;
    	}

    	return (filteredSearchResults.size() == 1) ? WatchdogBatchManager.EnumMatchQuality.ONE : WatchdogBatchManager.EnumMatchQuality.MORE;
    }
    
    private Partner loadPartnerFromCRM(PartnerSearch partnerSearchResultItem, MethodExecutionContext executionContext) {
    	// Creates an empty instance of the local class named by the search row, sets only its
    	// CLUID and lets PartnerManager fill in the remaining data from CRM.
    	Partner partnerToLoad = BeanUtils.instantiate(partnerSearchResultItem.getColmanTargetClass());
    	partnerToLoad.setCluid(partnerSearchResultItem.getCluid());
    	Partner loadedPartner = partnerManager.loadClientData(partnerToLoad, executionContext);
    	return loadedPartner;
    }
    
    private WatchdogPartnerMatch createWatchdogPartnerMatch (Partner partner, WatchdogPartner watchdogPartner) {
    	// Builds an unsaved match in CREATED state with "SYSTEM" as last user; callers save these
    	// in batches.
    	WatchdogPartnerMatch watchdogPartnerMatch = new WatchdogPartnerMatch();
    	watchdogPartnerMatch.setBusinessEntityDescriptorId("cscollateral/WatchdogPartnerMatch");
    	watchdogPartnerMatch.setState(DefaultStateMachine.Status.CREATED.name());
    	watchdogPartnerMatch.setLastUser("SYSTEM");
    	watchdogPartnerMatch.setLastTransition("create");
    	watchdogPartnerMatch.setPartner(partner);
    	watchdogPartnerMatch.setPartnerRoleType(WD_PARTNER_ROLE_TYE);
    	watchdogPartnerMatch.setWatchdogPartner(watchdogPartner);
    	return watchdogPartnerMatch;
    }
    
	/**
	 * One match per partner, all saved in a single saveBatch call; the partners themselves must
	 * already be persisted.
	 */
	private void batchCreateWatchdogPartnerMatch(List<? extends Partner> partners, WatchdogPartner watchdogPartner) {
		List<WatchdogPartnerMatch> watchdogPartnerMatches = Lists.newArrayList();
    	for (Partner partner : partners) {
        	watchdogPartnerMatches.add(createWatchdogPartnerMatch(partner, watchdogPartner));
    	}
    	saveBatch(watchdogPartnerMatches, getMethodExecutionContext());
	}
    
    /**
     * For ONE or MORE, each CRM row is loaded as a partner. The loaded partners are saved before
     * the matches that reference them, and the result carries the loaded partners. Any other
     * quality saves nothing and returns the empty result.
     */
    private PartnerMatchResults loadPartnerAndCreateMacthingEntries ( WatchdogBatchManager.EnumMatchQuality matchQuality, WatchdogPartner watchdogPartner, List<PartnerSearch>
    	filteredSearchResults, MethodExecutionContext executionContext) {
    	
    	if (matchQuality.hasMatch()) {
    		List<Partner> loadedPartners = Lists.newArrayList();
    		List<WatchdogPartnerMatch> watchdogPartnerMatches = Lists.newArrayList();
    		for (PartnerSearch filteredSearchResult : filteredSearchResults) {
    			Partner loadedPartner = loadPartnerFromCRM(filteredSearchResult, executionContext);
    			loadedPartners.add(loadedPartner);
    			watchdogPartnerMatches.add(createWatchdogPartnerMatch(loadedPartner, watchdogPartner));
    		}
    		//save in batch
    		saveBatch(loadedPartners, getMethodExecutionContext());
    		saveBatch(watchdogPartnerMatches, getMethodExecutionContext());
    		return new PartnerMatchResults(loadedPartners, matchQuality);
    	}
    	
    	return new PartnerMatchResults();

    }

    /**
     * Copies the match quality of an earlier matched record onto the current one and creates new
     * match rows that point to the same partners but belong to the current watchdog partner. If
     * the earlier record has no matches, its own empty or null set is returned unchanged. The
     * current watchdog partner is saved in both cases.
     */
    private Set<WatchdogPartnerMatch> copyPartnerMatchData(WatchdogPartner watchdogPartnerToCopy, WatchdogPartner watchdogPartner) {

    	Assert.notNull(watchdogPartnerToCopy,"watchdogPartnerToCopy must be not null!");
		Assert.notNull(watchdogPartner,"watchdogPartner must be not null!");
		
    	watchdogPartner.setMatchQuality(watchdogPartnerToCopy.getMatchQuality());
    	Set<WatchdogPartnerMatch> copiedPartnerMatches;
    	
    	if (CollectionUtils.isNotEmpty(watchdogPartnerToCopy.getMatches())) {
    		copiedPartnerMatches = Sets.newHashSet();
			for (WatchdogPartnerMatch watchdogPartnerMatchToCopy : watchdogPartnerToCopy.getMatches()) {
				copiedPartnerMatches.add(createWatchdogPartnerMatch(watchdogPartnerMatchToCopy.getPartner(), watchdogPartner));
			}
	    	saveBatch(copiedPartnerMatches, getMethodExecutionContext());
    	} else {
    		copiedPartnerMatches = watchdogPartnerToCopy.getMatches();
    	}
    	
    	// save watchdogPartner with copied match quality, matches are saved separately in batch above
    	save(watchdogPartner, getMethodExecutionContext());
    	
    	return copiedPartnerMatches;
	}
	
	private List<Partner> getMatchedPartners (WatchdogPartner watchdogPartner) {
		// Reading the internal id forces a LazyInitializationException if the entity is detached;
		// the entity is then reloaded by id, and the rest of the method works on that reloaded
		// instance while the caller keeps its own reference.
		try {
			watchdogPartner.getPartyInternalId();
		} catch (LazyInitializationException lazyException) {
			logger.warn("JPA session just goes away on DEVC...", lazyException);
			watchdogPartner = find(WatchdogPartner.class, watchdogPartner.getId());
		}
		Assert.notNull(watchdogPartner,"watchdogPartner must be not null!");
		Assert.notNull(watchdogPartner.getPartyInternalId(),"watchdogPartner.getPartyInternalId() must be not null!");
		
		List<Partner> matchedPartners = Lists.newArrayList();
		Set<WatchdogPartnerMatch> watchdogPartnerMatches = null;
		
		// A null quality means this record has not been matched yet. Only then is an earlier
		// matched record with the same internal id, cadastre procedure and entity type looked up,
		// except for shared partners, which keep their own matches.
		if (watchdogPartner.getMatchQuality() == null) {
			// shared partner: skip lookup of an already matched partner
			if (Boolean.TRUE.equals(watchdogPartner.getSharedPartnerFlag())) {
				logger.debug("Shared partner detected. Call of findWdPartnerByInternalIdAndCadastreProcId skipped.");
				watchdogPartnerMatches = watchdogPartner.getMatches();
			} else {
				Assert.notNull(watchdogPartner.getCadastreProcedure(),"watchdogPartner.getCadastreProcedure() must be not null!");
				Long cadastreProcedureId = watchdogPartner.getCadastreProcedure().getId();
				WatchdogPartner foundWatchdogPartner = findWdPartnerByInternalIdAndCadastreProcId(watchdogPartner.getPartyInternalId(), cadastreProcedureId, watchdogPartner.getBusinessEntityDescriptorId());
				if (foundWatchdogPartner != null) {
					logger.debug("Watchdog partner with internalId: " + watchdogPartner.getPartyInternalId() + " and cadastreProcedureId " + cadastreProcedureId + " found.");
					watchdogPartnerMatches = copyPartnerMatchData(foundWatchdogPartner, watchdogPartner);
				} else {
					logger.debug("Watchdog partner with internalId: " + watchdogPartner.getPartyInternalId() + " and cadastreProcedureId " + cadastreProcedureId + " not found.");
					watchdogPartnerMatches = watchdogPartner.getMatches();
				}
			}
		} else {
			logger.debug("Watchdog partner with id: " + watchdogPartner.getId() + " already matched. Call of findWdPartnerByInternalIdAndCadastreProcId skipped.");
			watchdogPartnerMatches = watchdogPartner.getMatches();
		}
		
		// Partners are returned only for a quality other than NONE. This includes a quality just
		// copied from an earlier record, whose copied matches are then read. A matched quality
		// with no match rows raises IllegalArgumentException.
		if (watchdogPartner.getMatchQuality() != null && !isNoneMatchQuality(watchdogPartner.getMatchQuality())) {
			if (CollectionUtils.isEmpty(watchdogPartnerMatches)) {
				throw new IllegalArgumentException("Watchdog partner with id " + watchdogPartner.getId() + " with matched partner has no WatchdogPartnerMatch entry.");
			}
			for (WatchdogPartnerMatch watchdogPartnerMatch : watchdogPartnerMatches) {
				matchedPartners.add(watchdogPartnerMatch.getPartner());
			}
		}
		
		return matchedPartners;
	}
    
    // ========== PRIVATE methods for person matching ========= //

    private List<PartnerSearch> filterPersonSearchResults (List<PartnerSearch> partnerSearchResults, WatchdogPerson watchdogPerson) {
        List<PartnerSearch> filteredSearchResults = Lists.newArrayList();

        if (CollectionUtils.isEmpty(partnerSearchResults)) {
        	return filteredSearchResults;
        }
        
        for (PartnerSearch partnerSearchResult : partnerSearchResults) {
        	// The name check comes first, so the PartnerManager lookup inside the DC loan check
        	// runs only for rows whose names already match.
        	if (isCRMPartnerIdentical (partnerSearchResult,watchdogPerson) && isNotDCLoanPartner(partnerSearchResult)) {
        		filteredSearchResults.add(partnerSearchResult);
            }

        }
        
        return filteredSearchResults;
    }
	
    private List<PartnerSearch> searchInCRMForPersonByBirthDataAndSurname (Date birthDate, String surname, WatchdogPerson watchdogPerson) {
        // CRM is searched by birth date and surname only, with search type "person"; the forename
        // is checked afterwards in filterPersonSearchResults.
        SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setBirthDate(birthDate);
        searchClientAttributes.setName(surname);
        searchClientAttributes.setSearchType(Person.class.getSimpleName().toLowerCase());
        logger.debug("Search person in CRM by birth date: " + searchClientAttributes.getBirthDate() + " and surname: " + searchClientAttributes.getName());
        return filterPersonSearchResults(partnerManager.searchCombinedClients(searchClientAttributes), watchdogPerson);
    }
    
	/**
	 * Always sets state "matched" and the MATCHING_DONE flag; the quality is written only when
	 * setMatchQuality is true, which callers pass only for a freshly computed quality.
	 */
	private void setProcInfoOnWatchdogPartner(WatchdogPartner watchdogPartner, WatchdogBatchManager.EnumMatchQuality matchQuality, boolean setMatchQuality) {
		watchdogPartner.setState("matched");
	    if (setMatchQuality) {
	    	watchdogPartner.setMatchQuality(matchQuality.name());
	        logger.debug("Match quality is " + watchdogPartner.getMatchQuality() + " for watchdog partner with id: " + watchdogPartner.getId());
	    }
	    addProcessingFlag("MATCHING_DONE", watchdogPartner);
	}
    
    /**
     * Person flow. A null person gives an empty NONE result without side effects. If
     * getMatchedPartners finds or copies a quality, the person is only marked and no CRM search
     * runs. Otherwise a birth date is derived and used for the CRM search.
     */
    private PartnerMatchResults matchCRMWithWatchdogPerson ( WatchdogPerson watchdogPerson, MethodExecutionContext executionContext) {
    	if (watchdogPerson == null) {
    		return new PartnerMatchResults();
    	}
    	
    	List<Partner> matchedPartners = getMatchedPartners(watchdogPerson);

	    if (watchdogPerson.getMatchQuality() != null) {
	        // match quality is already set, only mark as matched
	        WatchdogBatchManager.EnumMatchQuality matchQuality = 
	        		WatchdogBatchManager.EnumMatchQuality.valueOf(watchdogPerson.getMatchQuality());
	        setProcInfoOnWatchdogPartner(watchdogPerson, matchQuality, false);
	        return new PartnerMatchResults(matchedPartners, matchQuality);
	    }    
    	
    	Date birthDate = null;
        WatchdogBatchManager.EnumMatchQuality matchQuality = WatchdogBatchManager.EnumMatchQuality.NONE;
        List<PartnerSearch> filteredSearchResults = Lists.newArrayList();

        try {
            // Any parse failure becomes an IllegalArgumentException naming the watchdog partner
            // id, which stops matching for this person before its state is touched.
            birthDate = getBirthDateFromPersonalId(watchdogPerson.getPersonalId());
        } catch (Exception e) {
            throw new IllegalArgumentException("WatchdogPartner with id: " + watchdogPerson.getId() + " has invalid birth date");
        }

        // A null personal id leaves the birth date null, so quality stays NONE and no CRM search
        // is made.
        if (birthDate != null) {
            filteredSearchResults = searchInCRMForPersonByBirthDataAndSurname(birthDate, watchdogPerson.getSurname(), watchdogPerson);
            
            if (CollectionUtils.isEmpty(filteredSearchResults)) {
            	logger.debug("Search person with birth date: " + birthDate + " and surname: " + watchdogPerson.getSurname() + " not found in CRM");
            }
            matchQuality = calculateMatchQuality(filteredSearchResults);
        } else {
            logger.warn("WatchdogPartner with id: " + watchdogPerson.getId() + " birth date is not set");
        }
        
        PartnerMatchResults partnerMatchResults;
        // CRM partners are loaded and match rows are saved only when the filtered search returned
        // something.
        if (CollectionUtils.isNotEmpty(filteredSearchResults)) {
        	partnerMatchResults = loadPartnerAndCreateMacthingEntries(matchQuality, watchdogPerson, filteredSearchResults, executionContext);
        } else {
        	partnerMatchResults = new PartnerMatchResults();
        }
        
        // Records the computed quality, including NONE, so the person is not searched again on a
        // later run.
        setProcInfoOnWatchdogPartner(watchdogPerson, matchQuality, true);
        
        // matches are already saved in loadPartnerAndCreateMacthingEntries()
        
		return partnerMatchResults;
    }
	
	public CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogPerson(Long watchdogPersonId, MethodExecutionContext executionContext) throws Exception {

		// The fetch join loads the matches collection with the person, so getMatchedPartners can
		// read it without a lazy load.
		WatchdogPerson watchdogPerson = getCrudManager().runJPQLQueryWithSingleResult(
				"select p from WatchdogPerson p" 
						+ " left join fetch p.matches where p.id = ?",
						WatchdogPerson.class, watchdogPersonId);

		matchCRMWithWatchdogPerson(watchdogPerson, executionContext);
		
		// Saves the person with the state, flag and quality set by the private matcher.
		save(watchdogPerson, getMethodExecutionContext());

		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}
	
    // ========== PRIVATE methods for SJM matching ========= //
    
    private WatchdogBatchManager.EnumMatchQuality calculateSJMMatchQuality (WatchdogBatchManager.EnumMatchQuality spouse1MatchQuality, WatchdogBatchManager.EnumMatchQuality spouse2MatchQuality) {
    	// 1. if spouse1 MQ is NONE and spouse2 MQ is NONE then output is NONE
    	if (WatchdogBatchManager.EnumMatchQuality.NONE.equals(spouse1MatchQuality) && WatchdogBatchManager.EnumMatchQuality.NONE.equals(spouse2MatchQuality)) {
    		return WatchdogBatchManager.EnumMatchQuality.NONE;
    	} 
    	// 2. if spouse1 MQ is ONE and spouse2 MQ is ONE then output is ONE
    	else if (WatchdogBatchManager.EnumMatchQuality.ONE.equals(spouse1MatchQuality) && WatchdogBatchManager.EnumMatchQuality.ONE.equals(spouse2MatchQuality)) {
    		return WatchdogBatchManager.EnumMatchQuality.ONE;
    	}
    	// 3. if spouse1 MQ is MORE or spouse2 MQ is MORE then output is MORE
    	else if (WatchdogBatchManager.EnumMatchQuality.MORE.equals(spouse1MatchQuality) || WatchdogBatchManager.EnumMatchQuality.MORE.equals(spouse2MatchQuality)) {
    		return WatchdogBatchManager.EnumMatchQuality.MORE;
    	}
    	// 4. in other cases output is ONE
    	else {
    		// Reached, for example, when one spouse has quality NONE and the other ONE; the couple
    		// is then ONE, and only the matched spouse contributes a partner.
    		return WatchdogBatchManager.EnumMatchQuality.ONE;
    	}
    	
    }
	
	public CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogSJM(Long watchdogSJMId, MethodExecutionContext executionContext) throws Exception {
		
		logger.debug("Find SJM by ID: "+watchdogSJMId);
		// The SJM is loaded without a fetch join; the matches collection is touched below while
		// the persistence context is still open.
		WatchdogSJM watchdogSJM = find(WatchdogSJM.class, watchdogSJMId);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Found SJM by ID: "+watchdogSJM.getId()+" PIID: "+watchdogSJM.getPartyInternalId()+
				" S1: "+(watchdogSJM.getSpouse1()==null?"NULL":watchdogSJM.getSpouse1().getId())+
				" S2: "+(watchdogSJM.getSpouse2()==null?"NULL":watchdogSJM.getSpouse2().getId()));
		}

		//because of LazyInitException
		if (watchdogSJM.getMatches()!=null) watchdogSJM.getMatches().size();

		// Called only for its side effect: it may copy the quality and matches of an earlier
		// matched SJM, which the check below then sees.
		getMatchedPartners(watchdogSJM);

		if (watchdogSJM.getMatchQuality() != null) {
	        // match quality is already set, only mark as matched
	        WatchdogBatchManager.EnumMatchQuality matchQuality = 
	        		WatchdogBatchManager.EnumMatchQuality.valueOf(watchdogSJM.getMatchQuality());
	        
	        setProcInfoOnWatchdogPartner(watchdogSJM, matchQuality, false);
	    } else {
	    	// match quality is not set, match spouse 1 and spouse 2
			PartnerMatchResults spouse1MatchResults = matchCRMWithWatchdogPerson(watchdogSJM.getSpouse1(), executionContext);
			PartnerMatchResults spouse2MatchResults = matchCRMWithWatchdogPerson(watchdogSJM.getSpouse2(), executionContext);
			WatchdogBatchManager.EnumMatchQuality sjmMatchQuality = calculateSJMMatchQuality(spouse1MatchResults.getMatchQuality(), spouse2MatchResults.getMatchQuality());
			
			List<Partner> allMatchedPartners = Lists.newArrayList();
		   	// if MQsjm is ONE, create MP for the first matched partner of spouse 1 and spouse 2, if exists
			if (WatchdogBatchManager.EnumMatchQuality.ONE.equals(sjmMatchQuality)) {
		   		// The null check on the spouse avoids adding anything for a missing spouse, whose
		   		// result is the empty default.
		   		if (watchdogSJM.getSpouse1() != null && spouse1MatchResults.getFirstPartner() !=null){
		   			allMatchedPartners.add(spouse1MatchResults.getFirstPartner());
				}
		   		if (watchdogSJM.getSpouse2() != null && spouse2MatchResults.getFirstPartner() !=null){
		   			allMatchedPartners.add(spouse2MatchResults.getFirstPartner());
				}
		   	}
		   	// if MQsjm is MORE, create MP for all partners matched for both spouses
		   	else if (WatchdogBatchManager.EnumMatchQuality.MORE.equals(sjmMatchQuality)) {
		   		allMatchedPartners.addAll(spouse1MatchResults.getPartners());
		   		allMatchedPartners.addAll(spouse2MatchResults.getPartners());
		   	}
		   	
			// No match rows are created for NONE, and none when ONE or MORE yields an empty list.
			if (CollectionUtils.isNotEmpty(allMatchedPartners)) {
				batchCreateWatchdogPartnerMatch(allMatchedPartners, watchdogSJM);
			}
			
			// Same marking as setProcInfoOnWatchdogPartner with the quality written, done inline
			// for the couple.
			watchdogSJM.setState("matched");
			watchdogSJM.setMatchQuality(sjmMatchQuality.name());
			addProcessingFlag("MATCHING_DONE", watchdogSJM);
			
			// matches are already batch saved in batchCreateWatchdogPartnerMatch()
			
			save(watchdogSJM, getMethodExecutionContext());
	   	}
		 
		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}

	/**
	 * Uppercasing both the column and the parameter makes the name comparison case-insensitive.
	 * Rows with null processing flags are kept, and rows whose flags match the DC loan pattern are
	 * dropped.
	 */
	private List<Organization> findOrganizationsByName(String orgName) {
		Assert.notNull(orgName,"Organization name must be not null!");
		logger.debug("Search organizations with name " + orgName + " in Colman (DC loan partners are excluded from search results)");
		// exclude DC loan clients - check processingFlags
		return runJPQLQuery(
							"select org " +
							" from Organization org " +
							" where upper(org.name) = ? " + 
							" and (org.processingFlags is null or org.processingFlags not like ?)", 
							Organization.class, 
							orgName.toUpperCase(),
							getProcessingFlagLike(DC_LOAN_PARTNER_PROC_FLAG));
	}
	
	/**
	 * Exact, case-sensitive comparison of the registration number, with the same DC loan exclusion
	 * as the name search.
	 */
	private List<Organization> findOrganizationsByRegistrationNumber(String registrationNumber) {
		Assert.notNull(registrationNumber,"Organization registrationNumber must be not null!");
		logger.debug("Search organizations with registration number " + registrationNumber + " in Colman (DC loan partners are excluded from search results)");
		// exclude DC loan clients - check processingFlags
		return runJPQLQuery(
							"select org " +    
							" from Organization org " +
							" where org.registrationNumber = ? " + 
							" and (org.processingFlags is null or org.processingFlags not like ?)", 
							Organization.class, 
							registrationNumber,
							getProcessingFlagLike(DC_LOAN_PARTNER_PROC_FLAG));
	}
	
	/**
	 * Looks up the organization by its CLUID; used for hits from the ICO map, which stores CLUIDs
	 * rather than entities.
	 */
	private Organization findOrganizationByCluid(String cluid) {
		Assert.notNull(cluid,"Organization cluid must be not null!");
		logger.debug("Search organization by cluid " + cluid + " in Colman");
		return runJPQLQueryWithSingleResult ("select org from Organization org where org.cluid = ?", Organization.class, cluid);
	}
	
	/**
	 * Finds an already matched, non-DC-loan watchdog partner of the same entity type for the
	 * internal id and cadastre procedure. At most one row is fetched (offset 0, limit 1) and the
	 * query has no ordering, so with several candidates the database decides which one is
	 * returned.
	 */
	private WatchdogPartner findWdPartnerByInternalIdAndCadastreProcId(String partyInternalId, Long cadastreProcedureId, String businessEntityDescriptorId) {
		Assert.notNull(partyInternalId,"Watchdog partner partyInternalId must be not null!");
		Assert.notNull(cadastreProcedureId,"Watchdog partner cadastreProcedureId must be not null!");
		logger.debug("Search partner with internalId " + partyInternalId + " and CadastreProcedure id " + cadastreProcedureId + " in Colman (DC loan partners are excluded from search results)");

		Map<String, Object> params = Maps.newHashMap();
		params.put("state", "matched");
		params.put("partyInternalId", partyInternalId);
		params.put("cadastreProcedureId", cadastreProcedureId);
		params.put("businessEntityDescriptorId", businessEntityDescriptorId);
		params.put("processingFlags", getProcessingFlagLike(DC_LOAN_PARTNER_PROC_FLAG));

		List<WatchdogPartner> results = runJPQLQuery(
						"select pa " + 
						" from WatchdogPartner pa " + 
						" where pa.state = :state " +
						" and pa.partyInternalId = :partyInternalId " +
						" and pa.cadastreProcedure.id = :cadastreProcedureId " +
						" and pa.businessEntityDescriptorId = :businessEntityDescriptorId " +
						" and (pa.processingFlags is null or pa.processingFlags not like :processingFlags)", 
						WatchdogPartner.class, 
						params, 0, 1);

		if (CollectionUtils.isNotEmpty(results)) {
			return results.get(0);
		}
		
		return null;
	}
	
	/**
	 * Only DC loan organizations are removed; each row costs one PartnerManager lookup in
	 * isNotDCLoanPartner.
	 */
	private List<PartnerSearch> filterOrganizationSearchResults(List<PartnerSearch> partnerSearchResults) {
        List<PartnerSearch> filteredSearchResults = Lists.newArrayList();

        if (CollectionUtils.isEmpty(partnerSearchResults)) {
        	return filteredSearchResults;
        }

        // only dc loan organization is excluded
        for (PartnerSearch partnerSearchResult : partnerSearchResults) {
        	if (isNotDCLoanPartner(partnerSearchResult)) {
    			filteredSearchResults.add(partnerSearchResult);
    		}
        }

        return filteredSearchResults;
	}
	
	private Organization searchOrgByRegNumberInIcoMap(String registrationNumber) {
		logger.debug("Search organization with registration number " + registrationNumber + " in WatchdogICOColmanCLUIDMap");
		// An exact key lookup in the cached map; a mapped CLUID that has no local Organization
		// yields null, so the caller falls through to the next tier.
		if (getIcoCluidMapCache().containsKey(registrationNumber)) {
			return findOrganizationByCluid(getIcoCluidMapCache().get(registrationNumber).getCluid());
		}
		logger.debug("Organization with registration number " + registrationNumber + " in WatchdogICOColmanCLUIDMap not found");
		return null;
	}
	
    private List<PartnerSearch> searchInCRMForOrgByRegNumber(String registrationNumber) {
        // An empty registration number skips the CRM call and gives an empty list.
        if (StringUtils.isEmpty(registrationNumber)) {
        	logger.debug("Organization search skipped because of missing registrationNumber.");
        	return Lists.newArrayList();
        }
    	SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setBirthNumberOrRegistrationNumber(registrationNumber);
        searchClientAttributes.setSearchType(Organization.class.getSimpleName().toLowerCase());
        logger.debug("Search organization in CRM by registration number: " + searchClientAttributes.getBirthNumberOrRegistrationNumber());
        return filterOrganizationSearchResults(partnerManager.searchCombinedClients(searchClientAttributes));
    }

    private List<PartnerSearch> searchInCRMForOrgByName(String name) {
        // Searches by name with search type "organization"; unlike the registration-number search,
        // there is no guard against an empty name.
        SearchClientAttributes searchClientAttributes = new SearchClientAttributes();
        searchClientAttributes.setName(name);
        searchClientAttributes.setSearchType(Organization.class.getSimpleName().toLowerCase());
        logger.debug("Search organization in CRM by name: " + searchClientAttributes.getName());
        return filterOrganizationSearchResults(partnerManager.searchCombinedClients(searchClientAttributes));
    }
    
    /**
     * Three tiers (ICO map, local table, CRM) stop at the first tier that returns something, so
     * only that tier's hits are added.
     */
    private void searchOrgInIcoMapAndColmanAndCRMByRegNumber(String registrationNumber, OrgSearchResults orgSearchResults) {

		// 1. Search for ico in WatchdogICOColmanCLUIDMap
		Organization orgFromIcoMap = searchOrgByRegNumberInIcoMap(registrationNumber);
		if (orgFromIcoMap != null) {
			orgSearchResults.addColmanResult(orgFromIcoMap);
		} else {
		
		// 2. Search for ico in colman DB
			List<Organization> colmanOrganizations = findOrganizationsByRegistrationNumber(registrationNumber);
			if (CollectionUtils.isNotEmpty(colmanOrganizations)) {
				orgSearchResults.addColmanResults(colmanOrganizations);
			} else {
		// 3. Search for ico in CRM
				List<PartnerSearch> crmSearchResults = searchInCRMForOrgByRegNumber(registrationNumber);
				if (CollectionUtils.isNotEmpty(crmSearchResults)) {
					orgSearchResults.addCRMResults(crmSearchResults);
				}
			}
		}
    }
    
    private void searchOrgInIcoMapAndColmanAndCRMByConstRegNumber(WatchdogOrganization watchdogOrganization, OrgSearchResults orgSearchResults) {
		// Construct organization reg. number from name
		String constructedRegNumber = WatchdogBatchUtil.getRegistrationNumberFromOrgName(watchdogOrganization.getName());
		watchdogOrganization.setConstructedRegistrationNumber(constructedRegNumber);
		if (constructedRegNumber != null) {
					
			// Search for reg. number in WatchdogICOColmanCLUIDMap, colman DB and then CRM
			searchOrgInIcoMapAndColmanAndCRMByRegNumber(constructedRegNumber, orgSearchResults);
		}
    }

    private void searchOrgInColmanAndCRMByName(String orgName, OrgSearchResults orgSearchResults) {
		// 1. Search for name in colman DB
		List<Organization> colmanOrganizations = findOrganizationsByName(orgName);
		if (CollectionUtils.isNotEmpty(colmanOrganizations)) {
			orgSearchResults.addColmanResults(colmanOrganizations);
		} else {
		// 2. Search for name in CRM
			List<PartnerSearch> crmSearchResults = searchInCRMForOrgByName(orgName);
			if (CollectionUtils.isNotEmpty(crmSearchResults)) {
				orgSearchResults.addCRMResults(crmSearchResults);
			}
		}
    }
    
    private void searchOrgInColmanAndCRMByConstName(WatchdogOrganization watchdogOrganization, OrgSearchResults orgSearchResults) {

		// Construct organization name without registration number
		String orgNameWithoutRegistrationNumber = WatchdogBatchUtil.getOrgNameWithoutRegistrationNumber(watchdogOrganization.getName());
		watchdogOrganization.setConstructedName(orgNameWithoutRegistrationNumber);

		// Search for constructed name in colman DB and then CRM
		searchOrgInColmanAndCRMByName(orgNameWithoutRegistrationNumber, orgSearchResults);
    }
    
    /**
     * Organization flow. A stored or copied quality only marks the entity. Otherwise it searches
     * by the given registration number, then by a number taken from the name, then by the name
     * without that number. Each later step runs only if the earlier ones found nothing.
     */
    private PartnerMatchResults matchCRMWithWatchdogOrganization (WatchdogOrganization watchdogOrganization, MethodExecutionContext executionContext) {
    	Assert.notNull(watchdogOrganization,"watchdogOrganization must be not null!");

		logger.debug("Match CRM with watchdog organization for id: "+watchdogOrganization.getId());
    	List<Partner> matchedPartners = getMatchedPartners(watchdogOrganization);
    	
	    if (watchdogOrganization.getMatchQuality() != null) {
	        // match quality is already set, only mark as matched
	        WatchdogBatchManager.EnumMatchQuality matchQuality = 
	        		WatchdogBatchManager.EnumMatchQuality.valueOf(watchdogOrganization.getMatchQuality());
	        setProcInfoOnWatchdogPartner(watchdogOrganization, matchQuality, false);
	        return new PartnerMatchResults(matchedPartners, matchQuality);
	    }
	    
	    // If registration number exists, search by it first, else start with the constructed reg. number
	    
	    OrgSearchResults orgSearchResults = new OrgSearchResults();
	    
		String orgRegistrationNumber = watchdogOrganization.getRegistrationNumber();
		if (StringUtils.isNotEmpty(orgRegistrationNumber)) {
			// Search registration number in WatchdogICOColmanCLUIDMap, then colman DB and finally in CRM
			searchOrgInIcoMapAndColmanAndCRMByRegNumber(orgRegistrationNumber, orgSearchResults);
			if (orgSearchResults.containsNoResult()) {
				// Search const. reg. number in WatchdogICOColmanCLUIDMap, then colman DB and finally in CRM 
				searchOrgInIcoMapAndColmanAndCRMByConstRegNumber(watchdogOrganization, orgSearchResults);
				if (orgSearchResults.containsNoResult()) {
					// Search const. organization name in colman DB and finally in CRM
					searchOrgInColmanAndCRMByConstName(watchdogOrganization, orgSearchResults);
				}
			}
		} else {
			// Search const. reg. number in WatchdogICOColmanCLUIDMap, then colman DB and finally in CRM
			searchOrgInIcoMapAndColmanAndCRMByConstRegNumber(watchdogOrganization, orgSearchResults);
			if (orgSearchResults.containsNoResult()) {
				// Search const. organization name in colman DB and finally in CRM
				searchOrgInColmanAndCRMByConstName(watchdogOrganization, orgSearchResults);
			}
		}
    
        WatchdogBatchManager.EnumMatchQuality matchQuality = null;
        PartnerMatchResults partnerMatchResults = new PartnerMatchResults();

		// CRM hits must be loaded and saved as partners before matches can point to them, which
		// loadPartnerAndCreateMacthingEntries does.
		if (CollectionUtils.isNotEmpty(orgSearchResults.getCrmResults())) {
			matchQuality = calculateMatchQuality(orgSearchResults.getCrmResults());
			partnerMatchResults = loadPartnerAndCreateMacthingEntries(matchQuality, watchdogOrganization, orgSearchResults.getCrmResults(), executionContext);
		} else {
			List<Organization> colmanResults = orgSearchResults.getColmanResults();
			// Local hits are already persisted entities, so match rows are batch-created directly;
			// for example, two local organizations with the same name give MORE and two matches.
			matchQuality = calculateMatchQuality(colmanResults);
			if (CollectionUtils.isNotEmpty(colmanResults)) {
				batchCreateWatchdogPartnerMatch(colmanResults, watchdogOrganization);
				partnerMatchResults = new PartnerMatchResults(colmanResults, matchQuality);
			}
		}
	    // With no hits in either list the quality is NONE, since calculateMatchQuality is called
	    // on the empty local list.
	    setProcInfoOnWatchdogPartner(watchdogOrganization, matchQuality, true);
    
	    // matches are already batch saved in batchCreateWatchdogPartnerMatch() or loadPartnerAndCreateMacthingEntries()
	    
		return partnerMatchResults;
	}
	
	public CSBatchExecutionLogManager.BatchJobExitCode matchCRMWithWatchdogOrganization(Long watchdogOrganizationId, MethodExecutionContext executionContext) throws Exception {

		// The fetch join initializes the matches collection before getMatchedPartners reads it.
		WatchdogOrganization watchdogOrganization = getCrudManager().runJPQLQueryWithSingleResult(
				"select org from WatchdogOrganization org" 
						+ " left join fetch org.matches where org.id = ?",
						WatchdogOrganization.class, watchdogOrganizationId);

		matchCRMWithWatchdogOrganization(watchdogOrganization, executionContext);
		
		// Saves the organization with the state, flag, quality and any constructed number or name
		// set during matching.
		save(watchdogOrganization, getMethodExecutionContext());

		return CSBatchExecutionLogManager.BatchJobExitCode.SUCCESS;
	}
	
	
    /**
     * Runs the failed-match procedure on the JDBC connection behind the current Hibernate session,
     * so it shares that session's connection. Any exception is logged and not rethrown, so callers
     * never see a failure, and the statement is closed in the finally block.
     */
    private void callStoredProcProcessFailedPartnerMatch(final Long watchdogPartnerId) {
    	//get the name of the store procedure
		final String procName = "cms_watchdog." + PROCESS_FAILED_PARTNER_MATCH_SP_NAME;
		// run the call on the JDBC connection of the hibernate session
		EntityManager em = getEntityManager();
		Session session = em.unwrap(Session.class);

		session.doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				CallableStatement stmt = null;
				try {
					// call store procedure
					stmt = connection.prepareCall("{ call " + procName
							+ "(?) }");
					stmt.setLong(1, watchdogPartnerId);
					stmt.execute();

				} catch (Exception exc) {
                    logger.error("Error during call of store procedure " + procName, exc);	
				} finally {
					if(stmt != null) {
						stmt.close();
					}
				}
			}
		});
	}  
    
    /**
     * Public entry point for failed-match handling, which runs entirely in the stored procedure.
     */
    public void processFailedPartnerMatch(Long watchdogPartnerId) {
    	callStoredProcProcessFailedPartnerMatch(watchdogPartnerId);
    }
    
}
