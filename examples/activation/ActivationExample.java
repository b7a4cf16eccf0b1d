package activation;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import com.a.net.ActivationCallback;
import com.a.net.ActivationManager;

/**
 * Example: shows a screen, then the activation prompt of com.a.net over it. Left soft key (OK) sends
 * the billing request; on success OK again calls the callback and restores the screen; on failure
 * left = retry, right = back (screen restored, no callback).
 */
public class ActivationExample extends MIDlet implements ActivationCallback {

    private final Form screen = new Form("Example game");

    protected void startApp() {
        // startApp runs again after every resume from pause, and the form is empty only on the
        // first run, so the prompt is shown once.
        if (screen.size() == 0) {
            screen.append("Previous screen.\n");
            Display display = Display.getDisplay(this);
            display.setCurrent(screen);
            new ActivationManager().start2(display, screen, "Activate the full game? OK sends the billing request.", this, null);
        }
    }

    /**
     * Runs only after a successful activation; going back from a failed request restores the
     * screen without calling this.
     */
    public void onFinished() {
        screen.append("Activated: callback called.\n");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
