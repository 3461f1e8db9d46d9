/*
 * Checks how Enemy objects from shipped level 0 behave: kind and state read from their names,
 * damage timing, knockback, turning at the ends of a walk, the rotator's danger window, the
 * istukans' frames, the hummer and the attack effect. Each enemy is found by walking the track in
 * 0.05 steps, calling obstaclesAt and then hazardsAt at each step. FixedScale.time is a static
 * clock that the tests set before each update or hit. It also carries over from one test to the
 * next, because only the level is reloaded in @Before.
 */
package MiroNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The enemies of a shipped level, as the level sets them. */
public class EnemyTest {
    private TerrainLevel level;

    @Before
    public void load() throws IOException {
        level = Game.level(0);
    }

    /** The enemy whose name starts so, found along the track. */
    private Enemy enemy(String name) {
        // 14.5 is the length that SceneWriter gives level 0. Only the first hazard found at each
        // step is checked.
        for (float p = 0; p < 14.5f; p += 0.05f) {
            level.obstaclesAt(p);
            Enemy[] here = level.hazardsAt(p);
            // Matching is by prefix, so "enGolem_" matches enGolem_horiz but not enGolemSleep.
            if (here != null && here[0].animName.startsWith(name)) {
                return here[0];
            }
        }
        // If the whole track is walked without a match, the error carries the name that was asked
        // for.
        throw new AssertionError(name);
    }

    @Test
    public void eachKindTakesItsStateFromItsName() {
        String[] names = {"enIstukan1", "enIstukan2", "enGolem_", "enHummer", "enRotator", "enGolemSleep", "enVamp"};
        // These arrays run in parallel with names. enHummer and enRotator get no animation figure.
        int[] kinds = {0, 6, 2, 4, 5, 3, 10};
        int[] states = {0, 0, 2, 1, 3, 2, 2};
        boolean[] figures = {true, true, true, false, false, true, true};
        for (int i = 0; i < names.length; i++) {
            Enemy e = enemy(names[i]);
            assertEquals(names[i], kinds[i], e.enemyKind);
            assertEquals(names[i], states[i], e.state);
            assertEquals(names[i], figures[i], e.animation != null);
        }
        Enemy sleeper = enemy("enGolemSleep");
        assertTrue(sleeper.dead && sleeper.canMove && !sleeper.animated);
        Enemy hummer = enemy("enHummer");
        assertEquals(10 * hummer.walkSpeed, hummer.fastSpeed, 1e-6f);
    }

    @Test
    public void aGolemWithoutItsModelBecomesAVamp() {
        // The model file is renamed so it cannot be found. The finally block renames it back, or
        // later tests would run without the golem model.
        File model = new File(Game.class.getResource("/enGolem.mbac").getPath());
        File aside = new File(model.getPath() + ".aside");
        assertTrue(model.renameTo(aside));
        try {
            Enemy golem = enemy("enGolem_");
            // With its model gone, a golem state turns the enemy into kind 10 and rewrites its
            // name to the vamp's.
            golem.setState("enGolem_horiz_c1");
            assertEquals(10, golem.enemyKind);
            assertEquals("enVamp_horiz_c1", golem.animName);
            assertNotNull(golem.animation);
        } finally {
            aside.renameTo(model);
        }
    }

