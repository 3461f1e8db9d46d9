/*
 * Checks AnimationPlayer's frame timing against the game clock, which these tests step by writing
 * FixedScale.time. A looping slot wraps within its frames, a once slot ends with -1, and restart
 * holds with -2 until stop. draw combines the model layout with the player's pose, and names that
 * do not pair with frame ranges give null.
 */
package MiroNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

/** Slots of a figure's frames; the stand-in action table has 2400 frames, 44 a model frame here. */
public class AnimationPlayerTest {
    private AnimationPlayer player;

    @Before
    public void create() throws IOException {
        Game.start();
        // There are two slots: "move" on frames 1..12 at speed 0.2 and "dmg" on 13..18 at 0.15.
        // The first name is the one playing after create.
        player = AnimationPlayer.create("/enVamp.mbac", "/enVamp.mtra", "/enVamp.bmp", new String[] {"move", "dmg"},
                new int[][] {{1, 12}, {13, 18}}, new float[] {0.2f, 0.15f}, 54, 0);
    }

    @Test
    public void loopsTheFirstSlotAtItsSpeed() {
        assertEquals("move", player.currentName());
        assertEquals(1, player.advance());
        FixedScale.time = 1000;
        // 44 * 24 * 0.2 / 1000 action frames a ms
        assertEquals((44 + 211) / 44, player.advance());
        FixedScale.time = 3000;
        player.advance();
        FixedScale.time = 3040;
        // By 3040 ms the 0.2 rate has passed about 642 action frames, well beyond frame 12, so a
        // frame in 1..12 means the slot wrapped.
        int frame = player.advance();
        assertTrue("wrapped back into the slot", frame >= 1 && frame <= 12);
    }

    @Test
    public void aOnceSlotEndsAndAnUnknownNameKeepsIt() {
        player.play("dmg", AnimationPlayer.MODE_ONCE);
        assertEquals(13, player.advance());
        FixedScale.time = 2000;
        player.advance();
        assertEquals(-1, player.advance());
        player.play("nothing", AnimationPlayer.MODE_LOOP);
        assertEquals("dmg", player.currentName());
    }

    @Test
    public void restartPausesOnTheFirstFrameUntilStop() {
        player.play("dmg", AnimationPlayer.MODE_ONCE);
        FixedScale.time = 500;
        player.advance();
        player.restart();
        FixedScale.time = 900;
        assertEquals(-2, player.advance());
        player.stop();
        assertEquals(13, player.advance());
    }

    @Test
    public void drawPlacesTheFigureByTheModelLayoutThenItsPose() {
        FigureLayout model = new FigureLayout();
        AffineTrans view = new AffineTrans();
        view.setIdentity();
        view.m03 = 100;
        model.setAffineTrans(view);
        player.transform.setPosition(new float[] {1, 0, 0});
        Game.Recorder g = new Game.Recorder();
        player.draw(g, model);
        assertEquals(1, g.figures.size());
        // The figure's x translation is the model's 100 plus the pose's x of 1 world unit, which
        // is 1024 in fixed point.
        assertEquals(100 + 1024, g.figures.get(0).getAffineTrans().m03);
    }

    @Test
    public void namesAndFramesMustPair() {
        assertNull(AnimationPlayer.create("/enVamp.mbac", "/enVamp.mtra", "/enVamp.bmp", new String[] {"move"},
                new int[][] {{1, 12}, {13, 18}}, new float[] {0.2f, 0.15f}, 54, 0));
    }
}
