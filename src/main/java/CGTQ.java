import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGTQ extends MIDlet {
    private Engine engine;

    public final void startApp() {
        // Showing the MIDlet again after a pause finds the engine already running.
        if (engine == null) {
            engine = new Engine(this);
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
