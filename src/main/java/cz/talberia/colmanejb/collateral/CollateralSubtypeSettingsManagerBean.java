/*
 * Loads every CollateralSubtypeSettings row into a named cache and filters that cached list by
 * equality on up to six string fields, where a null filter value matches anything. The container
 * runs init to obtain the cache, and loadCaches then installs a loader that clears the cache and
 * stores the full database list under the cache name as its single key. The filtering method reads
 * that key, so it relies on loadCaches having run. The other lookups skip the cache and query the
 * database directly, and two helpers parse a settings row's comma-separated allowed appraisal
 * methods.
 */
package cz.talberia.colmanejb.collateral;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralSubtypeSettings;
import cz.talberia.colmanapi.collateral.CollateralSubtypeSettingsManager;

import hu.appello.webdp.api.cache.AbstractCacheLoader;
import hu.appello.webdp.api.cache.WebdpCache;
import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.TypedQuery;

/**
 * Manager for {@link CollateralSubtypeSettings} data.
 * <p>
 * All {@link CollateralSubtypeSettings} are loaded from DB into a cache, which is used for filtering
 * the settings by their fields.
 */
@Stateless
public class CollateralSubtypeSettingsManagerBean extends AbstractManager implements CollateralSubtypeSettingsManager {

	/**
	 * Serves both as the cache name given to the cache manager and as the only key under which the
	 * full settings list is stored.
	 */
	public static final String COLLATERALSUBTYPESETTINGS_CACHE_NAME = "CollateralSubtypeSettings cache";

    /** Manager for operations with caches. */
	@EJB 
	private WebdpCacheManager cacheManager;
	
	/** Cache for {@link CollateralSubtypeSettings} list. */
	private WebdpCache<String, List<CollateralSubtypeSettings>> collateralSubtypeSettingsCache;
	
	/**
	 * Method provide simple {@link CollateralSubtypeSettings} filtering by parameter. Filtering is empty if
	 * <b>filterValue</b> is null. If <b>filterValue</b> is not null then filter is satisfied if <b>fieldValue</b>
	 * and <b>filterValue</b> are same.
	 */
    private boolean getCondition(String fieldValue, String filterValue) {
    	// A non-null filter matches only an equal field value; e.g. filter "X" rejects a null
    	// field, because equals with a null argument returns false.
    	return(filterValue==null || filterValue.equals(fieldValue));
    }
	
	/** 
	 * Initialize cashes as {@link WebdpCache} classes. 
	 */
    @PostConstruct
	public void init() {
		// Only obtains the cache; it holds nothing until loadCaches runs its loader.
		this.collateralSubtypeSettingsCache = cacheManager.getCache(COLLATERALSUBTYPESETTINGS_CACHE_NAME);

	}
	
    /** 
     * {@inheritDoc}
     */
	@Override
	public void loadCaches() {

        // The loader clears the cache before putting, so a reload replaces the whole list instead
        // of adding to it.
        AbstractCacheLoader collateralSubtypeSettingsCacheLoader = new AbstractCacheLoader() {
            @Override public void load() {
                collateralSubtypeSettingsCache.clear();
                collateralSubtypeSettingsCache.put(COLLATERALSUBTYPESETTINGS_CACHE_NAME, getCollateralSubtypeSettingsDB());
            }
        };

        // Registering the loader before calling load lets the cache repeat the same clear-and-fill
        // later, while load fills it now.
        collateralSubtypeSettingsCache.setCacheLoader(collateralSubtypeSettingsCacheLoader);
        collateralSubtypeSettingsCache.load();       
		
	}

	/**
	 * Method obtain list of {@link CollateralSubtypeSettings} from DB.
	 */
	private List<CollateralSubtypeSettings> getCollateralSubtypeSettingsDB() {
	      // Has no condition, so inactive rows are included as well.
	      String jpql = "select cs from CollateralSubtypeSettings cs";
	      return runJPQLQuery(jpql, CollateralSubtypeSettings.class);
	}

	@Override
	public List<CollateralSubtypeSettings> getCollateralSubtypeSettings() {
		// Reads the database rather than the cache, so it can differ from the cached list until
		// the next reload.
		return getCollateralSubtypeSettingsDB();
	}

