package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** Loading a level, and the queries play makes of it. */
public class TerrainLevelTest {

    @Test
    public void shippedLevelLoadsLightsBindsAndUnloads() throws IOException {
        FixedScale game = Game.start();
        game.state = 1;
        TerrainLevel level = new TerrainLevel(game);
        level.load("/level1.scn", Game.path("camera1"), Game.path("track1"));
        // Load advances progress once more than progressTotal, so one step past the total means
        // none was skipped.
        assertEquals("every load step ran", FixedScale.progressTotal + 1, game.progress);
        assertNotNull(FixedScale.sky);
        assertNotNull(Attack.effectMeshes[1]);
        level.loadLight("/light.scn");
        level.bindGame(game);
        assertEquals("a step a chunk of the 12 unit path", 13, FixedScale.progressTotal);
        // bindGame leaves progress at 13, which is one per chunk of the 12 unit path plus one.
        assertEquals(13, game.progress);
        assertEquals("no error shown", 1, game.state);

        // This selects the chunk at 10.6 so that hazardsAt can return its vampire.
        level.obstaclesAt(10.6f);
        Enemy vamp = level.hazardsAt(10.6f)[0];
        assertNotNull(vamp.animation);
        // Unload must drop enemy animations and the shared static texture, not just the level's
        // own fields.
        level.unload();
        assertNull(vamp.animation);
        assertNull(TerrainLevel.texture);
    }

    /** A scene of boxes stacked at distance 5 of level 0's track, and a few triangles more. */
    private static boolean loads(int boxes, int triangles) throws IOException {
        // The box spans 0.4 units across x and z and is 0.2 units high, so stacking at i * 0.2
        // puts the boxes on top of each other.
        SceneWriter scene = new SceneWriter("tex").box("stone", -0.2f, 0.2f, 0, 0.2f, -0.2f, 0.2f);
        // The pad is a single triangle, so each placement adds exactly one triangle.
        scene.mesh("pad", new float[][] {{0, 0, 0}, {0.1f, 0, 0}, {0, 0.1f, 0}}, new int[][] {{0, 1, 2}}, new int[][] {{0, 0, 4096}});
        for (int i = 0; i < boxes; i++) {
            scene.place("stone_c" + i, 5, i * 0.2f, 0, 0);
        }
        for (int i = 0; i < triangles; i++) {
            scene.place("pad_c" + i, 5, 0, 0.5f, 0);
        }
        Game.resource("stack.scn", scene.bytes(2));
        FixedScale game = Game.start();
        game.state = 1;
        new TerrainLevel(game).load("/stack.scn", Game.path("camera0"), Game.path("track0"));
        // The state stays 1 only if load raised no error.
        return game.state == 1;
    }

    @Test
    public void aChunkLayerHoldsAtMost254Triangles() throws IOException {
        assertTrue(loads(21, 2));
        // With 21 boxes, going from 2 to 3 extra triangles is the step that crosses the per-layer
        // limit.
        assertFalse("the error is shown and the map comes back", loads(21, 3));
    }

    @Test
    public void aMovingObstacleOffThePathIsLeftOutAndAStaticItemIsDrawn() throws IOException {
        SceneWriter scene = SceneWriter.levelMeshes().box("rock_vert", -0.1f, 0.1f, 0, 0.2f, -0.1f, 0.1f);
        scene.box("bo", -0.1f, 0.1f, 0, 0.2f, -0.1f, 0.1f);
        for (int i = 0; i < 8; i++) {
            // Ground is placed every 2 units, from 0 to 14, along level 0's track.
            scene.place("ground_c" + i, i * 2, 0, 0, 0);
        }
        // rock_vert sits 9 units up, far from the path, while bo sits on it at distance 2.
        scene.place("rock_vert_c1", 4, 0, 9, 0).place("bo_c1", 2, 0, 0, 0);
        Game.resource("odd.scn", scene.bytes(2));
        FixedScale game = Game.start();
        game.state = 1;
        TerrainLevel level = new TerrainLevel(game);
        level.load("/odd.scn", Game.path("camera0"), Game.path("track0"));
        assertEquals("no error shown", 1, game.state);
        level.bindGame(game);
        level.obstaclesAt(2);
        assertEquals(1, level.itemsAt(2).length);
        // Index 1 of the array renderChunk returns counts the items drawn in the chunk.
        assertEquals("the item is drawn", 1, level.renderChunk(new Game.Recorder(), FixedScale.camera, 2, true)[1]);
    }

