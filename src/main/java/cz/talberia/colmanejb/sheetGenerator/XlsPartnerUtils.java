/*
 * Assigns each partner a sheet naming symbol of capital letters followed by a dot, then orders the
 * list by that symbol. Hibernate proxies in the list are first replaced by their implementations.
 * Existing symbols made of capital letters are kept and reserved. The remaining partners, taken in
 * unified-name order, get the next free codes A, B and so on, moving to two letters after Z.
 */
package cz.talberia.colmanejb.sheetGenerator;

import cz.talberia.colman.model.partner.Partner;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.hibernate.proxy.HibernateProxy;

/**
 * The Class XlsPartnerUtils.
 *
 */
@Stateless
@LocalBean
public class XlsPartnerUtils {

	/**
	 * The list is changed in place, so it must support set and sort.
	 */
	public void setPartnersExportSheetNamingSymbolAndSortThem(List<Partner> partners) {
	    for (int i = 0; i < partners.size(); i++) {
	        Partner p = partners.get(i);
	        if (p instanceof HibernateProxy) {
	            String symbol = p.getExportSheetNamingSymbol();
	            // The symbol is read through the proxy and written onto the implementation, which
	            // then replaces the proxy in the list.
	            p = (Partner) ((HibernateProxy) p).getHibernateLazyInitializer().getImplementation();
	            p.setExportSheetNamingSymbol(symbol);
	            partners.set(i, p);
	        }
	    }
	
	    Collections.sort(partners, UnifiedNameComparator);
	
	    Map<String, Partner> map = new HashMap<String, Partner>();
	    // A symbol counts only if it is capital letters with an optional trailing dot: AB and AB.
	    // both become AB. and reserve AB. Any other symbol is reassigned below.
	    Pattern pattern = Pattern.compile("([A-Z]*)\\.?");
	    for (Partner partner : partners) {
	        String shortName = partner.getExportSheetNamingSymbol();
	        if (shortName == null) {
	            continue;
	        }
	
	        Matcher matcher = pattern.matcher(shortName);
	        if (matcher.matches()) {
	            String letters = matcher.group(1);
	            partner.setExportSheetNamingSymbol(letters + ".");
	            map.put(letters, partner);
	        }
	    }
	
	    int i = (int) 'A';
	    for (int p = 0; p < partners.size(); ) {
	        Partner partner = partners.get(p);
	        // Example: with names sorted X, Y, Z and Y already holding B., X gets A., Y is
	        // skipped, and Z finds B taken and gets C.
	        if (map.containsValue(partner)) {
	            p++;
	            continue;
	        }
	        if (map.containsKey(encodeIntToCapitalLetters(i))) {
	            i++;
	            continue;
	        }
	        partner.setExportSheetNamingSymbol(encodeIntToCapitalLetters(i) + ".");
	        i++;
	        p++;
	    }
	
	    Collections.sort(partners, ExportSheetNamingSymbolComparator);
	}
	
    /**
     * Partners that are null or have no unified name sort after all named ones.
     */
    public static final Comparator<Partner> UnifiedNameComparator = new Comparator<Partner>() {
        public int compare(Partner o1, Partner o2) {
            if ((null == o1 || null == o1.getUnifiedName()) && (null == o2 || null == o2.getUnifiedName())) return 0;
            else if (null == o1 || null == o1.getUnifiedName()) return 1;
            else if (null != o2 && null != o2.getUnifiedName()) return o1.getUnifiedName().compareTo(o2.getUnifiedName());
            else return -1;
        }
    };

    public static final Comparator<Partner> ExportSheetNamingSymbolComparator = new Comparator<Partner>() {
        @Override
        public int compare(Partner p1, Partner p2) {
            return p1.getExportSheetNamingSymbol().compareTo(p2.getExportSheetNamingSymbol());
        }
    };
    
    /**
     * Values below A give an empty string, and values past Z become two letters from the offset to
     * A. For example, 91 has offset 26 and gives AA, 92 gives AB, and 117 has offset 52 and gives
     * BA.
     */
    static String encodeIntToCapitalLetters(int i) {
        if (i < (int)'A') return "";
        else if (i <= (int)'Z') return Character.valueOf((char)i).toString();
        else {
            int firstLetter = (i - (int)'A') / 26 + (int)'A' - 1;
            int secondLetter = (i - (int)'A') % 26 + (int)'A';
            return new String(new char[]{(char)firstLetter, (char)secondLetter});
        }
    }

}