	@Override
	public List<CollateralSubtypeSettings> getCollateralSubtypeSettings(String collateralCode, String collateralClass, String collateralCategory, String collateralSubCategory, String collateralForm) {
	    // Passing null for physicalClass leaves that field unfiltered.
	    return getCollateralSubtypeSettings(collateralCode, collateralClass, collateralCategory, collateralSubCategory, collateralForm, null);
	}

	/** 
	 * Returns the cached settings matching every given non-null filter value.
	 */
	public List<CollateralSubtypeSettings> getCollateralSubtypeSettings(String collateralCode, String collateralClass, String collateralCategory, String collateralSubCategory, String collateralForm, String physicalClass) {
		List<CollateralSubtypeSettings> result = Lists.newArrayList();
		List<CollateralSubtypeSettings> allSettings = collateralSubtypeSettingsCache.get(COLLATERALSUBTYPESETTINGS_CACHE_NAME);

		// A linear scan of the whole cached list, so results keep the cached list's order.
		for (CollateralSubtypeSettings collateralSubtypeSettings : allSettings) {
			// Every condition must hold; e.g. with collateralCode "A" and all other filters null,
			// every setting with code "A" is returned, whatever its other fields.
			if (
					getCondition(collateralSubtypeSettings.getCollateralCode(),collateralCode)
					&& getCondition(collateralSubtypeSettings.getCollateralClass(),collateralClass) 
					&& getCondition(collateralSubtypeSettings.getCollateralCategory(),collateralCategory) 
					&& getCondition(collateralSubtypeSettings.getCollateralSubCategory(),collateralSubCategory) 
					&& getCondition(collateralSubtypeSettings.getCollateralForm(),collateralForm)
					&& getCondition(collateralSubtypeSettings.getPhysicalClass(),physicalClass)
					) {
				result.add(collateralSubtypeSettings);
			}
		}
		return result;
	}
	
	
	public List<String> getCollateralCodesForFunctionalUnit() {
		// Matches rows whose physicalClass contains "FunctionalUnit" anywhere and that are active;
		// distinct removes repeated codes.
		String jpql = "select distinct collTypeSettings.collateralCode from CollateralSubtypeSettings collTypeSettings where collTypeSettings.physicalClass like ?" +
				" and collTypeSettings.isActive = ?"; 
				List<String> fuCollCodes = runJPQLQuery(jpql, "%FunctionalUnit%", Boolean.TRUE);	
				return fuCollCodes;
	}
	

    public List<String> getSubtypeSettingField2CodeElemsForField1CodeElems(String field1, List<String> codeElems, String field2) {
        // field1 and field2 are concatenated into the JPQL as property names, so each must be a
        // property of CollateralSubtypeSettings or the query fails.
        String rootJpql = "select distinct setting."+field2+" from CollateralSubtypeSettings setting";
        StringBuilder jpql = new StringBuilder();     
        List<String> field2CodeElems;
        // With a null or empty list no where clause is added, so the distinct field2 values of all
        // rows are returned.
        if(codeElems == null || codeElems.size() == 0) {
            field2CodeElems = runJPQLQuery(rootJpql);
        }
        else {
          jpql.append(rootJpql); 
          jpql.append(" where setting."+field1+" in (");
          // Adds one positional placeholder per element, separated by commas; e.g. three codes
          // give three placeholders, bound in list order by toArray.
          for(int i = 0; i < codeElems.size(); i++) {
              jpql.append(" ? ");
              if(i != codeElems.size()-1) {
                  jpql.append(" , ");
              }             
          }
          jpql.append(" )");
          field2CodeElems = runJPQLQuery(jpql.toString(), codeElems.toArray());      
        }
        return field2CodeElems;
    }	
	

