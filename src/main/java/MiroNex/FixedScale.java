package MiroNex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The game canvas and its loop: the level map (state 0), the loading bar (state 1) and play
 * (state 2). It holds the fixed-point unit and the game clock.
 */
public final class FixedScale extends Canvas implements Runnable {
    /** one world unit in fixed point */
    public static final int scale = 1024;
    public static int screenWidth;
    public static int screenHeight;
    /** sprites of the level map */
    public static SpriteSheet sprites;
    /** level chosen on the map */
    public static int selected;
    /** device kind; 9 takes longer path chunks */
    public static int deviceMode;
    /** steps of the loading bar */
    public static int progressTotal;
    public static Mesh sky;
    public static ViewController camera;
    /** height of the hero */
    public static float heroSize = 0.5F;
    /** game clock in ms, taken once a tick */
    static int time;

    public int state;
    public int progress;
    private boolean running = true;
    Graphics3D g3d = new Graphics3D();
    TerrainLevel terrain;
    private Path cameraPath;
    private Path trackPath;
    private int level;
    /** hero's distance on the track */
    float hero;
    float checkPoint;
    private boolean facingRight = true;
    /** game action held, set by the keys and read by the loop */
    private int move;
    private boolean fire;
    private boolean back;

    public FixedScale() throws IOException {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        camera = new ViewController();
        Level.loadLevel(this, 0);
        sprites = new SpriteSheet("/sprites.png", StreamUtil.readTable("sprites"));
    }

    /** The game clock: the time of the current tick. */
    public static int now() {
        return time;
    }

    public final void run() {
        long start = System.currentTimeMillis();
        while(this.running) {
            time = (int)(System.currentTimeMillis() - start);
            this.tick();
            this.repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One tick of the screen shown, at the time the loop took. */
    final void tick() {
        if (this.state == 0) {
            Level.flushPending();
        } else if (this.state == 2) {
            this.play();
        }
    }

    /** Shows the loading bar at once. */
    public final void setProgress(int progress) {
        this.progress = progress;
        this.repaint();
        this.serviceRepaints();
    }

    public final void requestUpdate() {
        this.repaint();
    }

    /** Key 18 starts the level selected on the map. */
    public final void pressKey(int key) {
        if (key != 18) {
            return;
        }
        this.level = selected;
        this.state = 1;
        this.cameraPath = new Path(StreamUtil.readTable("camera" + this.level));
        this.trackPath = new Path(StreamUtil.readTable("track" + this.level));
        this.terrain = new TerrainLevel(this);
        // a load error is shown by the level and sets the map back
        this.terrain.load("/level" + this.level + ".scn", this.cameraPath, this.trackPath);
        if (this.state == 1) {
            this.terrain.loadLight("/light.scn");
        }
        if (this.state == 1) {
            this.terrain.bindGame(this);
            this.hero = 0.0F;
            this.checkPoint = 0.0F;
            this.move = 0;
            this.state = 2;
        } else {
            this.terrain = null;
        }
    }

    /** Action 0 leaves the game. */
    public final void setAction(int action) {
        if (action == 0) {
            this.running = false;
            MiroNex.getInstance().notifyDestroyed();
        }
    }

    /** One tick of play at the hero's track distance. */
    private void play() {
        if (this.back) {
            this.back = false;
            this.leave();
            return;
        }
        if (this.move == RIGHT) {
            this.hero += 0.05F;
            this.facingRight = true;
        } else if (this.move == LEFT) {
            this.hero -= 0.05F;
            this.facingRight = false;
        }
        this.hero = Math.max(0.0F, Math.min(this.hero, this.trackPath.length));
        float[] position = this.trackPath.sample(this.hero)[0];
        Character[] ground = this.terrain.obstaclesAt(this.hero);
        if (ground != null) {
            position[1] = ground[0].depthAt(this.hero);
        }
        float[][] view = this.cameraPath.sample(this.hero);
        camera.pose.setPose(view[0], view[1]);
        camera.updateSway(view[0][1]);
        this.terrain.update(this.hero);
        this.terrain.updateTracking(position, 0.0F, true);

        // fire strikes half a unit ahead of the hero
        Enemy[] hit = this.fire ? this.terrain.hazardsAt(this.hero + (this.facingRight ? 0.5F : -0.5F)) : null;
        this.fire = false;
        for(int i = 0; hit != null && i < hit.length; ++i) {
            hit[i].takeDamage(1, this.facingRight);
        }
        Enemy[] enemies = this.terrain.visibleHazards();
        for(int i = 0; i < enemies.length; ++i) {
            float[] range = enemies[i].getRange();
            if (this.hero >= range[0] && this.hero < range[1]) {
                // caught: the level starts over from the last check point
                this.terrain.bindGame(this);
                this.hero = this.checkPoint;
                return;
            }
        }
        Item[] items = this.terrain.itemsAt(this.hero);
        for(int i = 0; items != null && i < items.length; ++i) {
            this.terrain.collect(items[i]);
        }

        Gate gate = this.terrain.findGate(this.hero, position[1]);
        if (gate != null && gate.kind == 3) {
            this.checkPoint = this.hero;
        } else if (gate != null && gate.kind == 4) {
            this.leave();
            // the next level is reached when it ships
            if (this.getClass().getResourceAsStream("/level" + (this.level + 1) + ".scn") != null) {
                Level.loadLevel(this, this.level + 1);
            }
        }
    }

    /** Back to the map. */
    private void leave() {
        this.state = 0;
        this.terrain.unload();
        this.terrain = null;
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 0) {
            Level.drawMarkers(g);
        } else if (this.state == 1) {
            g.setColor(0xFFFFFF);
            g.drawRect(10, screenHeight / 2, screenWidth - 21, 8);
            if (progressTotal > 0) {
                g.fillRect(10, screenHeight / 2, Math.min(this.progress, progressTotal) * (screenWidth - 20) / progressTotal, 8);
            }
        } else {
            this.g3d.bind(g);
            camera.applyCamera();
            if (sky != null) {
                sky.render(this.g3d, camera, true, false);
            }
            this.terrain.render(this.g3d, camera, -1, false, 0);
            this.terrain.renderChunk(this.g3d, camera, this.hero, true);
            this.g3d.release(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.state == 0) {
            Level.handleKey(keyCode, action);
        } else if (keyCode == -7) {
            this.back = true;
        } else if (action == FIRE) {
            this.fire = true;
        } else {
            this.move = action;
        }
    }

    protected final void keyReleased(int keyCode) {
        this.move = 0;
    }
}
