/*
 * Builds a one-line description of the real estate items in the temporary functional unit of the
 * EvaluationRequest passed under the "evaluationRequest" custom attribute. Non-registered items
 * are listed first, each with its free-text description. Registered items are then grouped by
 * property certificate and printed under each certificate of the functional unit, in the fixed
 * order lots, buildings, units, construction rights. Entities go through getImplementation before
 * the instanceof checks, because a Hibernate proxy would not match the concrete subclass.
 * Construction-right purposes are translated through a code list into the notification language.
 */
package cz.talberia.colmanejb.notification.resolvers;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingUnitREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.ConstructionRightUsageREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.LotREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.NonRegisteredREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.valuation.realestatevaluation.EvaluationRequest;
import cz.talberia.colmanapi.notification.CSNotificationManager;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotificationResolverDescriptor(id = "functionalUnitItems")
public class FunctionalUnitItemResolver implements NotificationResolver {

	private static final String SEPARATOR = ", ";	
	/**
	 * Code base name that holds the codes stored on each construction right usage; it is prefixed
	 * with "cscollateral/" when the lookup is made.
	 */
	private static final String CBCOL_CADASTRE_CONSTR_RIGHT_USAGE = "CBCOL_CadastreConstrRightUsage";
	
	 private final Logger log = LoggerFactory.getLogger(FunctionalUnitItemResolver.class);
	 /**
	  * The manager beans are looked up through EJBHelper once, when the resolver instance is
	  * created, and are reused for every resolve call.
	  */
	 private final CodeListManager codelistManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
	 private final UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
	 private final CSNotificationManager notificationManager = EJBHelper.getInstance().getEjb(CSNotificationManager.class);
	 
	
	@Override
	public String resolve(TaskNotification notification, BusinessEntityHolder<?> notificationSource, Map<String, Object> customAttrs) {		
		// A missing attribute, a value of another type, or a request without a temporary
		// functional unit each log a warning and yield null rather than an empty string.
		Object etObject = customAttrs.get("evaluationRequest");
		if (  etObject == null) {
			log.warn("Cannot find evaluationRequest!");
			return null;
		}
		
		if (  !(etObject instanceof EvaluationRequest) ) {
			log.warn("Unsupported entity type found: {}", etObject.getClass().getName());
			return null;
		}
		
		EvaluationRequest evaluationRequest = (EvaluationRequest) etObject;
		FunctionalUnit functionalUnit = evaluationRequest.getTempFunctionalUnit();
		if (  functionalUnit == null ) {
			log.warn("Cannot find tempFunctionalUnit!");
			return null;
		}
		
		// Read once here and reused for every code element translation below.
		String lang = notificationManager.getNotificationLanguage();
		
		StringBuffer sb = new StringBuffer();
		
		// First pass takes only non-registered items, so they head the text as "label:
		// description", separated from earlier entries by SEPARATOR.
		for ( CollateralAssetItem item: functionalUnit.getAssetItems()) {
			// Unwraps a lazy proxy first; otherwise the proxy class would fail the subclass check
			// and the item would be silently left out.
			item = getImplementation(item);
			
			if ( item instanceof NonRegisteredREAI) {
				if ( sb.length() > 0 ) {
					sb.append(SEPARATOR);
				}
				sb.append("neregistrovaná nemovitost");
				sb.append(": ");				
				sb.append(((NonRegisteredREAI)item).getRealEstateDescription());	
			}
			
		}
		
		//Mapa ktora berie pre kazdy PropertyCertificate zoznam RealEstateAssetItem-ov, 
		//co zjednodusi nasledovnu interaciu
		Map<PropertyCertificate,List<RealEstateAssetItem>> itemsByPc = new HashMap<PropertyCertificate, List<RealEstateAssetItem>>();
		
		// Second pass groups registered items under the certificate object each item returns.
		// Items without a certificate appear nowhere in the output.
		for ( CollateralAssetItem item: functionalUnit.getAssetItems()) {
			item = getImplementation(item);
			
			if ( item instanceof RealEstateAssetItem) {
				RealEstateAssetItem realEstateAssetItem = (RealEstateAssetItem) item;
				PropertyCertificate pc = realEstateAssetItem.getPropertyCertificate();
				if ( pc != null ) {
					List<RealEstateAssetItem> list = itemsByPc.get(pc);
					if ( list == null) {
						list = new ArrayList<RealEstateAssetItem>();
						itemsByPc.put(pc, list);
					}
					list.add(realEstateAssetItem);
				}
			}
		}
	
		//pre kazdy PropertyCertificate vypise RealEstateAssetItem-y
		Iterator<PropertyCertificate> iterator = functionalUnit.getPropertyCertificates().iterator();
		// Printing follows the functional unit's own certificate collection, so a certificate with
		// no grouped items still shows its number and cadastral territory.
		while(iterator.hasNext()){			
			PropertyCertificate pc = getImplementation(iterator.next());
						
			// The separator is added only when text already precedes, so the result never starts
			// with ", ".
			if ( sb.length() > 0 ) {
				sb.append(SEPARATOR);
			}			
			
			sb.append("LV č. ");
			sb.append(pc.getOwnershipCertificateNumber());
			
			sb.append(", katastrální území ");
			sb.append(pc.getCadastreTerritory());
			
			List<RealEstateAssetItem> itemListForPc = itemsByPc.get(pc);
			
			// No items for this certificate means only the header is printed and the per-type
			// passes are skipped.
			if ( itemListForPc == null ) {
				continue;
			}
			
			//pre parcely
			for ( RealEstateAssetItem item: itemListForPc) {
				if ( item instanceof LotREAI) {
					sb.append(SEPARATOR);
					sb.append("pozemek p.č. ");
					
					LotREAI lotREAI = (LotREAI) item;
					sb.append(lotREAI.getCadastreLotNumberMain());
					
					// The additional lot number follows a slash only when it is non-empty. Main
					// 345 with additional 2 gives "345/2"; main 345 alone gives "345".
					if ( !StringUtils.isEmpty(lotREAI.getCadastreLotNumberAdditional())) {
						sb.append("/");
						sb.append(lotREAI.getCadastreLotNumberAdditional());
					}
				}
			}

			//pre budovy
			for ( RealEstateAssetItem item: itemListForPc) {
				if ( item instanceof BuildingREAI) {
					sb.append(SEPARATOR);
					sb.append("budova č. ");
					sb.append(((BuildingREAI)item).getCadastreBuildingNumber());
				}
			}

			//pre byty
			for ( RealEstateAssetItem item: itemListForPc) {
				if ( item instanceof BuildingUnitREAI) {
					sb.append(SEPARATOR);
					sb.append("byt č.  ");
					sb.append(((BuildingUnitREAI)item).getCadastreBuildingUnitNumber());
				}
			}

			//pre prava stavby
			for ( RealEstateAssetItem item: itemListForPc) {
				if ( item instanceof ConstructionRightREAI) {
					sb.append(SEPARATOR);
					sb.append("právo stavby s účely: ");
					// A separate buffer per construction right makes the ", " between purposes
					// start fresh for each right.
					StringBuffer sb2 = new StringBuffer();					

					for (ConstructionRightUsageREAI usage : ((ConstructionRightREAI)item).getConsRightUsagesReai()){

						usage = getImplementation(usage);
					
						// A usage is skipped when its code is empty, when the code is not in the
						// code list, or when its translation is empty. A right can therefore end
						// with just the label and no purposes.
						if ( StringUtils.isEmpty(usage.getConstructionRightUsage()) ) {
							continue;
						}
						
						CodeElement constructionRightUsageCodeElement = codelistManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + FunctionalUnitItemResolver.CBCOL_CADASTRE_CONSTR_RIGHT_USAGE, usage.getConstructionRightUsage());
						
						if ( constructionRightUsageCodeElement == null ) {
							continue;
						}
						// The display name is resolved in the notification language with no
						// message parameters.
						String constructionRightUsageDesc = universalLanguageManager.getValue(constructionRightUsageCodeElement.getDisplayNameUniv(), lang, new Object[]{});
						
						if ( StringUtils.isEmpty(constructionRightUsageDesc) ) {
							continue;
						}
						
						if ( sb2.length() > 0 ) {
							sb2.append(SEPARATOR);
						}
						
						sb2.append(constructionRightUsageDesc);			
					}
					
					sb.append(sb2.toString());					
				}				
			}			
		}
		// The result is empty when the unit has neither non-registered items nor certificates.
		return sb.toString();
	}
	

	/**
     * Returns entity implementation - in case of lazy loaded entities, returns implementation object
     * loaded via initialization force.
     * @param entity - an entity to return implementation for.
     * @return implementation of the entity. 
     */
	private <T extends BusinessEntityHolder> T getImplementation(T entity){
		// For a proxy, the lazy initializer's getImplementation returns the real entity, loading
		// it if needed. Non-proxy entities are returned as is, and so is null, since instanceof is
		// false for null.
		if (entity instanceof HibernateProxy) {
        	entity = (T) ((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;    
	}
}
