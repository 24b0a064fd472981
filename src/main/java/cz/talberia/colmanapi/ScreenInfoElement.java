package cz.talberia.colmanapi;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;

import java.io.Serializable;

/**
 * One field shown on a screen: its descriptor item, its path from the screen's entity and the
 * label (a display-name univ id) it is shown with.
 */
public class ScreenInfoElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BusinessEntityDescriptorItem item;
    private final String path;
    private final String displayName;

    public ScreenInfoElement(BusinessEntityDescriptorItem item, String path, String displayName) {
        this.item = item;
        this.path = path;
        this.displayName = displayName;
    }

    public BusinessEntityDescriptorItem getItem() {
        return item;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }
}
