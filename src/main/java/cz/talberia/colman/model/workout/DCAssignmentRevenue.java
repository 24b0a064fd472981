package cz.talberia.colman.model.workout;

import javax.persistence.*;

@Entity
public class DCAssignmentRevenue extends cz.talberia.colman.model.workout.DCCostAndRevenue {

    private static final long serialVersionUID = 1L;
}
