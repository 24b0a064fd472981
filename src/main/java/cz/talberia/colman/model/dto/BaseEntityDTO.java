package cz.talberia.colman.model.dto;

/** Base of the detached copies of entities kept in modeling snapshots. */
public abstract class BaseEntityDTO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
