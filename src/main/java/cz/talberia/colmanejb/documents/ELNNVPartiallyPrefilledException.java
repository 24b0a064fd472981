/*
 * Checked subtype of ELNNVNotPrefilledException that carries a string-keyed map of pledger sets
 * and date sets. A handler catching the parent type can still reach the partial data.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.partner.RealEstatePledger;

import hu.appello.webdp.util.Pair;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ELNNVPartiallyPrefilledException extends ELNNVNotPrefilledException{
	
	private static final long serialVersionUID = 1L;
	private final Map<String,Pair<Set<RealEstatePledger>,Set<Date>>> partialResult;
	
	public ELNNVPartiallyPrefilledException(Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> partialResult){
		super();
		// The map reference is stored as given, without a copy.
		this.partialResult = partialResult;
	}

	public Map<String, Pair<Set<RealEstatePledger>, Set<Date>>> getPartialResult() {
		return partialResult;
	}

}
