package net;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The screen the activation prompt is shown over (and must give back). Loaded by the MIDlet loader. */
public class HostMIDlet extends MIDlet {
  protected void startApp() {
    Display.getDisplay(this).setCurrent(new Form("host"));
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Ending itself here lets the emulator switch to its Launcher when Emu.stop destroys the
    // MIDlet.
    notifyDestroyed();
  }
}
