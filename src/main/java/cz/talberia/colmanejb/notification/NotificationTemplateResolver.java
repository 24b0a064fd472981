/*
 * Fills a task notification's text fields in place by evaluating each one as an MVEL template
 * against a NotificationTemplateParams map. Fields specific to the email, CMT or DMX subtype are
 * resolved first. Subject and description, common to every type, are resolved after that, and the
 * description is capped with a warning prefix. The second overload lets a caller build the params
 * once and reuse them.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.notifications.CmtTaskNotification;
import cz.talberia.colman.model.notifications.DmxTaskNotification;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotification;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.model.user.User;

import java.util.HashMap;
import java.util.Map;

import org.mvel2.templates.TemplateRuntime;

public class NotificationTemplateResolver {

	/**
	 * A null map is replaced because the params constructor calls putAll on it.
	 */
	public static void resolve(TaskNotification notification, Map<String, Object> customAttrs, User user) {
		if (customAttrs == null)
			customAttrs = new HashMap<>();
		resolve(notification, new NotificationTemplateParams(notification, customAttrs, user));
	}

	public static void resolve(TaskNotification notification, NotificationTemplateParams params) {
		if(notification instanceof EmailTaskNotification) {
			EmailTaskNotification email = (EmailTaskNotification) notification; 
			String eMailTo = resolveText(email.getEmailTo(), params);
			// Strips just one trailing comma, so "a@x,b@y," becomes "a@x,b@y"; a comma followed by
			// a space is kept.
			if (eMailTo != null && eMailTo.endsWith(",")) {
				eMailTo = eMailTo.substring(0, eMailTo.length() - 1);
			}
			email.setEmailTo(eMailTo);
		} else if (notification instanceof CmtTaskNotification) {
			CmtTaskNotification cmt = (CmtTaskNotification) notification;
			cmt.setAbbreviatedName(resolveText(cmt.getAbbreviatedName(), params));
			cmt.setAdditionalAttributes(resolveText(cmt.getAdditionalAttributes(), params));
			cmt.setProductList(resolveText(cmt.getProductList(), params));
		} else if (notification instanceof DmxTaskNotification) {
			DmxTaskNotification dmx = (DmxTaskNotification) notification;
			dmx.setCaseType(resolveText(dmx.getCaseType(), params));
			dmx.setCidla(resolveText(dmx.getCidla(), params));
			dmx.setLinkLabel(resolveText(dmx.getLinkLabel(), params));
			dmx.setLinkParams(resolveText(dmx.getLinkParams(), params));
			dmx.setLinkUrl(resolveText(dmx.getLinkUrl(), params));
			dmx.setProductClassification(resolveText(dmx.getProductClassification(), params));
			dmx.setWindowName(resolveText(dmx.getWindowName(), params));
		}
		
		notification.setSubject(resolveText(notification.getSubject(), params));
		// Capped at 4000 by ConverterUtil's length measure, with "ZKRÁCENO " prefixed when text is
		// cut.
		notification.setDescription( normalizeDescription( resolveText(notification.getDescription(), params), 4000, "ZKRÁCENO " ) );
	}

	
	/**
	 * Text at or under maxSize is returned unchanged; longer text is cut to maxSize less the
	 * warning's measured length and then prefixed with the warning.
	 */
	private static String normalizeDescription( String description, int maxSize, String warning ) {
		if ( description == null ) {
			return null;
		}
		
		String result = description;
		if ( ConverterUtil.getTextLength( description ) > maxSize)  {
			int warningSize = ConverterUtil.getTextLength( warning );
			result = ConverterUtil.diacriticsTruncate( description, maxSize - warningSize );
			result = warning + result;
		}
		
		return result;
	}
	
	private static String resolveText(String text, Map<String, Object> params) {
		if (text == null)
			return null;
		// Evaluation converts values such as resolver wrappers to text, so resolvers run here; a
		// null result stays null.
		Object result = TemplateRuntime.eval(text, params);
		if (result == null) 
			return null;
		return result.toString();
	}
}
