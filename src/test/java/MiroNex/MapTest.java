/*
 * Drives the canvas from Game.start, which begins on the level map in state 0, into play in state
 * 2. It uses keyPressed, keyReleased and tick, then reads pixels and fields. Key events only set
 * flags, and tick acts on them. tickUntil moves the static clock 40 ms a tick, so enemy timing
 * runs on game time.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The start: the level map, then play until the exit, a catch or the soft key. */
public class MapTest {
    private FixedScale canvas;

    @Before
    public void start() throws IOException {
        canvas = Game.start();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte and leaves RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mapShowsTheMarkersOfMapGeo() {
        Image image = Image.createImage(FixedScale.screenWidth, FixedScale.screenHeight);
        canvas.paint(image.getGraphics());
        assertEquals("selection on level 0", 0xF0E020, pixel(image, 40, 150));
        assertEquals("reached point of level 0", 0x30C030, pixel(image, 70, 135));
        assertEquals("level 1 not reached", 0x808080, pixel(image, 130, 90));
    }

    @Test
    public void selectionStaysWithinReachedLevels() {
        int up = canvas.getKeyCode(Canvas.UP);
        int down = canvas.getKeyCode(Canvas.DOWN);
        // Only level 0 has been reached, so UP does not move the selection.
        canvas.keyPressed(up);
        assertEquals(0, FixedScale.selected);
        // After level 1 is loaded, two UP presses stop at 1 and two DOWN presses stop at 0.
        Level.loadLevel(canvas, 1);
        canvas.keyPressed(up);
        canvas.keyPressed(up);
        assertEquals(1, FixedScale.selected);
        canvas.keyPressed(down);
        canvas.keyPressed(down);
        assertEquals(0, FixedScale.selected);
    }

    private void play() {
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("keys only set flags", 0, canvas.state);
        canvas.tick();
        assertEquals(2, canvas.state);
    }

    /** Ticks until the condition holds, 40 ms a tick. */
    private void tickUntil(java.util.function.BooleanSupplier done) {
        // There are at most 1000 ticks, 40 seconds of game time. The assert below fails if the
        // condition was never met.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            FixedScale.time += 40;
            canvas.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firingFromInFrontKillsTheVampAndTheHeroWalksOnToTheExit() {
        play();
        Enemy vamp = canvas.terrain.hazardsAt(2.5f)[0];
        int right = canvas.getKeyCode(Canvas.RIGHT);
        canvas.keyPressed(right);
        // The hero stops short of the vamp, which level 0 places at 2.5.
        tickUntil(() -> canvas.hero > 1.7f);
        canvas.keyReleased(right);
        // a hit plays dmg, the third one killed
        String[] last = {"move"};
        // One-element arrays let the lambda change these values. It counts each change of
        // animation into a name other than move.
        int[] hits = {0};
        tickUntil(() -> {
            String name = vamp.animation.currentName();
            hits[0] += name.equals(last[0]) || name.equals("move") ? 0 : 1;
            last[0] = name;
            // FIRE is pressed every tick. Presses within 500 ms of a counted hit are ignored, so
            // it takes a few ticks to land each of the three hits.
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            return vamp.dead;
        });
        assertEquals("killed", vamp.animation.currentName());
        assertEquals(3, hits[0]);
        canvas.keyPressed(right);
        tickUntil(() -> canvas.state == 0);
        // Reaching the exit returns to the map with level 1 current. The check point stays near
        // cp_c1 at 5.5.
        assertEquals(1, Level.current);
        assertEquals("last check point", 5.6f, canvas.checkPoint, 0.1f);
    }

    @Test
    public void aWokenGolemCatchingTheHeroSendsItBackToTheCheckPoint() {
        play();
        // past the vamp, before the check point
        canvas.hero = 5;
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        tickUntil(() -> canvas.hero > 7.25f);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        // Once caught, the hero jumps back from past 7 to the check point, and play goes on in
        // state 2.
        tickUntil(() -> canvas.hero < 7);
        assertEquals(canvas.checkPoint, canvas.hero, 0);
        assertEquals(2, canvas.state);
    }

    @Test
    public void rightSoftKeyInPlayGoesBackToTheMap() {
        play();
        canvas.keyPressed(-7);
        canvas.tick();
        assertEquals(0, canvas.state);
        assertEquals(0, Level.current);
    }

    /**
     * run returns only when the game leaves, and the timeout fails the test instead of hanging it.
     */
    @Test(timeout = 20000)
    public void rightSoftKeyOnTheMapLeavesTheGame() {
        canvas.keyPressed(-7);
        canvas.run();
    }
}