    /** 
     * Loads the collateral together with its asset, type settings, loan links and relation change items
     * including the loans' main debtor partners. Returns null if the collateral is not found.
     */
    public Collateral fetchSubtypeSettingsAndPartners(Collateral collateral) {
        // Fetches the asset, its type settings, the loan links, each linked loan and that loan's
        // main debtor partner in one query.
        String jpql = "SELECT collateral FROM Collateral collateral "
                + "LEFT JOIN FETCH collateral.collateralAsset asset "
                + "LEFT JOIN FETCH asset.collateralTypeSettings settings "
                + "LEFT JOIN FETCH collateral.loanCollateralLinks links "
                + "LEFT JOIN FETCH links.loan loan "
                + "LEFT JOIN FETCH loan.mainDebtor mainDebtor "
                + "LEFT JOIN FETCH mainDebtor.partner partner "
                + "WHERE collateral = :collateral";

        TypedQuery<Collateral> query = getEntityManager().createQuery(jpql, Collateral.class);
        query.setParameter("collateral", collateral);
        List<Collateral> results = query.getResultList();
        // If no collateral matches, the method returns null and the second query is not run.
        if (CollectionUtils.isEmpty(results)) {
            return null;
        } else {
            // relation change items are fetched in a separate query and attached to the loaded collateral
            String jpqlChangeItem = "SELECT distinct collateral FROM Collateral collateral "
                    + "LEFT JOIN FETCH collateral.collateralAsset asset "
                    + "LEFT JOIN FETCH asset.collateralTypeSettings settings "
                    + "LEFT JOIN FETCH collateral.relationChangeItems links "
                    + "LEFT JOIN FETCH links.basicLoan loan "
                    + "LEFT JOIN FETCH loan.mainDebtor mainDebtor "
                    + "LEFT JOIN FETCH mainDebtor.partner partner "
                    + "WHERE collateral = :collateral";
            // The second query fetches the relation change items with their loans and partners;
            // distinct collapses the rows that the joins repeat.
            query = getEntityManager().createQuery(jpqlChangeItem, Collateral.class);
            query.setParameter("collateral", collateral);
            List<Collateral> collateralWithChangeItem = query.getResultList();
            if(CollectionUtils.isNotEmpty(collateralWithChangeItem)) {
                // Only the change items are copied onto the first query's instance, which is what
                // gets returned; if the second query finds nothing, that instance keeps its own
                // change items.
                results.get(0).setRelationChangeItems(collateralWithChangeItem.get(0).getRelationChangeItems());
            }
            // Only the first element is used, even if the joins returned the collateral more than
            // once.
            return results.get(0);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public String getDefaultAppraisalMethod(CollateralSubtypeSettings subtypeSettings){
        // A null settings object or an empty allowed-methods string gives null.
        if (null != subtypeSettings && !StringUtils.isEmpty(subtypeSettings.getAllowedAppraisalMethods())) {
            // The default is the text before the first comma, trimmed; e.g. " A , B" gives "A",
            // "A" with no comma gives "A", and ",B" gives an empty string.
            int index = subtypeSettings.getAllowedAppraisalMethods().indexOf(",");
            if (index < 0){
                index = subtypeSettings.getAllowedAppraisalMethods().length();
            }
            return subtypeSettings.getAllowedAppraisalMethods().substring(0, index).trim();
        } else {
            return null;
        }
    }
    
    /** 
     * {@inheritDoc}
     * 
     * If the {@link CollateralSubtypeSettings#getAllowedAppraisalMethods()} contains mix of "," (coma) and whitespace,
     * only coma is considered as separator. 
     */
    @Override
    public boolean isAllowedAppraisalMethod(String appraisalMethod, CollateralSubtypeSettings subtypeSettings){
        if (!StringUtils.isEmpty(appraisalMethod) && null != subtypeSettings && !StringUtils.isEmpty(subtypeSettings.getAllowedAppraisalMethods())) {
            // Without a comma the whole trimmed string must equal the method; e.g. "A B" counts as
            // one value, so "A" does not match it.
            if (subtypeSettings.getAllowedAppraisalMethods().indexOf(",") < 0){
                return appraisalMethod.equals(subtypeSettings.getAllowedAppraisalMethods().trim());
            } else {
                // Each comma-separated part is trimmed and empty parts such as the middle of
                // "A,,B" are skipped; appraisalMethod is not trimmed, so " B" does not match "A,
                // B" while "B" does.
                String[] allowedAppraisalMethods = subtypeSettings.getAllowedAppraisalMethods().split(",");
                for (String method : allowedAppraisalMethods) {
                    if (!StringUtils.isEmpty(method.trim()) && appraisalMethod.equals(method.trim())){
                        return true;
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

}
