/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.configuration.transfer;

import java.io.Serializable;

/** Context of one configuration load: whether the old configuration is deleted first. */
public class ConfigurationLoadContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean deleteBeforeLoad;

    public ConfigurationLoadContext(boolean deleteBeforeLoad) {
        this.deleteBeforeLoad = deleteBeforeLoad;
    }

    public boolean isDeleteBeforeLoad() {
        return deleteBeforeLoad;
    }
}
