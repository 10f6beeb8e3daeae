/** The tasks of the help menu. */
public final class TaskTable {
    public String title;
    public String description;
    /** 99 means done but not handed in. */
    public byte state;

    public TaskTable(String title, String description, int state) {
        this.title = title;
        this.description = description;
        this.state = (byte)state;
    }

    public static final TaskTable[] tasks = {
        new TaskTable("初入草原", "跟着教学学会走路和攻击", 0),
        new TaskTable("清理史莱姆", "击败4只史莱姆", 0),
        new TaskTable("挑战首领", "击败草原深处的石像首领", 0),
    };
}