    @Test
    public void wrongSceneVersionIsShownAndTheMapComesBack() throws IOException {
        Game.resource("v9.scn", new SceneWriter("tex").bytes(9));
        FixedScale game = Game.start();
        game.state = 1;
        new TerrainLevel(game).load("/v9.scn", Game.path("camera0"), Game.path("track0"));
        assertEquals(0, game.state);
    }

    @Test
    public void obstaclesAtSelectsTheChunkAndPutsTheHighestFirst() throws IOException {
        TerrainLevel level = Game.level(0);
        Character[] under = level.obstaclesAt(4.5f);
        assertEquals("ledge over ground", 2, under.length);
        // At 4.5 the ledge has depth 0.3 and the ground 0, so the higher surface comes first.
        assertEquals(0.3f, under[0].depthAt(4.5f), 0.01f);
        assertEquals(0, under[1].depthAt(4.5f), 0.01f);
        assertNull("the golem is not in chunk 4", level.hazardsAt(13));
        level.obstaclesAt(13);
        // The golem's range covers 13 but not 13.2.
        assertEquals("enGolem_horiz_c1", level.hazardsAt(13)[0].animName);
        assertNull("ranges end before their upper bound", level.hazardsAt(13.2f));
    }

    @Test
    public void findGateFindsCheckPointAndExitAtTheHeroHeight() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(5.5f);
        assertEquals(3, level.findGate(5.5f, 0).kind);
        // A hero 0.4 below the gate's base still overlaps it.
        assertEquals("the hero's head inside", 3, level.findGate(5.5f, -0.4f).kind);
        assertNull("above it", level.findGate(5.5f, 1.2f));
        assertNull("past it", level.findGate(5.75f, 0));
        assertNull("ground is no check point", level.findGate(3, 0));
        level.obstaclesAt(9);
        assertEquals(4, level.findGate(9, 0).kind);
    }

    @Test
    public void itemsAreCollectedUntilTheLevelIsBoundAgain() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(2.5f);
        Item[] items = level.itemsAt(2.5f);
        assertEquals(1, items.length);
        level.collect(items[0]);
        assertNull(level.itemsAt(2.5f));
        // Binding a game restores every collected item.
        level.bindGame(Game.start());
        assertEquals(1, level.itemsAt(2.5f).length);
    }

    @Test
    public void visibleHazardsLeaveOutSleepingAndHiddenEnemies() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(7);
        Enemy golem = level.hazardsAt(7)[0];
        assertEquals(3, golem.enemyKind);
        // Time is in milliseconds, so 40 is a short step of update.
        FixedScale.time = 40;
        level.update(7);
        Enemy[] seen = level.visibleHazards();
        assertTrue(seen.length > 0);
        for (Enemy e : seen) {
            // Kinds 3, 0 and 6 must never appear among the visible hazards.
            assertTrue(e.animName, e.enemyKind != 3 && e.enemyKind != 0 && e.enemyKind != 6);
        }
    }

    @Test
    public void updateMovesTheEnemiesAndItemsOfTheChunk() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(2.5f);
        Enemy vamp = level.hazardsAt(2.5f)[0];
        float start = vamp.getRange()[0];
        FixedScale.time = 200;
        level.update(2.5f);
        // 200 ms at one unit a second gives 0.2 units of movement.
        assertEquals("walks left at a unit a second", start - 0.2f, vamp.getRange()[0], 0.001f);

        level.obstaclesAt(1.5f);
        Item item = level.itemsAt(1.5f)[0];
        FixedScale.time = 1000;
        level.update(1.5f);
        // 1000 ms at 90 degrees a second gives a 90 degree turn.
        assertEquals("turns at 90 degrees a second", 90, item.heading, 0.01f);
    }

    @Test
    public void updateTrackingCastsShadowsFromLightsNearTheHero() throws IOException {
        TerrainLevel level = Game.level(0);
        level.obstaclesAt(6);
        // The camera stands 1 unit up and 4 units to the side of distance 6 on the track.
        FixedScale.camera.pose.setPose(new float[] {6, 1, 4}, new float[] {0, 0, 0, 1});
        level.updateTracking(new float[] {6, 0, 0}, 0, true);
        Game.Recorder g = new Game.Recorder();
        level.renderChunk(g, FixedScale.camera, 6, true);
        assertEquals("the shadow straight ahead of the light is drawn twice", 2, g.drawn(1));
        assertEquals("fire at the light", 1, g.drawn(2));

        // Raising the hero to height 2 puts the light out of range, so no shadow or fire is drawn.
        level.updateTracking(new float[] {6, 2, 0}, 0, true);
        g = new Game.Recorder();
        level.renderChunk(g, FixedScale.camera, 6, true);
        assertEquals("the light is too far below", 0, g.drawn(1) + g.drawn(2));
    }
}
