/*
 * Holds one achievement as AchievementBuffer.get builds it from the holder's id, state, type,
 * current_steps and total_steps columns. It has no setters, so each entry is fixed once built.
 */
package achievements;

/**
 * One achievement as loaded: state 0 is unlocked, type 0 standard and 1 incremental.
 */
public final class AchievementEntry {
    private final String id;
    private final int state;
    private final int type;
    /**
     * The step counts are kept as stored in the row, and nothing here checks them against each
     * other.
     */
    private final int currentSteps;
    private final int totalSteps;

    public AchievementEntry(String id, int state, int type, int currentSteps, int totalSteps) {
        this.id = id;
        this.state = state;
        this.type = type;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
