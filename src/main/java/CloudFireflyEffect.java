/*
 * Draws two ambient overlay layers, clouds as layer 0 and fireflies as layer 1, each switched on
 * or off by an entry in layerEnabled. drawLayers draws whichever layers are on. Each layer loads
 * its image and sets up its state on its first draw, then moves its sprites once per draw, so
 * motion speed follows the draw rate. Clouds live in map coordinates offset by Game.cameraX and
 * Game.cameraY. Fireflies use screen coordinates in 8-bit fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CloudFireflyEffect {
    /**
     * A nonzero entry marks a layer as on: index 0 is clouds and index 1 is fireflies.
     */
    public static byte[] layerEnabled = new byte[2];
    public static Image cloudImage = null;
    /**
     * Holds {x, y} in map pixels for each cloud. x changes only by adding cloudSpeed and by the
     * wrap back to 0.
     */
    public static int[][] cloudPos = new int[2][2];
    public static int[] cloudSpeed = new int[2];
    public static boolean cloudsReady = false;
    private static int screenX = 0;
    private static int screenY = 0;
    public static Image fireflyImage = null;
    public static int frame = 0;
    public static int[][] fireflyPos = new int[10][2];
    public static int[][] fireflySpeed = new int[10][2];
    public static int[][] fireflyExtra = new int[10][2];
    public static boolean firefliesReady = false;

    public static final void setLayerOn(byte layer) {
        // Negative ids are ignored, and only 0 and 1 fit the array.
        if (layer < 0) return;
        layerEnabled[layer] = 1;
    }

    public static final void setLayerOff(byte layer) {
        if (layer < 0) return;
        layerEnabled[layer]=0;
    }

    public static final void drawLayers(Graphics gr) {
        // Fireflies are drawn first, so clouds paint over them.
        if (layerEnabled[1]>0) {
            drawFireflies(gr);
        }
        if (layerEnabled[0]>0) {
            drawClouds(gr);
        }

    }

    public static final void loadClouds() {
        cloudImage = Util.loadImage("cloud");

        for (int i = 0; i < 2; i++) {
            cloudSpeed[i] = Util.nextInt(1, 3);
        }
        for (int i = 0; i < 2; i++) {
            cloudPos[i][1] = Util.nextInt(Game.mapRect[1], Game.mapRect[3]);
        }
    }

    public static final void drawClouds(Graphics g) {
        if (!cloudsReady) {
            // The ready flag is set before loading so the load runs once. If the image is missing,
            // the layer is switched off and the flag cleared, so turning layer 0 back on retries
            // the load.
            cloudsReady = true;
            loadClouds();
            if (cloudImage == null) {
                CloudFireflyEffect.setLayerOff((byte) 0);
                cloudsReady = false;
                return;
            }
        }

        for (int i = 0; i < 2; i++) {
            screenX = cloudPos[i][0] - Game.cameraX;
            screenY = cloudPos[i][1] - Game.cameraY;
            // The bounds pad a 400 by 225 view by roughly half a cloud, so clouds partly on screen
            // still draw with the centered anchor.
            if (screenX >= -24 && screenX <= 424 && screenY >= -36 && screenY <= 261) {
                g.drawImage(cloudImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // Movement happens after drawing, whether or not the cloud was on screen.
            cloudPos[i][0] += cloudSpeed[i];
            // Once x passes 50 pixels beyond mapRect[2], the cloud restarts at x 0 with a new row
            // and a new speed.
            if (cloudPos[i][0] > Game.mapRect[2] + 50) {
                cloudPos[i][1] = Util.nextInt(Game.mapRect[1], Game.mapRect[3]);
                cloudPos[i][0] = 0;
                cloudSpeed[i] = Util.nextInt(1, 3);
            }
        }

    }

    // Respawns a firefly on the bottom or right edge; positions are fixed point (<< 8).
    public static final void resetFirefly(int i) {
        // Whether the even branch can occur depends on the range Util.nextInt uses; odd results
        // respawn on the right edge.
        int rand = Util.nextInt(1, 2);
        if (rand % 2 == 0) {
            fireflyPos[i][0] = Util.nextInt(0, 400) << 8;
            fireflyPos[i][1] = 225 << 8;
            // After the >> 8, speeds of 512 to 2048 move 2 to 8 pixels per draw. Both speeds are
            // negative, so a firefly drifts up and to the left from the edge where it spawned.
            fireflySpeed[i][0] = -Util.nextInt(512, 2048);
            fireflySpeed[i][1] = -Util.nextInt(512, 2048);
        } else {
            fireflyPos[i][0] = 400 << 8;
            fireflyPos[i][1] = Util.nextInt(0, 225) << 8;
            fireflySpeed[i][0] = -Util.nextInt(512, 2048);
            fireflySpeed[i][1] = -Util.nextInt(512, 2048);
        }
    }

    public static final void initFireflies() {
        // The image loads only once, but positions and speeds are rebuilt on every call.
        if (fireflyImage == null)
            fireflyImage = Util.loadImage("firefly");

        for (int i = 0; i < 10; i++) {
            fireflyPos[i][1] = fireflyPos[i][0] = 0;
            fireflySpeed[i][1] = fireflySpeed[i][0] = 0;
            fireflyExtra[i][1] = fireflyExtra[i][0] = 0;
        }

        for (int i = 0; i < 10; i++) {
            resetFirefly(i);
        }
    }

    public static final void drawFireflies(Graphics g) {
        if (!firefliesReady) {
            firefliesReady = true;
            initFireflies();
        }
        for (int i = 0; i < 10; i++) {
            // frame % 2 picks a 12-pixel-wide cell: even frames use x 0 and odd frames use x 12,
            // giving a two-cell flicker. Each firefly is drawn before it moves.
            g.drawRegion(fireflyImage, 12 * (frame % 2), 0, 12, 13, Sprite.TRANS_NONE, fireflyPos[i][0] >> 8, fireflyPos[i][1] >> 8, 0);
            fireflyPos[i][0] += fireflySpeed[i][0];
            fireflyPos[i][1] += fireflySpeed[i][1];
            // Fireflies only move up and left, so leaving through the top or left edge is the only
            // reset case.
            if (fireflyPos[i][0] < 0 || fireflyPos[i][1] < 0) {
                resetFirefly(i);
            }
        }

        // frame advances once per drawFireflies call, and initFireflies does not reset it.
        ++frame;
    }
}
