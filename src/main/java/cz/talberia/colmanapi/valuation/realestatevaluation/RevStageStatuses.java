package cz.talberia.colmanapi.valuation.realestatevaluation;

/**
 * States of a real-estate evaluation stage (RevStage) and the text stored for each.
 */
public enum RevStageStatuses {
    IN_PROGRESS("IN_PROGRESS"),
    FINISHED("FINISHED");

    private final String text;

    RevStageStatuses(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
