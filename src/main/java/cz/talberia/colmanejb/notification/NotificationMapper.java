/*
 * Copies shared TaskNotification fields from one notification to another. Subtype-specific fields
 * are copied only where both objects belong to the same subtype.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;

/**
 * NotificationMapper has static method for mapings fields between {@link TaskNotification}s objects.
 *
 */
public class NotificationMapper {

	/**
	 * mapping fields from <code>src</code> to <code>dst</code>
	 * @param src mapping source
	 * @param dst mapping destination
	 */
	public static void map(TaskNotification src, TaskNotification dst) {
		dst.setEventId(src.getEventId());
		dst.setReactionId(src.getReactionId());
		dst.setValidity(src.getValidity());
		dst.setProcessingType(src.getProcessingType());
		dst.setDescription(src.getDescription());
		dst.setSubject(src.getSubject());
		// The entity is set from the source getter's value, so both notifications point at the
		// same entity object.
		dst.setEntity(src.getEntity());
        // Subtype fields are copied only when both objects are of that subtype. Mapping a Cmt
        // source onto an Email destination therefore copies just the common fields and leaves the
        // destination's email recipient unchanged.
        if(src instanceof CmtTaskNotification && dst instanceof CmtTaskNotification) {
            CmtTaskNotification _src = (CmtTaskNotification)src;
            CmtTaskNotification _dst = (CmtTaskNotification)dst;
            _dst.setAbbreviatedName(_src.getAbbreviatedName());
            _dst.setAdditionalAttributes(_src.getAdditionalAttributes());
        }
        if(src instanceof EmailTaskNotification && dst instanceof EmailTaskNotification) {
            EmailTaskNotification _src = (EmailTaskNotification)src;
            EmailTaskNotification _dst = (EmailTaskNotification)dst;
            _dst.setEmailTo(_src.getEmailTo());
        }
	}
}
