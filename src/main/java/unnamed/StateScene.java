/*
 * Hosts one child screen at a time and forwards update and draw calls to it while it exists.
 * Becoming visible creates the child chosen by mode and tells it that it is visible; becoming
 * hidden tells the child, drops it and runs the garbage collector. A hide must follow a show,
 * because the hidden branch uses the child without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StateScene extends Screen {
    private Screen screen;

    public StateScene(GameEngine engine) {
        super(engine);
    }

    @Override
    public final void update() {
        if (this.screen != null) {
            this.screen.update();
        }
    }

    @Override
    public final void draw(Graphics graphics) {
        if (this.screen != null) {
            this.screen.draw(graphics);
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            // mode picks the child screen: 0 logo, 1 save menu, 2 end screen.
            switch (this.mode) {
                case 0:
                    this.screen = new LogoScreen(this.owner);
                    break;
                case 1:
                    this.screen = new SaveMenuScreen(this.owner);
                    break;
                case 2:
                    this.screen = new EndScreen(this.owner);
            }

            this.screen.onVisibilityChanged(true);
        } else {
            this.screen.onVisibilityChanged(false);
            this.screen = null;
            System.gc();
        }
    }
}
