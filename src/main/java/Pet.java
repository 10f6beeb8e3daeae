import javax.microedition.lcdui.Graphics;

/**
 * A pet hatched from a pet item. Its stats follow a monster kind ([12] level, [13] kind) and
 * add [11] experience per level, [15] icon, [16] experience, [18] skill points, [19] power.
 * The active pet follows the hero and fights the monsters in front of it.
 */
public final class Pet extends Actor {
    public Companion[] skills = new Companion[3];
    private Companion learned = null;
    private Hero owner = null;

    public static final Pet create(Hero owner, byte number, short icon) {
        Pet pet = new Pet();
        pet.owner = owner;
        pet.loadTemplate(GameData.petTemplates[number]);
        pet.initActor();
        pet.stats = new short[20];
        pet.levelTo((short)1);
        pet.stats[15] = icon;
        // The pet starts with attribute 128, the same flag despawn sets.
        pet.addAttribute(128);
        return pet;
    }

    private void levelTo(short level) {
        short[] base = getBaseStats(level, data[33]);
        System.arraycopy(base, 0, stats, 0, base.length);
        // Power [19] restarts from base stat [4] at every level.
        stats[19] = stats[4];
    }

    public final void addExperience(short amount) {
        stats[16] += amount;
        // One gain can cross several levels, each giving a skill point. Past level 99, experience
        // only piles up. If [11] stays 100, then 30 plus 250 gives two levels and 80 left.
        while (stats[16] >= stats[11] && stats[12] < 99) {
            stats[16] -= stats[11];
            levelTo((short)(stats[12] + 1));
            stats[18]++;
        }
    }

    public final void spawn() {
        startTurn((short)0);
    }

    /** Leaves the map; the game loop takes an actor with attribute 128 out of Game.actors. */
    public final void despawn() {
        removeAttribute(16);
        addAttribute(128);
    }

    /** Leaves the hero's pet slots, for storage; it keeps its skills and owner. */
    public final void dispose() {
        // Only the pending skill is dropped; slots and owner stay.
        learned = null;
    }

    public final void learnSkill(int id) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == null) {
                // No duplicate check here; when all three slots are full, the skill is dropped.
                skills[i] = new Companion(id);
                return;
            }
        }
    }

    /** Takes a skill from the shop when a slot is free and it is not known yet. */
    public final boolean learn(byte id) {
        int free = -1;
        // Walking down leaves free at the lowest empty slot, while every slot is still checked;
        // values[4] is compared as the skill id.
        for (int i = skills.length - 1; i >= 0; i--) {
            if (skills[i] == null) free = i;
            else if (skills[i].values[4] == id) return false;
        }
        if (free < 0) return false;
        learned = skills[free] = new Companion(id);
        return true;
    }

    /** The skill just learned works on the hero at once. */
    public final void commit() {
        // Applies once per learn; learned is cleared either way.
        if (learned != null && owner != null) learned.useOn(owner);
        learned = null;
    }

    /** Idle: attack a monster in reach, go for one near by, or catch up with the hero. */
    public final void dispatchPendingAction() {
        Actor enemy = nearestEnemy();
        if (enemy != null) {
            setFacing(directionTo(enemy));
            if (Util.intersects(getAttackBox(), enemy.getHitBox())) {
                startTurn((short)5);
                return;
            }
        }
        // The pet follows when more than 48 away, and aiMove stops it within 32, so it does not
        // start and stop at one distance.
        if (enemy != null || distance(owner) > 48) {
            startTurn((short)1);
            goToward(enemy != null ? enemy : owner);
        }
    }

    public final void aiMove() {
        Actor enemy = nearestEnemy();
        if (enemy != null ? Util.intersects(getAttackBox(), enemy.getHitBox()) : distance(owner) < 32) {
            startTurn((short)0);
        } else if (phase % 4 == 0 || !canMove(data[15])) {
            goToward(enemy != null ? enemy : owner);
        }
    }

    /** Faces the way to the goal, round an obstacle on the other axis; stops when both are shut. */
    private void goToward(Actor goal) {
        short way = directionTo(goal);
        if (!canMove(way)) {
            int dx = goal.data[8] - data[8], dy = goal.data[9] - data[9];
            // Directions 0 and 1 move along x (0 toward smaller x), 2 and 3 along y (2 toward
            // smaller y). A blocked x move tries y, and the reverse.
            way = (short)(way < 2 ? (dy < 0 ? 2 : 3) : (dx < 0 ? 0 : 1));
        }
        if (canMove(way)) {
            if (way != data[15]) setFacing(way);
        } else {
            startTurn((short)0);
        }
    }

    private int distance(Actor a) {
        // Manhattan distance.
        return Math.abs(a.data[8] - data[8]) + Math.abs(a.data[9] - data[9]);
    }

    public final void finishTurn() {
        // Damage lands only on the key frame, and only if the target is still in reach then.
        if (isKeyFrame()) {
            Actor enemy = nearestEnemy();
            if (enemy != null && Util.intersects(getAttackBox(), enemy.getHitBox())) strike(enemy);
        }
        if (isAnimationDone()) startTurn((short)0);
    }

    /** The nearest monster within 96 pixels that can still be hit. */
    private Actor nearestEnemy() {
        Actor best = null;
        // Index 0 is skipped. A monster counts while it has attribute 8 and its data[3] is not 8.
        for (int i = 1; i < Game.actors.length; i++) {
            Actor a = Game.actors[i];
            if (a instanceof MonsterTurn && a.hasAttribute(8) && a.data[3] != 8 && distance(a) < 96
                    && (best == null || distance(a) < distance(best))) best = a;
        }
        return best;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        paintEffects(g, x, y);
    }
}
