/** The tasks of the help menu. */
public final class TaskTable {
    public String title;
    public String description;
    /** 99 means done but not handed in. */
    public byte state;
    /** The monster kind to defeat and how many (Hero.killCounts). */
    public byte kind;
    public byte goal;

    public TaskTable(String title, String description, int state, int kind, int goal) {
        this.title = title;
        this.description = description;
        this.state = (byte)state;
        this.kind = (byte)kind;
        // Stored as bytes, so values above 127 wrap negative.
        this.goal = (byte)goal;
    }

    /**
     * The order here is the task id used by SaveData.flags and the reward list.
     */
    public static final TaskTable[] tasks = {
        new TaskTable("初入草原", "学会走路和攻击，击败1只史莱姆", 0, 1, 1),
        new TaskTable("清理史莱姆", "击败4只史莱姆", 0, 1, 4),
        new TaskTable("挑战首领", "击败草原深处的石像首领", 0, 2, 1),
    };
}