    @Test
    public void hitsWithin500MsAreIgnoredAndTheThirdKillsAVamp() {
        Enemy vamp = enemy("enVamp");
        // The hit at 1100 comes 100 ms after the one at 1000 and is ignored. The hits at 1600 and
        // 2200 are each 600 ms after the last counted hit, and the one at 2200 is the third.
        int[] times = {1000, 1100, 1600, 2200};
        boolean[] dead = {false, false, false, true};
        for (int i = 0; i < times.length; i++) {
            FixedScale.time = times[i];
            vamp.takeDamage(1, true);
            assertEquals("hit at " + times[i], dead[i], vamp.dead);
        }
        assertEquals("killed", vamp.animation.currentName());
        // This jumps time forward and runs two updates before the next hit. advance() returning -1
        // afterwards is what the assertion takes as not killed again.
        FixedScale.time = 9000;
        vamp.update(0);
        vamp.update(0);
        vamp.takeDamage(1, true);
        assertEquals("a dead vamp is not killed again", -1, vamp.animation.advance());

        Enemy istukan = enemy("enIstukan1");
        // This gives five hits 600 ms apart, each past the 500 ms gap, and the istukan still
        // lives.
        for (int t = 3000; t < 6000; t += 600) {
            FixedScale.time = t;
            istukan.takeDamage(1, true);
        }
        assertFalse("enemies that move on their own take no damage", istukan.dead);
    }

    @Test
    public void knockbackStaysWithinTheEnemyWalk() {
        Enemy vamp = enemy("enVamp");
        FixedScale.time = 1000;
        vamp.lastUpdate = 1000;
        // The vamp starts 0.05 short of maxPosition, and the push from the front ends exactly at
        // maxPosition.
        vamp.position = vamp.maxPosition - 0.05f;
        vamp.takeDamage(1, true);
        assertEquals(vamp.maxPosition, vamp.position, 0);
        FixedScale.time = 1600;
        vamp.lastUpdate = 1600;
        vamp.takeDamage(1, false);
        // A hit from behind moves the vamp back 0.15 from maxPosition.
        assertEquals("hit from behind", vamp.maxPosition - 0.15f, vamp.position, 1e-5f);
    }

    @Test
    public void golemSleepsUntilTheHeroIsPastIt() {
        Enemy golem = enemy("enGolemSleep");
        FixedScale.time = 40;
        // The argument is the hero's track position. At 0.1 past the golem it stays asleep, and at
        // 0.2 past it wakes but cannot yet move.
        golem.update(golem.position + 0.1f);
        assertTrue(golem.dead);
        golem.update(golem.position + 0.2f);
        assertFalse(golem.dead);
        assertFalse(golem.canMove);
        // This runs about 36 updates, 40 ms apart, up to 1460 ms.
        for (int t = 80; t < 1500; t += 40) {
            FixedScale.time = t;
            golem.update(golem.position + 0.2f);
        }
        assertEquals("awake, it walks", "move", golem.animation.currentName());
        assertTrue(golem.animated);
    }

    /**
     * Two quaternions are the same rotation when the absolute value of their dot product is 1. The
     * absolute value also accepts q and -q.
     */
    private static void assertTurned(float yaw, float[] quaternion) {
        float[] expected = Geometry.eulerToQuat(0, yaw, 0);
        float dot = 0;
        for (int i = 0; i < 4; i++) {
            dot += expected[i] * quaternion[i];
        }
        assertEquals("turned " + yaw, 1, Math.abs(dot), 0.01f);
    }

    @Test
    public void aWalkerTurnsAroundAtTheEndOfItsWalk() {
        Enemy vamp = enemy("enVamp");
        FixedScale.time = 1000;
        // Only 10 ms pass, which is enough to move the vamp from 0.005 above minPosition to its
        // end and start the turn.
        vamp.lastUpdate = 990;
        vamp.position = vamp.minPosition + 0.005f;
        vamp.update(0);
        assertFalse(vamp.facingLeft);
        FixedScale.time = 1250;
        vamp.update(0);
        // The vamp has turned 90 degrees 250 ms later, and has turned 180 degrees by 1600.
        assertTurned(90, vamp.animation.transform.getQuaternion());
        FixedScale.time = 1600;
        vamp.update(0);
        assertTurned(180, vamp.animation.transform.getQuaternion());
    }

