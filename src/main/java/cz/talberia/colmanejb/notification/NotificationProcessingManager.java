package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.notifications.TaskNotification;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.util.annotation.CustomEJBLookup;

import javax.ejb.Local;

/**
 * NotificationProcessingManager representing providing methods for create ({@link #process}), sending ({@link #send}),
 * failing ({@link #fail}) and canceling ({@link #notSend}) of a {@link TaskNotification} notification.
 *
 */
@Local
@CustomEJBLookup(ejbModule = "cscollateral-ejb")
public interface NotificationProcessingManager {

	/**
	 * Create of a new notification record and setting up its processing.
	 *
	 * @param notification notification data
	 * @param methodExecutionContext execution context
	 */
	public void process(TaskNotification notification, MethodExecutionContext methodExecutionContext);

	/**
	 * Sending of a notification.
	 *
	 * @param origNotification notification to send
	 * @param methodExecutionContext execution context
	 */
	public void send(TaskNotification origNotification, MethodExecutionContext methodExecutionContext);

	/**
	 * Notification error handling.
	 *
	 * @param notification notification for which error handling will be provided
	 * @param exceptionDescription moreover information regarding an error
	 * @param methodExecutionContext execution context
	 */
	public void fail(TaskNotification notification, String exceptionDescription, MethodExecutionContext methodExecutionContext);

	/**
	 * Stopping sending or processing of notification.
	 *
	 * @param notification notification for which handling will be canceled
	 * @param methodExecutionContext execution context
	 */
	public void notSend(TaskNotification notification, MethodExecutionContext methodExecutionContext);

}
