/*
 * Local EJB business interface with two boolean status queries and one setter that takes a
 * boolean.
 */
package cz.talberia.colmanapi.offline;

import javax.ejb.Local;

/**
 * Business interface of {@code OfflineSystemManagerBean}.
 */
@Local
public interface OfflineSystemManager {

    boolean isSystemOffline();

    boolean isSystemOnline();

    void setSystemOnline(boolean offlineFlag);
}
