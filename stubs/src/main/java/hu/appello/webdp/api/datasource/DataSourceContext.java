/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.datasource;

import java.io.Serializable;

/** Context of a data source query: the user, the language and the event it runs for. */
public class DataSourceContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String language;
    private Long eventId;

    public DataSourceContext() {
    }

    public DataSourceContext(Long userId, String language) {
        this.userId = userId;
        this.language = language;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLanguage() {
        return language;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
