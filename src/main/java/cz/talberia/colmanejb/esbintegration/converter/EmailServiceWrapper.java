/*
 * Sends plain or multipart email over SMTP using settings read once from application properties
 * when the class loads. send(to, subject, description, documents) checks the enabled flag and the
 * recipient, then builds SMTP properties with optional SSL or STARTTLS and password
 * authentication. It composes either a single-part body or a multipart message with one attachment
 * per document. The notification overload unpacks an EmailTaskNotification, collects its linked
 * documents and delegates to the first method. The result is true only when Transport.send returns
 * without an exception.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.notifications.EmailTaskNotification;
import cz.talberia.colman.model.notifications.TaskNotificationDocument;

import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.StringUtils;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServiceWrapper {

    private static final Logger log = LoggerFactory.getLogger(EmailServiceWrapper.class.getName());

    /**
     * These constants are fixed when the class loads. Missing boolean flags default to false and
     * missing credentials to empty strings.
     */
    private static final Boolean EMAIL_SERVICE_ENABLED = Boolean.parseBoolean(ApplicationProperties.getProperty("email_service_enabled", "false"));
    private static final String SMTP_SERVER_HOST = ApplicationProperties.getProperty("smtp_server_host");
    private static final String SMTP_SERVER_PORT = ApplicationProperties.getProperty("smtp_server_port");
    private static final String FROM = ApplicationProperties.getProperty("email_from");
    private static final Boolean NEED_SSL_AUTHENTICATION = Boolean.parseBoolean(ApplicationProperties.getProperty("email_need_ssl_authentication", "false"));
    private static final Boolean NEED_TLS_AUTHENTICATION = Boolean.parseBoolean(ApplicationProperties.getProperty("email_need_tls_authentication", "false"));
    private static final String USER_NAME = ApplicationProperties.getProperty("email_user_name", "");
    private static final String PASSWORD = ApplicationProperties.getProperty("email_password", "");

    public boolean send(String to, String subject, String description, List<Document> documents) throws AddressException, MessagingException {
        // to is trimmed before any check, so it must be non-null even when the service is
        // disabled.
        String toTrim = to.trim();
        // When the service is disabled no message is built and false is returned, so callers can
        // tell a skipped send from a sent one.
        if (!EMAIL_SERVICE_ENABLED) {
            log.info("Email service is disabled to: " + to);
            return false;
        }

        if (StringUtils.isEmpty(toTrim)) {
            log.error("Email recipient address is empty.");
            return false;
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_SERVER_HOST);
        props.put("mail.smtp.port", SMTP_SERVER_PORT);

        Authenticator pa = null;
        // SSL is checked first, so if both the SSL and TLS flags are set only the SSL socket
        // factory is used and STARTTLS is not enabled.
        if (NEED_SSL_AUTHENTICATION) {
            props.put("mail.smtp.socketFactory.port", SMTP_SERVER_PORT);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

            // Authentication is switched on only when both the user name and the password are
            // non-empty. Otherwise pa stays null and the server is contacted without credentials.
            if (!StringUtils.isEmpty(USER_NAME) && !StringUtils.isEmpty(PASSWORD)) {
                props.put("mail.smtp.auth", "true");
                pa = new Authenticator() {
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(USER_NAME, PASSWORD);
                    }
                };
            }
        } else if (NEED_TLS_AUTHENTICATION) {
            props.put("mail.smtp.starttls.enable", "true");
            if (!StringUtils.isEmpty(USER_NAME) && !StringUtils.isEmpty(PASSWORD)) {
                props.put("mail.smtp.auth", "true");
                pa = new Authenticator() {
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(USER_NAME, PASSWORD);
                    }
                };
            }
        }

        // Session.getDefaultInstance returns the JavaMail default session, which is created from
        // the properties of the first call and reused afterwards.
        Session session = Session.getDefaultInstance(props, pa);

        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(FROM.trim()));
        // Non-strict parsing lets to hold several comma-separated addresses.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toTrim, false));

        msg.setSubject(subject);
        // Unlike the constants, the body MIME type is read on every call. When it is empty, UTF-8
        // plain text is used.
        String mimeFromProperty = ApplicationProperties.getProperty("email_content_mime_type");
        String defaultMime = "text/plain; charset=\"utf-8\"";

        // With at least one document, the description becomes the first part of a multipart
        // message and each document follows as an attachment named by its file name and typed by
        // its own MIME type. With null or empty documents the description is the whole content.
        if (documents != null && documents.size() > 0) {
            Multipart multipart = new MimeMultipart();
            msg.setContent(multipart);
            MimeBodyPart bodyPart = new MimeBodyPart();

            bodyPart.setContent(description, StringUtils.isEmpty(mimeFromProperty) ? defaultMime : mimeFromProperty);
            multipart.addBodyPart(bodyPart);
            if (documents != null) {
                for (Document document : documents) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.setFileName(document.getFilename());
                    attachmentPart.setContent(document.getDocumentContent(), document.getMimeType());
                    multipart.addBodyPart(attachmentPart);
                }
            }
        } else {
            msg.setContent(description, StringUtils.isEmpty(mimeFromProperty) ? defaultMime : mimeFromProperty);
        }
        log.info("Sending email to: " + to);
        Transport.send(msg);
        return true;
    }

    /**
     * Logs a warning and returns false when the notification has no recipient. Otherwise the
     * result and any exception come from the address-based send.
     */
    public boolean send(EmailTaskNotification notification) throws AddressException, MessagingException {
        String emailTo = notification.getEmailTo();
        String subject = notification.getSubject();
        String description = notification.getDescription();
        if (StringUtils.isEmpty(emailTo)) {
            log.warn("Unable to send email notification emailTo is not " + "notificationId: " + notification.getId() + " " +
                    "eventId: " + notification.getEventId());
            return false;
        }
        List<Document> documents = Lists.newArrayList();

        // Each TaskNotificationDocument link contributes its document in iteration order, which is
        // the order the attachments appear in.
        for (TaskNotificationDocument document : notification.getTaskNotificationsDocuments()) {
            documents.add(document.getDocument());
        }

        return send(emailTo, subject, description, documents);
    }
}
