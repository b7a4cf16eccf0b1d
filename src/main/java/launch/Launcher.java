/*
 * Shows the given screen on the MIDlet's display first, then starts the given thread.
 */
package launch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 启动器：显示游戏画面并启动游戏线程
 */
public final class Launcher {

    public Launcher(MIDlet midlet, Displayable game, Thread thread) {
        Display.getDisplay(midlet).setCurrent(game);
        thread.start();
    }
}
