/*
 * Shows a timed full-screen notice: a centred animation or an icon over an optional background
 * colour. It can start music on reset, and once the elapsed time passes its limit it asks the game
 * to switch to the callback scene. The setters return this, so they can be chained after
 * construction.
 */
package unnamed;

import portinglib.Framework;

public final class Notice implements Scene {
    private Animation animation;
    private int animId;
    /**
     * render holds the animation on this time once elapsed passes it.
     */
    private int maxTicks;

    private int iconId = -1;
    private int backColor = -1;
    private int musicId = -1;
    /**
     * Stays -1 for the icon constructor unless setDuration is called, so the first step already
     * requests the callback.
     */
    private int durationLimit = -1;
    private int elapsed = 0;
    private Scene callback;

    public Notice(Animation animation, int animationId) {
        this.animation = animation;
        this.animId = animationId;
        // Without setDuration, the notice lasts as many units as the animation's duration, minus
        // one.
        this.maxTicks = this.durationLimit = animation.duration(animationId) - 1;
    }

    public Notice(int iconId) {
        this.iconId = iconId;
    }

    public final Notice setBackColor(int color) {
        this.backColor = color;
        return this;
    }

    public final Notice setMusicId(int musicId) {
        this.musicId = musicId;
        return this;
    }

    /**
     * Also resets elapsed, so calling it mid-show restarts the timer. maxTicks is unchanged, so an
     * animation still stops at its own last frame.
     */
    public final Notice setDuration(int maxSteps) {
        this.elapsed = 0;
        this.durationLimit = maxSteps;
        return this;
    }

    public final Notice setCallback(Scene callback) {
        this.callback = callback;
        return this;
    }

    public final void reset() {
        Game.setSoftLabels(-1, -1);
        if (this.musicId >= 0) {
            if (Game.audio.musicEnabled) {
                // Nothing is played when musicId is negative or when music is off.
                MediaManager.playMusic(this.musicId, false);
            }
        }
    }

    public final void render(Canvas canvas) {
        int width = Screen.getScreenWidth();
        int height = Screen.getScreenHeight();
        if (this.backColor >= 0) {
            canvas.color = this.backColor;
            canvas.style = 1;
            canvas.fillRect(0, 0, width, height);
        }
        int cx = width >> 1;
        int cy = height >> 1;
        if (this.iconId >= 0) {
            // Demo mode adds a text line below the icon, at a quarter of the half height further
            // down.
            if (Framework.demoMode) {
                canvas.drawImage(this.iconId, cx, cy, 3);
                canvas.textColor = 0xFFFFFF;
                canvas.drawString(StringTable.getString(279), cx, cy + (cy >> 2), 17);
            } else {
                canvas.drawImage(this.iconId, cx, cy, 3);
            }
        }
        if (this.animation != null) {
            this.animation.draw(
                canvas, this.animId, this.elapsed > this.maxTicks ? this.maxTicks : this.elapsed, cx, cy, 0);
        }
    }

    public final void step(int timestamp, int delta) {
        // Caps one step at 100, so a long stall cannot skip most of the notice.
        if (delta > 100) {
            delta = 100;
        }
        // The check runs before the add, so the switch comes one step after elapsed passes the
        // limit. Example: limit 250, delta 100: elapsed reaches 300 on the fourth step and the
        // fifth step switches. Later steps request it again until the scene is replaced.
        if (this.elapsed > this.durationLimit) {
            Game.setNextScreen(this.callback);
        }
        this.elapsed += delta;
    }

    public final void onPause() {
    }

    public final void dispose() {
    }

    public final void onKey(int keyCode) {
    }

    public final void onKeyRelease(int keyCode) {
    }
}
