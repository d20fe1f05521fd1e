import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the emulator does (MicroEmulator's Headless runner, the game's
 * classes in the caller's class loader) and works its keys as the phone's keypad does.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the game and waits for its title screen. */
    static void start() throws InterruptedException {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Main"});
        waitFor("the title screen", new Condition() {
            public boolean holds() {
                return BaseCanvas.state == 0 && Menu.phase == 0;
            }
        });
    }

    /** Presses one key, holds it until a whole frame has seen it, releases it and lets two frames run. */
    static void press(int key) throws InterruptedException {
        BaseCanvas.instance.keyPressed(key);
        frames(2);
        BaseCanvas.instance.keyReleased(key);
        frames(2);
    }

    /** Waits until the game loop has started count more frames. */
    static void frames(int count) throws InterruptedException {
        final byte first = BaseCanvas.frameCount;
        final int n = count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return (byte) (BaseCanvas.frameCount - first) >= n;
            }
        });
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(40);
        }
    }

    /** Leaves the title screen for the main menu. */
    static void toMainMenu() throws InterruptedException {
        start();
        press(FIRE);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return BaseCanvas.state == 1 && Menu.phase == 1;
            }
        });
    }
}
