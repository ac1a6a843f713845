package dornemex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite over one image, read from a .sprite resource. The layout, big-endian:
 * short frame count; per frame a byte part count and per part six shorts (image x, y, width,
 * height, then x and y relative to the painted point) and a transform byte; then a short action
 * count; per action a byte step count and per step a short frame index and a byte duration in
 * updates. Actions loop unless setLoop(false), and then hold their last frame.
 */
public final class Sprite {
    private Image image;
    private short[][] parts;
    private short[][] actions;
    private byte[][] durations;
    private int action;
    private int frame;
    private int tick;
    private boolean loop = true;
    private boolean playing = true;
    private boolean visible = true;
    private boolean active = true;
    private boolean updated;
    private int x;
    private int y;

    public Sprite(String path, Image image) {
        this.image = image;
        try {
            DataInputStream in = new DataInputStream(GameCanvas2.openResource(getClass(), path));
            parts = new short[in.readShort()][];
            for (int f = 0; f < parts.length; f++) {
                parts[f] = new short[in.readByte() * 7];
                for (int p = 0; p < parts[f].length; p++) {
                    parts[f][p] = (p % 7 == 6) ? in.readByte() : in.readShort();
                }
            }
            actions = new short[in.readShort()][];
            durations = new byte[actions.length][];
            for (int a = 0; a < actions.length; a++) {
                actions[a] = new short[in.readByte()];
                durations[a] = new byte[actions[a].length];
                for (int s = 0; s < actions[a].length; s++) {
                    actions[a][s] = in.readShort();
                    durations[a][s] = in.readByte();
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Starts action a from its first frame; asking again for the running action changes nothing. */
    public final void setAnimation(int a) {
        if (a == action || a < 0 || a >= actions.length) {
            return;
        }
        action = a;
        frame = 0;
        tick = 0;
    }

    public final void setAction(int a) {
        setAnimation(a);
    }

    public final void setSequence(int a) {
        setAnimation(a);
    }

    public final int getAction() {
        return action;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return actions[action].length;
    }

    public final void setFrame(int f) {
        frame = f;
        tick = 0;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setLoop(boolean loop) {
        this.loop = loop;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Marks whether this sprite has already been advanced in the current frame. */
    public final void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Advances the running action by one update. A sprite marked as updated this frame is left
     * alone unless force is set, so units sharing one sprite move it on only once a frame.
     */
    public final void update(boolean force) {
        if (!playing || (updated && !force) || actions[action].length == 0) {
            return;
        }
        if (++tick < durations[action][frame]) {
            return;
        }
        tick = 0;
        if (frame < actions[action].length - 1) {
            frame++;
        } else if (loop) {
            frame = 0;
        }
    }

    public final void paint(Graphics g, int px, int py) {
        if (!visible || actions[action].length == 0) {
            return;
        }
        short[] p = parts[actions[action][frame]];
        for (int i = 0; i < p.length; i += 7) {
            GameCanvas2.drawRegion(g, image, p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 6], px + p[i + 4], py + p[i + 5], 20);
        }
        g.setClip(0, 0, 176, 208);
    }
}
