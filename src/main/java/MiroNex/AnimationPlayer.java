/*
 * Plays named frame ranges, called slots, of one MascotCapsule figure driven by an action table.
 * create builds the player, fills each slot's start, end and speed, then starts the first slot
 * looping. play selects a slot, advance moves the posture forward by elapsed time and reports the
 * current animation frame, and draw renders the figure through this player's pose combined with a
 * model layout. Frame counters are kept in action-table units, framesPerLoop of them per animation
 * frame.
 */
package MiroNex;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

public final class AnimationPlayer
{
    /**
     * In MODE_ONCE, advance returns -1 once the slot end is passed; MODE_LOOP wraps back into the
     * slot instead.
     */
    public static byte MODE_ONCE = 0;
    public static byte MODE_LOOP = 1;
    private static byte STATE_PAUSED = 1;
    private static byte STATE_PLAYING = 0;
    private byte mode;
    private byte state;
    public Pose transform;
    private int slotCount;
    /**
     * Write cursor used only by create while it fills the slot arrays.
     */
    private int slotIndex;
    private int currentSlot;
    private int startFrame;
    private int endFrame;
    private float speed;
    private String[] slotNames;
    private int[] slotStart;
    private int[] slotEnd;
    private float[] slotSpeeds;
    /**
     * Current position in action-table units; animFrame is this value divided by framesPerLoop.
     */
    private int frame;
    private int animFrame;
    /**
     * Action-table units per animation frame, from the table's frame count divided by den; slot
     * bounds are stored multiplied by it.
     */
    private int framesPerLoop;
    /**
     * Time of the previous advance, from FixedScale.now(); the gap to the next call sets how far
     * frame moves.
     */
    private int lastTime;
    private float framesPerMs;
    private ActionTable actionTable;
    private FigureLayout layout;
    private Figure figure;

    public AnimationPlayer()
    {
        mode = MODE_ONCE;
        state = STATE_PLAYING;
        transform = new Pose(false);
        frame = 0;
        animFrame = 0;
        lastTime = 0;
        layout = new FigureLayout();
    }

    /**
     * If a resource fails to load, the IOException is dropped and the slot arrays stay null.
     * create then throws while filling them, and Enemy.loadAnimation turns that into null.
     */
    private AnimationPlayer(String motionPath, String trackPath, String texturePath, int slots, int den)
    {
        mode = MODE_ONCE;
        state = STATE_PLAYING;
        transform = new Pose(false);
        frame = 0;
        animFrame = 0;
        lastTime = 0;
        layout = new FigureLayout();
        try
        {
            // Near and far planes scale with FixedScale.scale, and the projection is centred on
            // the screen.
            layout.setPerspective((int)(0.01F * FixedScale.scale), (int)(31.9F * FixedScale.scale), 739);
            layout.setCenter(FixedScale.screenWidth / 2, FixedScale.screenHeight / 2);
            actionTable = new ActionTable(trackPath);
            figure = new Figure(motionPath);
            figure.setTexture(new Texture(texturePath, true));
            // Integer division: 2400 table frames with den 24 gives 100 units per animation frame.
            framesPerLoop = actionTable.getNumFrames(0) / den;
            slotCount = slots;
            startFrame = 0;
            speed = 1.0F;
            slotIndex = 0;
            slotNames = new String[slotCount];
            slotStart = new int[slotCount];
            slotEnd = new int[slotCount];
            slotSpeeds = new float[slotCount];
            // 24 animation frames per second
            framesPerMs = framesPerLoop * 24 * speed / 1000F;
        }
        catch(IOException ioexception)
        {
        }
    }

    public static AnimationPlayer create(String motionPath, String trackPath, String texturePath, String names[], int frames[][], float speeds[], int frameDen, int initialSlot)
    {
        // The player is built before the length check, so mismatched arrays still load every
        // resource before null is returned.
        AnimationPlayer player = new AnimationPlayer(motionPath, trackPath, texturePath, frames.length, frameDen);
        if(names.length != frames.length)
            return null;
        for(int i = 0; i < names.length; i++)
        {
            player.slotNames[player.slotIndex] = names[i];
            // Bounds arrive in animation frames and are converted: with framesPerLoop 100, the
            // range {9, 23} becomes 900..2300.
            player.slotStart[player.slotIndex] = frames[i][0] * player.framesPerLoop;
            player.slotEnd[player.slotIndex] = frames[i][1] * player.framesPerLoop;
            player.slotSpeeds[player.slotIndex] = speeds[i];
            player.slotIndex++;
        }
        // The first listed slot starts looping; an empty names array throws here.
        player.play(names[0], MODE_LOOP);
        return player;
    }

    public final int advance()
    {
        // A finished one-shot reports -1 even while paused; a paused player reports -2 and leaves
        // frame and lastTime untouched.
        if(mode == MODE_ONCE && frame > endFrame)
            return -1;
        if(state == STATE_PAUSED)
            return -2;
        // Wraps by the end bound, not the slot length: start 900, end 2300 and frame 2350 give 900
        // + 50 = 950.
        if(frame > endFrame && mode == MODE_LOOP)
            frame = startFrame + frame % endFrame;
        // The posture is set before frame moves, so the figure shows the position reached by the
        // previous call.
        figure.setPosture(actionTable, 0, frame);
        int currentTime = FixedScale.now();
        // The compound assignment truncates to int: 40 ms at 0.12 units per ms adds 4, and the
        // fraction is lost.
        frame += (float)(currentTime - lastTime) * framesPerMs;
        lastTime = currentTime;
        // Returns an absolute animation frame index, e.g. frame 950 with framesPerLoop 100 gives
        // 9.
        animFrame = frame / framesPerLoop;
        return animFrame;
    }

    public final void draw(Graphics3D g3d, FigureLayout modelLayout)
    {
        AffineTrans trans = new AffineTrans();
        // The pose transform is applied first and the model layout's second; the product replaces
        // this player's layout transform.
        trans.mul(modelLayout.getAffineTrans(), transform.getTransform());
        layout.setAffineTrans(trans);
        g3d.drawFigure(figure, 0, 0, layout, new Effect3D());
    }

    public final String currentName()
    {
        return slotNames[currentSlot];
    }

    public final void play(String name, byte mode)
    {
        this.mode = mode;
        state = STATE_PLAYING;
        int slot = 0;
        // Linear search by name; for an unknown name the previous slot stays, but mode and state
        // have already been changed.
        while(slot < slotCount && !name.equals(slotNames[slot]))
            slot++;
        if(slot == slotCount)
            return;
        startFrame = slotStart[slot];
        endFrame = slotEnd[slot];
        speed = slotSpeeds[slot];
        frame = slotStart[slot];
        currentSlot = slot;
        // The rate scales with the slot speed: framesPerLoop 100 at speed 0.5 gives 100 * 24 * 0.5
        // / 1000 = 1.2 units per ms.
        framesPerMs = framesPerLoop * 24 * speed / 1000F;
    }

    public final void restart()
    {
        // Rewinds, poses the first frame through advance, then pauses, so later advance calls
        // return -2 until stop is called.
        frame = slotStart[currentSlot];
        advance();
        state = STATE_PAUSED;
    }

    public final void stop()
    {
        frame = slotStart[currentSlot];
        // Resetting lastTime keeps the paused time from being added on the next advance, which
        // restarts from the slot's first frame.
        lastTime = FixedScale.now();
        state = STATE_PLAYING;
    }

}