    @Test
    public void rotatorIsDangerousOnlyNearHeadings0And180() {
        Enemy rotator = enemy("enRotator");
        float[] headings = {355, 5, 90, 175, 185, 270};
        // The rotator is dead, meaning harmless, at 90 and 270 degrees. It is live within 5
        // degrees of 0 and 180.
        boolean[] dead = {false, false, true, false, false, true};
        for (int i = 0; i < headings.length; i++) {
            rotator.heading = headings[i];
            // Setting lastUpdate to the current time means update sees no time pass, so the
            // heading is checked as it was set.
            rotator.lastUpdate = FixedScale.time;
            rotator.update(0);
            assertEquals("heading " + headings[i], dead[i], rotator.dead);
        }
    }

    @Test
    public void istukansShowAndAttackOnTheirFramesOnly() {
        Enemy first = enemy("enIstukan1");
        Enemy second = enemy("enIstukan2");
        float y = FixedScale.camera.pose.getPosition()[1];
        // at 0.24 action frames a ms, model frame 5 of the first and 14 of the second
        FixedScale.time = 2100;
        first.update(0);
        second.update(0);
        assertTrue(first.visible && second.visible);
        Attack attack = first.attackEffect;
        assertTrue(attack.active && second.attackEffect.active);
        FixedScale.time = 2350;
        FixedScale.camera.updateSway(y);
        // The sway is read 250 ms after the attack began. The camera's y has risen 0.025, give or
        // take 0.002.
        assertEquals("the attack shakes the camera", 0.025f, FixedScale.camera.pose.getPosition()[1] - y, 0.002f);

        // Going back to 2200 while the attack is still on keeps the same Attack object.
        FixedScale.time = 2200;
        first.update(0);
        assertSame("no new attack while one is on", attack, first.attackEffect);
        FixedScale.time = 3000;
        first.update(0);
        second.update(0);
        // By 3000 both istukans are past their visible frames.
        assertFalse(first.visible || second.visible);
    }

    @Test
    public void hummerRisesFastAndShakesTheCameraAtTheTop() {
        Enemy hummer = enemy("enHummer");
        FixedScale.time = 40;
        // At the bottom of its path the hummer switches to fastSpeed, and at the top it switches
        // back to walkSpeed.
        hummer.update(0);
        assertEquals("turned at the bottom", hummer.fastSpeed, hummer.speed, 0);
        float y = FixedScale.camera.pose.getPosition()[1];
        FixedScale.time = 200;
        hummer.update(0);
        assertEquals("turned at the top", hummer.walkSpeed, hummer.speed, 0);
        FixedScale.time = 450;
        FixedScale.camera.updateSway(y);
        assertEquals(0.025f, FixedScale.camera.pose.getPosition()[1] - y, 0.002f);
    }

    @Test
    public void attackDrawsItsEffectUntilItsTimeIsOver() {
        Enemy first = enemy("enIstukan1");
        FixedScale.time = 2100;
        first.update(0);
        Game.Recorder g = new Game.Recorder();
        FixedScale.time = 2140;
        first.attackEffect.draw(g, FixedScale.camera, new float[] {10, 0, 0});
        // Drawn 40 ms after the attack starts, nothing is recorded yet.
        assertTrue("not before its delay", g.vertices.isEmpty());
        FixedScale.time = 2500;
        first.attackEffect.draw(g, FixedScale.camera, new float[] {10, 0, 0});
        assertSame(Attack.effectMeshes[1].getVertices(), g.vertices.get(0));
        // The effect mesh is placed at the given point, raised 0.1 in y.
        assertArrayEquals(new float[] {10, 0.1f, 0}, Attack.effectMeshes[1].pose.getPosition(), 1e-6f);
        // At 750 ms after the start, the attack turns itself off and adds no draw, so the count
        // stays at 1.
        FixedScale.time = 2100 + 750;
        first.attackEffect.draw(g, FixedScale.camera, new float[] {10, 0, 0});
        assertFalse(first.attackEffect.active);
        assertEquals(1, g.vertices.size());
    }
}
