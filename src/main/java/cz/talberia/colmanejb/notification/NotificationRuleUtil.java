/*
 * Static helper functions that turn entities, dates, codes and strings into text for
 * notifications. The date formatters are built once, at class initialisation, from application
 * properties; if a pattern is missing, a warning is logged and the date helpers fall back to
 * `Date.toString()`. The code-list, language and notification managers are looked up once as
 * static EJB references. The user managers are looked up on each call. Most helpers handle null
 * input by returning null, "" or "N/A", each as documented per method.
 */
package cz.talberia.colmanejb.notification;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colmanapi.login.ColmanUserManager;
import cz.talberia.colmanapi.notification.CSNotificationManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;
import cz.talberia.colmanejb.util.ConcurrentSimpleDateFormat;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.annotation.RuleFunctionContainer;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RuleFunctionContainer(value = "NRU")
public class NotificationRuleUtil {

    /**
     * Must be declared above the static block, because static initialisers run in textual order
     * and the block logs through it.
     */
    private static final Logger log = LoggerFactory.getLogger(NotificationRuleUtil.class);

    /**
     * Only the initial capacity of the buffer in `url`; longer URLs still grow the buffer.
     */
    private static final int URL_LENGTH_HINT = 120;

    /**
     * dateFormat for format current day. Value on key at {@code date_format_day} in application properties
     */
    private static final String DATE_FORMAT_PROP = "date_format_day";

    /**
     * dateFormatSec for format date with second. Value on key at {@code date_format_sec} in application properties
     */
    private static final String DATE_FORMAT_SEC_PROP = "date_format_sec";

    /**
     * Holding the formatter
     */
    private static ConcurrentSimpleDateFormat dateFormat;
    private static ConcurrentSimpleDateFormat dateFormatSec;

    static {
        String pattern = ApplicationProperties.getProperty(DATE_FORMAT_PROP);
        if (!StringUtils.isEmpty(pattern)) {
            dateFormat = new ConcurrentSimpleDateFormat(pattern);
        } else {
            log.warn("Date format not specified. Please set application property: {}", DATE_FORMAT_PROP);
            dateFormat = null;
        }

        pattern = ApplicationProperties.getProperty(DATE_FORMAT_SEC_PROP);
        if (!StringUtils.isEmpty(pattern)) {
            dateFormatSec = new ConcurrentSimpleDateFormat(pattern);
        } else {
            log.warn("Date format not specified. Please set application property: {}", DATE_FORMAT_SEC_PROP);
            dateFormatSec = null;
        }
    }

    /**
     * Initialised after the static block above, in textual order, and shared by all calls to
     * `convertCode`.
     */
    private static final CodeListManager codeListManager = (EJBHelper.getInstance().getEjb(CodeListManager.class));

    private static final UniversalLanguageManager universalLanguageManager = (EJBHelper.getInstance().getEjb(
            UniversalLanguageManager.class));

    private static final CSNotificationManager notificationManager = (EJBHelper.getInstance().getEjb(CSNotificationManager.class));

    public static String link(BusinessEntityHolder<?> entity) {
        // Every branch starts from the `applicationURL` property. For a generic entity with
        // descriptor "D" and id 5, the result is `<a
        // href="{applicationURL}#!public/D/entity/5">5</a>`.
        StringBuffer link = new StringBuffer("<a href=\"").append(ApplicationProperties.getProperty("applicationURL"));
        // Insurance links use the entity id but show the contract number. Collateral and asset
        // links use their business ids for both the link target and the text.
        if (entity instanceof Insurance) {
            link.append("displayInsurance?insuranceId=").append(entity.getId()).append("\">");
            link.append(((Insurance) entity).getInsuranceContractNumber()).append("</a>");
        } else if (entity instanceof Collateral) {
            link.append("displayCollateral?collateralId=").append(((Collateral) entity).getCollateralID()).append("\">");
            link.append(((Collateral) entity).getCollateralID()).append("</a>");
        } else if (entity instanceof CollateralAsset) {
            link.append("displayCollateralAsset?assetId=").append(((CollateralAsset) entity).getAssetId()).append("\">");
            link.append(((CollateralAsset) entity).getAssetId()).append("</a>");
        } else {
            link.append("#!public/").append(entity.getBusinessEntityDescriptorId()).append("/entity/").append(entity.getId()).append("\">");
            link.append(entity.getId()).append("</a>");
        }
        // The anchor is returned as markup, so it renders as a link.
        return link.toString();
    }

    public static String url(BusinessEntityHolder<?> entity) {
        // The result always has the form `{applicationURL}#!public/{descriptorId}/entity/{id}`. If
        // the property is missing, `append(null)` writes "null", the `URL` check fails for lack of
        // a protocol, and the method returns null.
        StringBuffer sb = new StringBuffer(URL_LENGTH_HINT);
        sb.append(ApplicationProperties.getProperty("applicationURL"));
        sb.append("#!public/");
        sb.append(entity.getBusinessEntityDescriptorId());
        sb.append("/entity/");
        sb.append(entity.getId());

        String url = sb.toString();

        // Check for malformed URL, so we can assume the validity of it
        try {
            new URL(url);
        } catch (MalformedURLException mue) {
            log.warn("Invalid URL: {}", url);
            return null;
        }

        return sb.toString();
    }

