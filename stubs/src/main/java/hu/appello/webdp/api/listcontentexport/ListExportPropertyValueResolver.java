/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.listcontentexport;

import java.io.Serializable;

import hu.appello.webdp.model.common.BaseEntity;

/** Turns the stored value of an entity field into the value a list export shows. */
public interface ListExportPropertyValueResolver {

    ListExportPropertyValue<Serializable> getListExportValue(BaseEntity entity, String field, String value);
}
