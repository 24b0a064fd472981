/*
 * Builds the variable map that notification templates are evaluated against. The constructor
 * copies the notification's linked entities, derives a rating and name for the client, and, when a
 * watchdog subject is present, computes display strings and dates from it with the private
 * helpers. Custom attributes are then stored both under "customAttrs" and as top-level keys, and
 * resolver entries are added last, so each later step can overwrite a key set by an earlier one.
 * Resolvers are found once, when the class is initialised, and are shared by every instance. Each
 * resolver is wrapped so that it only runs when a template turns its value into text.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.annotation.NotificationResolverDescriptor;
import cz.talberia.colman.model.notification.NotificationResolver;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colman.model.watchdog.CadastreChange;
import cz.talberia.colman.model.watchdog.RealEstateOtherLegalRelationship;
import cz.talberia.colman.model.watchdog.WatchdogAbstractRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogOrganization;
import cz.talberia.colman.model.watchdog.WatchdogPerson;
import cz.talberia.colman.model.watchdog.WatchdogRealEstate;
import cz.talberia.colman.model.watchdog.WatchdogSJM;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.util.EntityUtil;
import cz.talberia.colmanapi.watchdog.WatchdogCodeTable;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.UniversalLanguage;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.ScannerUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationTemplateParams extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(NotificationTemplateParams.class);

	/**
	 * Built during class initialisation, so the annotation scan runs once and the same resolver
	 * instances serve every params map.
	 */
	private static final Resolvers resolvers = new Resolvers();

	/**
	 * Fetched in static initialisers, so the beans must be obtainable when the class first loads;
	 * if a lookup throws, class initialisation fails.
	 */
	private static final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
	private static final UniversalLanguageManager univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

	/**
	 * notification must be non-null, and customAttrs must be non-null because putAll is called on
	 * it; NotificationTemplateResolver passes an empty map in place of null.
	 */
	public NotificationTemplateParams(TaskNotification notification, Map<String, Object> customAttrs, User user) {
		this.put("notification", notification);
		this.put("entity", notification.getEntity());
		this.put("collateral", notification.getCollateral());
		this.put("collateralAsset", notification.getAsset());
		this.put("partner", notification.getClient());
		this.put("insurance", notification.getInsurance());
		this.put("loan", notification.getLoan());
		this.put("user", user);
		this.put("NRU", new NotificationRuleUtil());
		this.put("productList", notification.getProductList());
		
		Partner client = EntityUtil.unproxy(notification.getClient());
		if (client != null) {
			// Without a rating both keys still get empty strings rather than being left out, so
			// templates that read them find a value.
			if (client.getFscsClientRating() != null) {
				// getUniv returns "" for an empty code or an unknown code element, so a rating
				// with no code also gives "".
				this.put("fscsClientRating", getUniv("CBCOL_FscsClientRating", client.getFscsClientRating().getClientRating()));
				this.put("fscsClientRatingDate", client.getFscsClientRating().getRatingDate());
			} else {
				logger.warn("No FSCS Client Rating available for partner(id): " + client.getId());
				this.put("fscsClientRating", "");
				this.put("fscsClientRatingDate", "");
			}
			
			// Both branches set the same two keys; a client that is neither a Person nor an
			// Organization leaves clientName and ico unset, and a null forename or surname appears
			// as the text "null".
			if (client instanceof Person) {
				Person person = EntityUtil.unproxy((Person) client);
				this.put("clientName", person.getForename() + " " + person.getSurname());
				this.put("ico", person.getPersonalId());
			}
			
			if (client instanceof Organization) {
				Organization org = EntityUtil.unproxy((Organization) client);
				this.put("clientName", org.getName());
				this.put("ico", org.getRegistrationNumber());
			}
		}

		// KLIENTI NOTIFIKACE
		this.put("segment", notification.getSegment());

		// Watchdog
		if (notification.getWatchdogSubject() != null) {
			this.put("wdSubject", notification.getWatchdogSubject());
			this.put("wdPartner", notification.getWatchdogSubject().getWatchdogPartner());
			this.put("wdMatchingGroup", notification.getWatchdogSubject().getRealEstateGroup());
			// Every helper called in this block assumes a non-null watchdog subject, which the
			// enclosing check provides.
			this.put("maxSealDate", getMaxSealDate(notification));
			this.put("cadastreProcedure", notification.getWatchdogSubject().getCadastreProcedure());
			this.put("jpvCode", notification.getWatchdogSubject().getCadastreLegalRelType());
			this.put("jpvName", getDisplayValue(WatchdogCodeTable.CBCOL_CadastreLegalRelType, notification.getWatchdogSubject().getCadastreLegalRelType()));
			this.put("changeTypeName", getChangeTypeNameForWatchdog(notification));
			this.put("partnerName", getPartnerNameForWatchdog(notification));
			this.put("partnerDescription", getPartnerDescriptionForWatchdog(notification));
			// getOrderDateTime dereferences the group's cadastre event without a null check, so a
			// group must carry one.
			this.put("orderDateTime", getOrderDateTime(notification));
		}
		
		/*
		 * Custom attributes.
		 */
		this.put("customAttrs", customAttrs);
		// Spread after the derived values, so a custom attribute with the same name, for example
		// "clientName", replaces the computed one.
		this.putAll(customAttrs);

		/*
		 * Resolvers.
		 */
		for (Entry<String, NotificationResolver> e: resolvers.entrySet()) {
			// Added last, so a resolver id overrides any derived or custom key of the same name.
			// The wrapper defers the work: the resolver runs each time the template converts the
			// value to text, and never if the template does not use it.
			this.put(e.getKey(), new NotificationResolverWrapper(e.getValue(), notification, customAttrs));
		}
	}

	/**
	 * Returns the latest seal date among group members that are WatchdogRealEstate with a non-null
	 * seal date, skipping other types; for dates d1, null, d2 with d1 after d2 the result is d1,
	 * and with no dated member it is null.
	 */
	private Date getMaxSealDate(TaskNotification notification) {
		if (notification.getWatchdogSubject() == null) return null;
		if (notification.getWatchdogSubject().getRealEstateGroup() == null) return null;
		if (notification.getWatchdogSubject().getRealEstateGroup().getRealEstates() == null) return null;

		Date maxSealDate = null;

		for (WatchdogAbstractRealEstate realEstate : notification.getWatchdogSubject().getRealEstateGroup().getRealEstates()) {

			if (!(realEstate instanceof WatchdogRealEstate))
				continue;

			if (((WatchdogRealEstate) realEstate).getSealDate() == null)
				continue;

			if (maxSealDate == null || ((WatchdogRealEstate) realEstate).getSealDate().after(maxSealDate))
				maxSealDate = ((WatchdogRealEstate) realEstate).getSealDate();

		}

		return maxSealDate;
	}

	/**
	 * Keeps the latest non-null order time among the cadastre event's
	 * RealEstateOtherLegalRelationship changes; other change types are ignored and the result is
	 * null without a group or a dated change.
	 */
	private Date getOrderDateTime(TaskNotification notification) {
		Date orderDateTime = null;

		if (notification.getWatchdogSubject().getRealEstateGroup() != null) {
			for (CadastreChange change : notification.getWatchdogSubject().getRealEstateGroup().getCadastreEvent().getChanges()) {
				if (change instanceof RealEstateOtherLegalRelationship) {
					RealEstateOtherLegalRelationship jpv = (RealEstateOtherLegalRelationship) change;

					if (jpv.getOrderDateTime() != null && (orderDateTime == null || orderDateTime.before(jpv.getOrderDateTime()))) {
						orderDateTime = jpv.getOrderDateTime();
					}
				}
			}
		}

		return orderDateTime;
	}

	/**
	 * Looks the code up in the "cscollateral" code list and translates its display key into the
	 * system default language; an empty code, a missing element or a missing display key all give
	 * "".
	 */
	private String getUniv(String codeBook, String code) {
		if (StringUtils.isEmpty(code)) return "";

		CodeElement element = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBook, code, "cscollateral");
		if (element != null && !StringUtils.isEmpty(element.getDisplayNameUniv()))
			return univManager.getValue(element.getDisplayNameUniv(), univManager.getSystemDefaultLanguage());
		else
			return "";
	}

	/**
	 * Unlike getUniv this returns "N/A" for a null code and the Czech text otherwise; if no
	 * element or Czech text is found, it logs a warning and falls back to the raw code, so code
	 * "X" with no element gives "X".
	 */
	private String getDisplayValue(WatchdogCodeTable table, String code) {
		if (code == null) return "N/A";

		CodeElement codeElement = codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + table.name(), code);

		if (codeElement != null && codeElement.getDisplayNameUniv() != null) {
			UniversalLanguage univ = univManager.getUniversalLanguageById(codeElement.getDisplayNameUniv());
			if (univ != null && univ.getCz() != null) {
				return univ.getCz();
			}
		}

		logger.warn("Can't resolve CZ name of code: {}", "cscollateral/" + table.name() + "/" + code);

		return code;
	}

	/**
	 * The group's change type takes priority; the subject's own change is used only when there is
	 * no group and a watchdog partner exists, and a missing type gives "N/A".
	 */
	private String getChangeTypeNameForWatchdog(TaskNotification notification) {
		String changeType = null;
		if (notification.getWatchdogSubject().getRealEstateGroup() != null) {
			changeType = notification.getWatchdogSubject().getRealEstateGroup().getChangeType();
		} else if (notification.getWatchdogSubject().getWatchdogPartner() != null && notification.getWatchdogSubject().getChange() != null) {
			changeType = notification.getWatchdogSubject().getChange().getChangeType();
		}

		if (changeType == null) return "N/A";

		return getDisplayValue(WatchdogCodeTable.CBCOL_CadastreChangeType, changeType);
	}

	private String getPartnerDescriptionForWatchdog(TaskNotification notification) {
		return getPartnerNameForWatchdog(notification);
	}

	/**
	 * With a client, the result is "SJM" plus both names for the first role that has an SJM
	 * partner, otherwise "klienta" plus the client's name. Without a client, a watchdog partner is
	 * labelled by its concrete type, and any other case gives "N/A".
	 */
	private String getPartnerNameForWatchdog(TaskNotification notification) {
		//tady se nejdriv koukne jestli klient existuje a ma manzela
		if (notification.getClient() != null) {
			Partner client = notification.getClient();

			// When the roles collection is not loaded, the partner is fetched again by cluid so
			// the loop can read it; names are still taken from notification.getClient().
			if (!Hibernate.isInitialized(client.getPartnerRolesSjm()))
				client = EJBHelper.getInstance().getEjb(CSBatchManager.class).getPartner(client.getCluid());

			for (PartnerRole pRole : client.getPartnerRolesSjm()) {
				if (pRole.getSjmPartner() != null)
					return "SJM " + getPartnerName(notification.getClient()) + ", " + getPartnerName(pRole.getSjmPartner());
			}
			return "klienta " + getPartnerName(notification.getClient());
		}
		//pokud ne jde vzit partner watchdogu/ neidentifikovaneho
		if (notification.getWatchdogSubject() != null && notification.getWatchdogSubject().getWatchdogPartner() != null) {

			Object wdPartner = notification.getWatchdogSubject().getWatchdogPartner();

			// The proxy is unwrapped so the instanceof checks see the concrete watchdog subtype;
			// any other subtype falls through to "N/A".
			if (wdPartner instanceof HibernateProxy) {
				wdPartner = ((HibernateProxy) wdPartner).getHibernateLazyInitializer().getImplementation();
			}

			if (wdPartner instanceof WatchdogPerson) {
				return "neident. osobu " + getWatchdogPersonName((WatchdogPerson) wdPartner);
			} else if (wdPartner instanceof WatchdogSJM) {
				return "neident. SJM  " + getWatchdogSJMName((WatchdogSJM) wdPartner);
			} else if (wdPartner instanceof WatchdogOrganization) {
				return "neident. organizaci " + getWatchdogOrganizationName((WatchdogOrganization) wdPartner);
			}
		}

		return "N/A";
	}

	private String getPartnerName(Object partner) {

		if (partner == null) return "N/A";

		// Unwrapped for the same reason, so a proxied Person or Organization is recognised and not
		// reported as "N/A".
		if (partner instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) partner;
			partner = proxy.getHibernateLazyInitializer().getImplementation();
		}

		if (partner instanceof Person) {
			return getPersonName((Person) partner);
		} else if (partner instanceof Organization) {
			return getOrganizationName((Organization) partner);
		}

		return "N/A";
	}	

	private String getPersonName(Person person) {
		if (person == null) return "N/A";

		// A missing ID or name becomes "N/A" before joining, so "123" and null give "123 - N/A";
		// the joined text is then capped by max30.
		String id = person.getPersonalId() == null ? "N/A" : person.getPersonalId();
		String un = person.getUnifiedName() == null ? "N/A" : person.getUnifiedName();

		return max30(id + " - " + un);
	}

	private String getOrganizationName(Organization organization) {
		if (organization == null) return "N/A";

		String rn = organization.getRegistrationNumber() == null? "N/A" : organization.getRegistrationNumber();
		String un = organization.getUnifiedName() == null? "N/A" : organization.getUnifiedName();

		return max30(rn + " - " + un);
	}

	private String getWatchdogPersonName(WatchdogPerson wdPerson) {
		if (wdPerson == null) return "N/A";
		// Forename and surname are each capped at 15 characters separately, and a null part
		// becomes "N/A".
		return max15(wdPerson.getForename()) + " " + max15(wdPerson.getSurname()) + " - " + (wdPerson.getPersonalId() == null ? "N/A" : wdPerson.getPersonalId());
	}

	private String getWatchdogSJMName(WatchdogSJM sjm) {
		if (sjm == null) return "N/A";
		return getWatchdogPersonName(sjm.getSpouse1()) + ", " + getWatchdogPersonName(sjm.getSpouse2());
	}

	private String getWatchdogOrganizationName(WatchdogOrganization wdOrg) {
		if (wdOrg == null) return "N/A";
		return max30(wdOrg.getName()) + " " + (wdOrg.getRegistrationNumber() == null ? "N/A" : wdOrg.getRegistrationNumber());
	}

	/**
	 * Text over 30 characters keeps its first 30 and gains "...", so 40 characters give 33;
	 * exactly 30 characters stay unchanged.
	 */
	private String max30(String in) {
		if (in == null) return "N/A";
		return in.length() <= 30 ? in : in.substring(0, 30).concat("...");
	}

	private String max15(String in) {
		if (in == null) return "N/A";
		return in.length() <= 15 ? in : in.substring(0, 15).concat("...");
	}

	private static final class Resolvers extends HashMap<String, NotificationResolver> {
		public Resolvers() {
			// Each annotated class is instantiated and stored under its descriptor id; if two
			// classes share an id, the one scanned later replaces the earlier. A class that does
			// not implement NotificationResolver fails the cast and so aborts class
			// initialisation.
			List<Class<?>> classesWithAnnotation = ScannerUtils.getClassesWithAnnotation(NotificationResolverDescriptor.class, getClass().getClassLoader());
			for (Class<?> clazz : classesWithAnnotation) {
				NotificationResolver notificationResolver = (NotificationResolver) BeanUtils.instantiate(clazz);
				this.put(clazz.getAnnotation(NotificationResolverDescriptor.class).id(), notificationResolver);
			}
		}		
	}

	private static final class NotificationResolverWrapper {

		private final NotificationResolver resolver;
		private final TaskNotification notification;
		private final Map<String, Object> customAttrs;

		public NotificationResolverWrapper(NotificationResolver resolver, TaskNotification notification, Map<String, Object> customAttrs) {
			this.resolver = resolver;
			this.notification = notification;
			this.customAttrs = customAttrs;
		}

		@Override
		public String toString() {
			// Runs the resolver anew on every call, with the notification's entity and the same
			// custom attributes map the params were built from.
			return resolver.resolve(notification, notification.getEntity(), customAttrs);
		}

	}

}
