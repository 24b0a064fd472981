/*
 * Holds one conflict as four free-text strings: item type, description, problem and solution. It
 * has no persistence mapping, so the values live only as long as the object.
 */
package cz.talberia.colman.model.valuation;

public class RevItemConflict {

    private String description;

    private String itemType;

    private String problem;

    private String solution;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }
}
