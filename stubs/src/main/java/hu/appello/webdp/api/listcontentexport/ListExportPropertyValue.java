/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.api.listcontentexport;

import java.io.Serializable;

public class ListExportPropertyValue<T extends Serializable> {

}
