/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.repository;

import java.util.List;

/** Where a configuration walker reads entities from. */
public interface Repository {

    <T> List<T> findAll(Class<T> type);
}
