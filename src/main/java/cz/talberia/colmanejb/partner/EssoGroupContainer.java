/*
 * Holds a single static concurrent string-to-string map that every caller of getContainer shares;
 * nothing here clears it.
 */
package cz.talberia.colmanejb.partner;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EssoGroupContainer {
	
	private static ConcurrentMap<String, String> processedEssoGoupCluids = new ConcurrentHashMap<String, String>();
	
	public static ConcurrentMap<String, String> getContainer() {
		return processedEssoGoupCluids;
	}

}