    /**
     * Returns the first argument whose `toString()` is non-empty, as the original object and not
     * as its string. For example, `(null, "", 7)` gives `7`. Returns null when no arguments are
     * given or none qualify.
     */
    public static Object coalesce(Object... objects) {
        for (Object obj : objects) {
            if (obj != null && obj.toString() != null && !obj.toString().isEmpty()) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Method converting NULL {@link Object} to empty {@link String}
     * 
     * @param object
     *            {@link Object} which we want to convert.
     * @return if {@link Object} is NULL then return empty {@link String}, otherwize return {@link String} representation of {@link Object}
     */
    public static Object convertNull(Object object) {
        String str;
        if (object != null) {
            str = object.toString();
            if (StringUtils.isNotEmpty(str)) {
                return str;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Looks up the element by code book and item within the "cscollateral" code base. Its display
     * name is then translated into the current notification language. An unknown code or a missing
     * translation gives "".
     */
    public static String convertCode(String item, String codeBook) {
        CodeElement element = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBook, item, "cscollateral");
        if (element != null) {
            String lang = notificationManager.getNotificationLanguage();
            String value = universalLanguageManager.getValue(element.getDisplayNameUniv(), lang, new Object[0]);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * Null gives null rather than "", unlike `convertNull`. Without the `date_format_day`
     * property, the output is `Date.toString()`.
     */
    public static String date(Date date) {
        if (date == null) {
            return null;
        }

        if (dateFormat != null) {
            return dateFormat.format(date);
        }

        return date.toString();
    }

    public static String time(Date date) {
        if (date == null) {
            return null;
        }

        if (dateFormatSec != null) {
            return dateFormatSec.format(date);
        }

        return date.toString();
    }

    /**
     * Returns the current instant, including the time of day; it is not truncated to midnight.
     */
    public static Date today() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public static String commaToSemicolon(String in) {
        // `replaceAll` takes a regex, so the pipe has to be escaped to be replaced literally. For
        // example, "a,b|c" becomes "a;b;c". A null input throws.
        return in.replaceAll(",", ";").replaceAll("\\|", ";");
    }

    /**
     * Unlike the "DotDotDot" variants, this passes null through unchanged and adds no suffix.
     */
    public static String trimTo30(String in) {
        if (in != null && in.length() > 30) {
            return in.substring(0, 30);
        } else {
            return in;
        }
    }

    public static String trimTo30DotDotDot(String in) {
        if (in == null) {
            return "N/A";
        }
        if (in.length() <= 30) {
            return in;
        } else {
            // A 31-character input gives its first 30 characters plus "...", which is 33
            // characters in total.
            return in.substring(0, 30).concat("...");
        }
    }
    
    public static String trimTo15DotDotDot(String in) {
        if (in == null) {
            return "N/A";
        }
        if (in.length() <= 15) {
            return in;
        }
        else {
            return in.substring(0, 15).concat("...");
        }
    }

    /**
     * The input is returned unchanged when it is null, already short enough, or `len` is below 1.
     * For example, `("abcdef", 3)` gives "abc".
     */
    public static String left(String in, int len) {
        if ((in != null) && (len >= 1) && (in.length() > len)) {
            return in.substring(0, len);
        } else {
            return in;
        }
    }

    public static String convertEvaluationUniqueCode(String in) {
        // The groups are the text before the '@', the text up to the first '_' after it, and the
        // rest. For example, "A@B_C_D" becomes "A/C_D/B". Input without an '@' followed later by a
        // '_' is returned as is.
        String pattern = "([^@]*)@([^_]*)_(.*)";
        Pattern r = Pattern.compile(pattern);
        // Now create matcher object.
        Matcher m = r.matcher(in);
        if (m.find()) {
            return m.group(1) + "/" + m.group(3) + "/" + m.group(2);
        } else {
            return in;
        }
    }

    public static ColmanUser getUser(String username) {
        // A null name returns null without looking up the user-manager EJB.
        if (username == null) {
            return null;
        }
        ColmanUserManager colmanUserManager = EJBHelper.getInstance().getEjb(ColmanUserManager.class);
        ColmanUser user = colmanUserManager.getColmanUser(username);
        return user;
    }

    public static User getCurrentUser() {
        // The user comes from the execution context bound to the current thread. The result is
        // null when no context is bound or the context carries no user id.
        MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
        if (context == null || context.getUserId() == null) {
            return null;
        }
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(context.getUserId());
        return user;
    }

    /**
     * Ensures that value converted to string has space at the end.
     * 
     * @param value
     *            - any object, usually a string.
     * @return the string value of {@code value} with a space added to the end. If {@code value} is null or its string value is empty then an
     *         empty string will be returned.
     */
    public static String appendSpace(Object value) {
        if (value == null) {
            return "";
        }

        String valueStr = value.toString();
        // Also covers a `toString()` that returns null.
        if (valueStr == null || valueStr.length() == 0) {
            return "";
        }

        return valueStr + " ";
    }
}
