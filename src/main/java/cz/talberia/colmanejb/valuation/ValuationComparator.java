/*
 * Orders evaluations by the date each evaluation finished, or by its creation time when no finish
 * date is set, earliest first.
 */
package cz.talberia.colmanejb.valuation;

import cz.talberia.colman.model.valuation.Evaluation;

import java.util.Comparator;
import java.util.Date;

public class ValuationComparator implements Comparator<Evaluation> {

    @Override
    public int compare(Evaluation o1, Evaluation o2) {
        if(null == o1 && o2 == null) return 0;
        // Null evaluations sort after non-null ones, so an ascending sort puts them at the end.
        if( null == o1) return 1;
        if( null == o2) return -1;

        Date date1 = (null == o1.getEvaluationFinishedDate()) ? o1.getCreateTime() : o1.getEvaluationFinishedDate();
        Date date2 = (null == o2.getEvaluationFinishedDate()) ? o2.getCreateTime() : o2.getEvaluationFinishedDate();

        return date1.compareTo(date2);
    }
}
