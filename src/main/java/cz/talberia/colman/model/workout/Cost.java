package cz.talberia.colman.model.workout;

import javax.persistence.*;

@Entity
public class Cost extends cz.talberia.colman.model.workout.CostAndRevenue {

    private static final long serialVersionUID = 1L;
}
