/*
 * Exercises combat on a new game with the loop stopped. It covers melee kills and their rewards,
 * the fire combo and held-fire spin, a chasing monster, the boss's chained tiers, death and
 * revive, the hit and damage formulas, experience and gold on a kill, counters, and play-time
 * achievements. The tests use actors[1] as the slime and actors[5] as the boss. They move monsters
 * next to the hero with setPosition and set their facing or turn so that a hit lands within a few
 * frames. Random results are checked as counts over many trials against wide bounds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Fights, monsters, rewards, death and revive, achievements. */
public class FightTest {
    /**
     * Puts actors[1] dx pixels to the right of the hero on the same row and returns it, so one
     * call both places the slime and hands it back.
     */
    private static MonsterTurn slimeBeside(Hero hero, int dx) {
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        m.setPosition((short)(hero.data[8] + dx), hero.data[9]);
        return m;
    }

    @Test
    public void theHeroKillsAMonsterAndIsPaid() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.setFacing((short)1);
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        int exp = hero.stats[15] + (hero.stats[12] << 16), kills = Achievements.progress[1];
        // Each round moves the slime back beside the hero, restarts it on turn 0 and strikes once.
        // The loop stops when its state data[3] reaches 8 or after 20 rounds.
        for (int i = 0; i < 20 && m.data[3] != 8; i++) {
            slimeBeside(hero, 20).setFacing((short)1);
            m.startTurn((short)0);
            Emu.press(-5);
            Emu.run(6);
            if (i == 0) assertTrue("hit and knocked back", m.stats[0] < m.stats[1] && (m.data[3] == 6 || m.data[3] == 8));
            Emu.run(6);
        }
        assertEquals(8, m.data[3]);
        // The target panel id must be the slime's own id, data[1].
        assertEquals("the boss bar or target panel follows the last hit", m.data[1], Actor.targetId);
        // Sixty frames let the dead slime be removed and paid for. Experience is compared as
        // stats[15] plus stats[12] shifted left 16 bits, so a level-up that resets stats[15] still
        // counts as a gain.
        Emu.run(60);
        assertNull("removed", Game.actors[1]);
        assertTrue("experience", hero.stats[15] + (hero.stats[12] << 16) > exp);
        assertEquals(1, hero.killCounts[1]);
        assertEquals(kills + 1, Achievements.progress[1]);
        assertTrue("resources", hero.resources[0] > 0);
    }

    @Test
    public void firePressedInTheWindowChainsAndHeldFireSpins() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        hero.setFacing((short)1);
        MonsterTurn m = slimeBeside(hero, 20);
        int highest = 0;
        for (int i = 0; i < 4; i++) {
            // The slime's hp is refilled to 30000 each round so it never dies. The inner loop
            // waits up to 20 frames for the hero to return to state 0 before the next press, which
            // must give charge levels 1, 2 and 3.
            m.stats[0] = m.stats[1] = 30000;
            m.setFacing((short)1);
            Emu.press(-5);
            highest = Math.max(highest, hero.chargeLevel);
            for (int t = 0; t < 20 && hero.data[3] != 0; t++) Emu.run(1);
        }
        assertEquals("charge levels 1, 2, 3 in the combo window", 3, highest);
        Emu.noMonsters();
        Emu.run(30);
        // Fire held for 20 frames without release must put the hero in state 11.
        Game.canvas.keyPressed(-5);
        Emu.run(20);
        assertEquals("held fire spins", 11, hero.data[3]);
        Game.canvas.keyReleased(-5);
    }

    @Test
    public void aMonsterChasesAndHurtsTheHero() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // autoHeal is off so that no potion restores the lost hp. The slime starts 60 pixels away
        // and has up to 300 frames to reach and hurt the hero.
        hero.autoHeal = false;
        MonsterTurn m = slimeBeside(hero, 60);
        m.setFacing((short)0);
        int hp = hero.stats[0];
        for (int i = 0; i < 300 && hero.stats[0] == hp; i++) Emu.run(1);
        assertTrue(hero.stats[0] < hp);
    }

    @Test
    public void theBossChainsItsAttacks() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        MonsterTurn boss = (MonsterTurn)Game.actors[5];
        boss.setPosition((short)(hero.data[8] + 30), hero.data[9]);
        boss.setFacing((short)0);
        boss.data[27] = 100; // its own pick of a tier always gives 0
        int highest = 0;
        // Over 400 frames, the highest chargeLevel seen while the boss is in state 5 is kept. A
        // value of 1 or more shows it chained beyond its first tier.
        for (int i = 0; i < 400; i++) {
            Emu.run(1);
            if (boss.data[3] == 5) highest = Math.max(highest, boss.chargeLevel);
        }
        assertTrue("chained past the first tier", highest >= 1);
    }

    @Test
    public void theDeadHeroIsRevivedWhileLivesLast() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        // A loss of 30000 hp and turn 8 kill the hero. After 40 frames the game is in state 4, and
        // one fire press revives the hero at full hp with remainingLives at 2.
        hero.changeHp((short)-30000);
        hero.startTurn((short)8);
        Emu.run(40);
        assertEquals(4, Game.state);
        Emu.press(-5);
        assertEquals(3, Game.state);
        assertEquals(hero.stats[1], hero.stats[0]);
        assertEquals(2, Hero.remainingLives);
    }

    @Test
    public void hitChanceIsClampedAndDamageHasAFloor() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        MonsterTurn m = slimeBeside(hero, 20);
        // In hero state 5, facing 1, with stats[10] and stats[8] at 0 and the monster's stats[9]
        // at 100, the hit chance sits at its clamped floor. Out of 2000 swings, 450 to 800 must
        // land, around 30 in 100.
        hero.data[3] = 5;
        hero.data[15] = 1;
        hero.stats[10] = 0;
        hero.stats[8] = 0;
        m.stats[9] = 100;
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            m.data[15] = 0;
            m.stats[0] = m.stats[1] = 30000;
            if (hero.attackUnit(m, (byte)0)) hits++;
        }
        assertTrue("about 30 in 100 hit, got " + hits, hits > 450 && hits < 800);
        // Worked damage: attack stats[4] = 80 against defence 10000 falls to the floor of 80 / 8 =
        // 10, plus 1 as monsters take it, so 11. With stats[8] = 100 every hit is critical, and 10
        // doubles to 20, plus 1, so 21.
        hero.stats[4] = 80;
        m.stats[5] = 10000;
        m.data[15] = 1;
        m.stats[0] = 30000;
        hero.chargeLevel = 0;
        hero.attackUnit(m, (byte)0);
        assertEquals("an eighth of the attack, one more as monsters take it", 30000 - 11, m.stats[0]);
        hero.stats[8] = 100;
        m.stats[0] = 30000;
        hero.attackUnit(m, (byte)0);
        assertEquals("a critical hit doubles it", 30000 - 21, m.stats[0]);
    }

    @Test
    public void experienceShrinksWithTheLevelGapAndMoneyIsPaidOnARoll() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        MonsterTurn m = (MonsterTurn)Game.actors[1];
        // Experience 40 at a level gap of 3 pays 40 - 15 = 25, and a gap of 8 pays nothing.
        // stats[11] is raised to 1000 so that the gain stays in stats[15].
        m.stats[11] = 40;
        m.stats[12] = (short)(hero.stats[12] - 3);
        hero.stats[15] = 0;
        hero.stats[11] = 1000;
        m.applyHitResults();
        assertEquals(40 - 15, hero.stats[15]);
        m.stats[12] = (short)(hero.stats[12] - 8);
        m.applyHitResults();
        assertEquals("nothing at a gap of eight", 25, hero.stats[15]);
        // With data[35] at -1, a kill pays nothing or else from the monster's level up to 34 more.
        // Over 200 kills, between 30 and 110 must pay.
        m.data[35] = -1;
        int paid = 0;
        for (int i = 0; i < 200; i++) {
            int gold = hero.gold;
            m.applyHitResults();
            int got = hero.gold - gold;
            if (got != 0) paid++;
            assertTrue("nothing, or its level plus a roll under 35", got == 0 || got >= m.stats[12] && got < m.stats[12] + 35);
        }
        assertTrue("about 35 kills in 100 pay, got " + paid, paid > 30 && paid < 110);
    }

    @Test
    public void aCounterCostsTheMonsterItsBudget() throws Exception {
        Emu.newGame();
        Hero hero = Game.hero;
        MonsterTurn boss = (MonsterTurn)Game.actors[5];
        // With the hero's equipFlags at 4 and attack 9, boss.absorbs succeeds and takes 5 of the
        // boss's 10 mp. Once the hero's flags equal the boss's, absorbs returns false.
        hero.equipFlags = 4;
        boss.mp = 10;
        hero.stats[4] = 9;
        boss.data[43] = 1;
        assertTrue(boss.absorbs(hero));
        assertEquals(5, boss.mp);
        hero.equipFlags = boss.equipFlags;
        assertFalse("a weapon that shares the boss's bits is not countered", boss.absorbs(hero));
    }

    @Test
    public void playTimeUnlocksOneTierACall() throws Exception {
        Emu.newGame();
        // Progress and the first four tiers are reset first. Adding 20000000 unlocks tier 0 only
        // and pays 20 resources, and tier 1 unlocks only on the next call, even one that adds a
        // single point.
        Achievements.progress[0] = 0;
        for (int i = 0; i < 4; i++) Achievements.unlocked[i] = false;
        int resources = Game.hero.resources[0];
        Achievements.addProgress((byte)0, 20000000);
        assertTrue(Achievements.unlocked[0]);
        assertFalse(Achievements.unlocked[1]);
        assertEquals(resources + 20, Game.hero.resources[0]);
        Achievements.addProgress((byte)0, 1);
        assertTrue(Achievements.unlocked[1]);
    }
}
