/** The progress flags and the task states of the game. */
public final class SaveData {
    public static byte[] flags = new byte[160];
    /** Per task: its reward text. */
    private static final String[] rewards = {"金币100", "金币500、资源50", "金币2000、兑换券1"};

    /** A task is finished when its story flag (flags[task]) has reached 1 or its kills are done. */
    public static final int[] activeTaskIds() {
        return taskIds(false);
    }

    public static final int[] finishedTaskIds() {
        return taskIds(true);
    }

    private static int[] taskIds(boolean finished) {
        int n = 0;
        // Two passes, count then fill, so the array is exactly sized; no match gives a zero-length
        // array.
        for (int i = 0; i < TaskTable.tasks.length; i++) if (isFinished(i) == finished) n++;
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < TaskTable.tasks.length; i++) if (isFinished(i) == finished) ids[n++] = i;
        return ids;
    }

    private static boolean isFinished(int id) {
        TaskTable task = TaskTable.tasks[id];
        // && binds tighter than ||. The flag alone finishes a task; kills count only while a hero
        // with kill counts exists.
        return flags[id] >= 1 || Game.hero != null && Game.hero.killCounts != null
                && Game.hero.killCounts[task.kind] >= task.goal;
    }

    public static final String taskReward(int id) {
        // rewards shares the index of TaskTable.tasks, so both need the same length.
        return rewards[id];
    }
}
