/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.menu;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import hu.appello.webdp.api.cache.WebdpCacheManager;
import hu.appello.webdp.api.menu.MenuManager;

/** {@link MenuManager}: the menu is the menu item rows; a sign-in drops the cached menu of the user. */
@Stateless
public class MenuManagerBean implements MenuManager {

    public static final String MENU_CACHE = "Menu By User";

    @EJB
    private WebdpCacheManager cacheManager;

    @Override
    public void userAuthenticate(String loginName) {
        if (loginName != null) {
            cacheManager.getCache(MENU_CACHE).remove(loginName);
        }
    }
}
