package cz.talberia.colmanejb.util;

import cz.talberia.colman.model.modeling.ModelingEntity;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders models so that the most advanced state comes first (activated, approved, proposed,
 * CREATED, then any other or no state), and within one state the latest state change first.
 */
public class ModelingByStateAndStateChangedDateComparator implements Comparator<ModelingEntity> {

	private final Comparator<Date> dateComparator = new NullAwareComparator<Date>(new SelfComparator<Date>());

	@Override
	public int compare(ModelingEntity o1, ModelingEntity o2) {
		int c = Integer.compare(rank(o2.getState()), rank(o1.getState()));
		if (c == 0) {
			c = dateComparator.compare(o2.getStateChangeDate(), o1.getStateChangeDate());
		}
		return c;
	}

	private static int rank(String state) {
		for (ModelingEntity.State s : ModelingEntity.State.values()) {
			if (s.name().equals(state)) {
				return s.ordinal();
			}
		}
		return -1;
	}
}
