package cz.talberia.colmanejb.util;

import cz.talberia.colmanejb.notification.NotificationRuleUtil;

import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.common.BaseEntity;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Date;

import org.hibernate.Hibernate;

/**
 * Helpers for entities: base fields of a new entity, Hibernate proxies and links.
 */
public final class EntityUtil {

	/** The WebDP module of this application's entities. */
	private static final String MODULE = "cscollateral";

	private EntityUtil() {
	}

	/**
	 * Fills the base fields of a new entity: the business entity descriptor id (module/class name)
	 * when it has none, the create and last-change time, and a cleared deleted flag.
	 */
	public static void setBaseFields(AuditedEntity<?> entity) {
		if (entity.getBusinessEntityDescriptorId() == null) {
			entity.setBusinessEntityDescriptorId(MODULE + "/" + Hibernate.getClass(entity).getSimpleName());
		}
		Date now = new Date();
		if (entity.getCreateTime() == null) {
			entity.setCreateTime(now);
		}
		entity.setLastTime(now);
		if (entity instanceof BaseEntity && ((BaseEntity) entity).getDeleted() == null) {
			((BaseEntity) entity).setDeleted(Boolean.FALSE);
		}
	}

	/**
	 * @return the entity behind a Hibernate proxy, or the object itself when it is no proxy
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unproxy(T entity) {
		return (T) Hibernate.unproxy(entity);
	}

	/**
	 * @return the entity's own class, also for a Hibernate proxy
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T> getOriginalClass(T entity) {
		return (Class<? extends T>) Hibernate.getClass(entity);
	}

	/**
	 * @return the public link to the entity in the application
	 */
	public static String getLink(BusinessEntityHolder<?> entity) {
		return NotificationRuleUtil.url(entity);
	}
}
