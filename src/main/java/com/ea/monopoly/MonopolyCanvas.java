/*
 * Drives the game from one loop in run. Each pass of the loop handles pause and resume requests,
 * drains a ring buffer of key events filled by keyPressed and keyReleased, and ticks the current
 * screen. It then draws into a cached GfxContext under paintLock, which paint also takes. Before a
 * screen exists, the loop loads nine classes, one per pass, while drawing a progress bar, and then
 * builds the Board and GameScreen. Static helpers give other classes fonts, text, sound and
 * resource reading. Settings and the saved game are stored as records that begin with a signature
 * and a version int, and a load rejects data whose header does not match.
 */
package com.ea.monopoly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import com.ea.text.MutableString;
import com.ea.text.TextRenderer;

public final class MonopolyCanvas extends GameCanvas implements Runnable
{

  /**
   * Falls back to the raw key code when the platform throws for a code it cannot map, so callers
   * still get a value.
   */
  public final int getGameAction(int keyCode)
  {
		try {
			return super.getGameAction(keyCode);
		}
		catch(Exception e) {
			return keyCode;
		}
	}
  
  private static MonopolyMIDlet midlet;
  public static MonopolyCanvas instance;
  private static boolean paused;
  private static boolean hidePending;
  private static boolean showPending;
  private static boolean quitRequested;
  /**
   * Held by run while it draws into frameBuffer and by paint while the canvas paints, so the two
   * never overlap.
   */
  private static Object paintLock = new Object();
  public static boolean pauseDialogOpen = false;
  /**
   * Wraps the canvas Graphics. run rebuilds it when getGraphics returns a different object or the
   * canvas height changes.
   */
  private static GfxContext frameBuffer = null;
  private static Graphics frameGraphics = null;
  /**
   * Ring buffer of 16 packed key events, read from keyQueueHead with keyQueueCount live entries;
   * producers and run both lock on this array.
   */
  private static int[] keyQueue = new int[16];
  private static int[] keyCodeQueue = new int[16];
  private static int keyQueueHead;
  private static int keyQueueCount;
  private static boolean loadFailed = false;
  private static Rect progressBar = new Rect();
  private static BitmapFont[] fonts = new BitmapFont[3];
  private static boolean soundOn;
  private static GameScreen currentScreen;
  private static Board currentBoard;
  /**
   * Counts loading passes: steps 0 to 8 each load one class, step 9 builds the board and screen,
   * and the progress bar draws the count out of 22.
   */
  private static int loadStep = 0;
  public static int gamesPlayed;
  public static int gamesWon;
  public static int[] gamesAgainstLevel = new int[3];
  public static int[] winsAgainstLevel = new int[3];
  public static boolean[] flags = new boolean[8];

  /**
   * Settings are loaded before the first repaint. If loading fails, loadSettings has already reset
   * the fields to defaults, so saveSettings writes those defaults to storage.
   */
  public MonopolyCanvas(MonopolyMIDlet owner)
  {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    instance.getWidth();
    instance.getHeight();
    MediaManager.ensureBuffer(80000);
    if(!loadSettings())
    	saveSettings();
    repaintNow();

  }

  /**
   * Sets quitRequested last, so run's loop exits at its next check after settings are saved and
   * media released.
   */
  public static void shutdown()
  {
    if(currentScreen != null)
      currentScreen.releaseInput();
    saveSettings();
    MediaManager.releaseAll();
    quitRequested = true;
  }

  public static void requestShow()
  {
    showPending = true;
  }

  public static void requestHide()
  {
    hidePending = true;
  }

  /**
   * Both platform callbacks only set a flag; the pause or resume itself is applied by run between
   * frames.
   */
  public final void hideNotify()
  {
    hidePending = true;
  }

  public final void showNotify()
  {
    showPending = true;
  }

  public final void run()
  {
    do
    {
      if(quitRequested)
        break;
      // While paused with no pending request, each pass only sleeps 100 ms, with no ticking, input
      // or drawing.
      if(paused && !showPending && !hidePending)
      {
        MediaManager.sleep(100L);
        continue;
      }
      // A canvas that is no longer shown is treated as hidden even if hideNotify never arrived.
      if(!paused && !isShown())
        hidePending = true;
      try
      {
        if(hidePending)
        {
          hidePending = false;
          if(!paused)
          {
            paused = true;
            MediaManager.stopSound();
            if(currentScreen != null)
              currentScreen.releaseInput();
          }
          // continue goes straight to the next pass, skipping the tick, the drawing and the 50 ms
          // sleep.
          continue;
        }
        if(showPending)
        {
          showPending = false;
          if(paused)
          {
            paused = false;
              // On resume, unless the screen is in state 40, a menu of text ids 64, 406 and 9 is
              // opened with its timer stopped, and pauseDialogOpen is set.
              if(currentScreen != null && currentScreen.getState() != 40)
              {
                pauseDialogOpen = true;
                currentScreen.modalMenu.reset();
                currentScreen.modalMenu.addTextById(64);
								currentScreen.modalMenu.addTextById(406);
				currentScreen.modalMenu.addTextById(9);
				currentScreen.modalMenu.layout();
				currentScreen.modalMenu.stopTimer();
            }
            if(currentScreen != null)
              currentScreen.releaseInputAfterPause();
          }
        }
        MediaManager.updateTick();
        // Dispatches every queued event this frame. The lock is held only while one entry is
        // taken, so key callbacks can queue more during dispatch.
        do
        {
          int keyEvent = 0;
          synchronized(keyQueue)
          {
            if(keyQueueCount > 0)
            {
              keyEvent = keyQueue[keyQueueHead];
              keyQueueCount--;
              if(++keyQueueHead == 16)
                keyQueueHead = 0;
            }
          }
          // A dequeued value of 0 ends draining for this frame as if the queue were empty, so an
          // event packed as 0 is consumed without being dispatched.
          if(keyEvent == 0)
            break;
          // Bit 31 marks a key release.
          if((keyEvent & 0x80000000) == 0)
          {
            int action = keyEvent;
            // A press carries the key code in the upper 16 bits and the action in the lower 16;
            // for example, 0x00350008 gives code 0x35 and action 8.
            int keyCode = keyEvent >> 16 & 0xffff;
            action &= 0xffff;
            if(currentScreen != null)
              currentScreen.onKeyPress(keyCode, action);
          } else
          {
              // Once bit 31 is cleared, only the low 16 action bits reach onKeyRelease.
              keyEvent &= 0x7fffffff;
            int action = keyEvent & 0xffff;
            if(currentScreen != null)
              currentScreen.onKeyRelease(action);
          }
        } while(true);
        MediaManager.elapsedMillis();
        int ticks = MediaManager.getTicks();
        // Once a screen exists it takes every tick, and the loading branches below no longer run.
        if(currentScreen != null)
          currentScreen.tick(ticks);
        else
        if(loadStep == 9)
        {
          currentBoard = new Board();
          currentScreen = new GameScreen(instance, currentBoard);
          currentScreen.beginLoading();
        } else
        {
          // Load one class per frame while the progress bar is shown.
          try
          {
            if(loadStep == 0)
              Class.forName("com.ea.monopoly.GfxContext");
            else
            if(loadStep == 1)
              Class.forName("com.ea.monopoly.Sprite");
            else
            if(loadStep == 2)
              Class.forName("com.ea.monopoly.GameView");
            else
            if(loadStep == 3)
              Class.forName("com.ea.monopoly.Board");
            else
            if(loadStep == 4)
              Class.forName("com.ea.monopoly.CommandMenu");
            else
            if(loadStep == 5)
              Class.forName("com.ea.monopoly.BitmapFont");
            else
            if(loadStep == 6)
              Class.forName("com.ea.monopoly.BoardRenderer");
            else
            if(loadStep == 7)
              Class.forName("com.ea.monopoly.Player");
            else
            if(loadStep == 8)
            	Class.forName("com.ea.monopoly.GameScreen");
          }
          catch(ClassNotFoundException ex)
          {
            // A missing class only turns the progress bar red; loading moves on to the next step.
            loadFailed = true;
          }
          loadStep++;
        }
        repaintNow();
      }
      catch(OutOfMemoryError oomError)
      {
        // An OutOfMemoryError ends in fail(2) and any other throwable in fail(1), while exitGame
        // uses 0. After either catch, the pass still goes on to draw.
        midlet.setErrorText((new StringBuffer()).append("run ").append(oomError.getClass().getName()).toString());
        midlet.fail(2);
      }
      catch(Throwable err)
      {
        midlet.setErrorText((new StringBuffer()).append("run ").append(err.getClass().getName()).toString());
        midlet.fail(1);
      }
      Graphics context = getGraphics();
      synchronized(paintLock)
      {
        // Only the height is compared, so a width change alone with the same Graphics keeps the
        // old buffer.
        if(frameBuffer != null && frameGraphics == context && instance.getHeight() == frameBuffer.getHeight())
        {
        } else
        {
          frameBuffer = null;
          frameGraphics = context;
          frameBuffer = new GfxContext(context, instance.getWidth(), instance.getHeight());
        }
        // Copies the current clip of the canvas Graphics so drawing stays within it.
        frameBuffer.setClip(context.getClipX(), context.getClipY(), context.getClipWidth(), context.getClipHeight());
        frameBuffer.refreshColor();
        if(currentScreen != null)
          currentScreen.render(frameBuffer);
        else
          drawProgress(frameBuffer, loadStep, 22);
      }
      // Sleeping 50 ms per pass sets the pace of the game loop.
      MediaManager.sleep(50L);
    } while(true);
  }

  /**
   * repaint queues a paint and serviceRepaints blocks until it has run.
   */
  private static void repaintNow()
  {
    instance.repaint();
    instance.serviceRepaints();
  }

  public final void paint(Graphics graphics)
  {
    synchronized(paintLock)
    {
      super.paint(graphics);
    }
  }

  public final void sizeChanged(int w, int h)
  {
    repaintNow();
  }

  public static int getScreenWidth()
  {
    return instance.getWidth();
  }

  public static int getScreenHeight()
  {
    return instance.getHeight();
  }

  protected final void keyPressed(int keyCode)
  {
    // Presses while paused are dropped rather than queued for later.
    if(paused)
      return;
    int keyEvent = MediaManager.getKeyAction(keyCode);
    queueKey(keyEvent, keyCode);
  }

  protected final void keyReleased(int keyCode)
  {
    if(paused)
      return;
    // Bit 31 is set on the packed event to mark it as a release.
    int keyEvent = MediaManager.getKeyAction(keyCode) | 0x80000000;
    queueKey(keyEvent, keyCode);
  }

  private static void queueKey(int keyEvent, int keyCode)
  {
    synchronized(keyQueue)
    {
      // When 16 events are already waiting, the new one is dropped.
      if(keyQueueCount < 16)
      {
        // The tail wraps around the buffer; for example, head 14 with count 3 writes slot (14 + 3)
        // % 16 = 1.
        int tailIndex = (keyQueueHead + keyQueueCount) % 16;
        keyQueue[tailIndex] = keyEvent;
        keyCodeQueue[tailIndex] = keyCode;
        keyQueueCount++;
      }
    }
  }

  /**
   * Discards any pending events; the array contents need no clearing because count 0 hides them.
   */
  public static void clearKeyQueue()
  {
    synchronized(keyQueue)
    {
      keyQueueHead = 0;
      keyQueueCount = 0;
    }
  }

  public static void exitGame()
  {
    midlet.setErrorText("exit No Error");
    midlet.fail(0);
  }

  public static MutableString getText(int id)
  {
    return TextRenderer.loadString(id, null);
  }

  public static MutableString getString(int id, MutableString dest)
  {
    return TextRenderer.loadString(id, dest);
  }

  /**
   * Compares characters up to the shorter length and then the lengths, so "ab" and "abc" differ by
   * length. Two nulls are equal, but one null and one non-null are not.
   */
  public static boolean equalsText(MutableString a, MutableString b)
  {
    if(a == b)
      return true;
    if(a == null || b == null)
      return false;
    int diff = 0;
    for(int i = 0; i < (a.length() >= b.length() ? b.length() : a.length()); i++)
      if(a.charAt(i) != b.charAt(i))
      {
        diff = a.charAt(i) - b.charAt(i);
        break;
      }

    if(diff == 0 && a.length() != b.length())
      diff = a.length() - b.length();
    if(diff == 0)
      return true;
    return false;
  }

  /**
   * Finds the first index of b in a, or -1. An empty b never matches.
   */
  public static int indexOfText(MutableString a, MutableString b)
  {
    if(a == null || b == null)
      return -1;
    MutableString haystack = a;
    for(int i = 0; i <= haystack.length() - b.length(); i++)
    {
      // j counts matched characters, and a full match is detected inside the loop when j reaches
      // b.length() - 1. For example, with a = "xab" and b = "ab", i = 1 matches at j = 0 and j = 1
      // and returns 1.
      for(int j = 0; j < b.length() && haystack.charAt(i + j) == b.charAt(j); j++)
        if(j == b.length() - 1)
          return i;

    }

    return -1;
  }

  public static void initFonts()
  {
    fonts[2] = new BitmapFont(2);
    fonts[1] = new BitmapFont(1);
    fonts[0] = new BitmapFont(0);
  }

  /**
   * Returns null for ids 0 to 2 until initFonts has run.
   */
  public static BitmapFont getFont(int id)
  {
    return fonts[id];
  }

  /**
   * Clears to white, outlines a 10-pixel-high bar with 2-pixel side margins whose top sits at half
   * the screen height, then fills loaded/total of its width. On a 240-wide screen, five steps give
   * 236 * 5 / 22 = 53 pixels.
   */
  public static void drawProgress(GfxContext gc, int loaded, int total)
  {
    gc.fillRectColor(null, 0xffffff);
    progressBar.set(2, instance.getHeight() >> 1, instance.getWidth() - 4, 10);
    gc.drawRectOutline(progressBar, 0xff0000);
    // The shared Rect's width is overwritten here, which is why set is called again at the start
    // of every call.
    progressBar.width = (progressBar.width * loaded) / total;
    // The fill is blue normally and red once any class load has failed.
    gc.fillRectColor(progressBar, loadFailed ? 0xff0000 : 255);
  }

  public static void setSoundEnabled(boolean enabled)
  {
    soundOn = enabled;
    MediaManager.setSoundEnabled(enabled);
    // Disabling also stops whatever is playing at the moment.
    if(!soundOn)
      MediaManager.stopPlayback();
  }

  /**
   * Loads sound resource resourceId into slot; MediaManager.loadSoundData takes the two in the
   * other order.
   */
  public static void loadSound(int slot, int resourceId)
  {
    MediaManager.loadSoundData(resourceId, slot);
  }

  public static boolean isSoundPlaying(int slot)
  {
    return  MediaManager.isPlaying(slot);
  }

  public static void playSound(int slot, int loops)
  {
    MediaManager.playSound(slot, loops);
  }

  public static void stopSound()
  {
    MediaManager.stopPlayback();
  }

  /**
   * Reads count big-endian ints into dest. Any failure, including running out of data, propagates
   * unchanged through rethrow, and the stream is closed in finally.
   */
  public static void readIntArray(int[] dest, int count, int resId)
  {
    DataInputStream in = null;
    try
    {
      in = MediaManager.openDataStream(resId);
      for(int i = 0; i < count; i++)
        dest[i] = in.readInt();

    }
    catch(Throwable ex)
    {
      // rethrow never returns; its RuntimeException return type only lets the call be written
      // after throw.
      throw rethrow(ex);
    }
    finally
    {
      MediaManager.closeStream(in);
    }
  }

  public static void readIntMatrix(int[][] dest, int rows, int cols, int resId)
  {
    DataInputStream in = null;
    try
    {
      in = MediaManager.openDataStream(resId);
      for(int r = 0; r < rows; r++)
        for(int c = 0; c < cols; c++)
          dest[r][c] = in.readInt();

    }
    catch(Throwable ex)
    {
      throw rethrow(ex);
    }
    finally
    {
      MediaManager.closeStream(in);
    }
  }

  /**
   * Writes signature 0x1123 and block id 10 ahead of Board.save's data into record 1. Success
   * means writeRecord returned 1, and any exception gives false.
   */
  public static boolean saveGame()
  {
    boolean success = false;
    DataOutputStream out = null;
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      out = new DataOutputStream(bos);
      out.writeInt(0x1123);
      out.writeInt(10);
      Board.save(out);
      byte data[] = bos.toByteArray();
      int result = MediaManager.writeRecord("monopoly_savegame.dat", 1, data);
      if(result == 1)
        success = true;
    }
    catch(Exception ex) { }
    finally
    {
      MediaManager.closeStream(out);
    }
    return success;
  }

  /**
   * Returns false for a missing record, a wrong signature, a block other than 10, or any
   * exception. success is set only after Board.load returns.
   */
  public static boolean loadSaveGame()
  {
    boolean success = false;
    DataInputStream in = null;
    try
    {
      byte data[] = MediaManager.readRecord("monopoly_savegame.dat", 1);
      if(data == null)
        return false;
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      in = new DataInputStream(bis);
      int sig = in.readInt();
      if(sig != 0x1123)
        return false;
      int block = in.readInt();
      if(block == 10)
      {
        Board.load(in);
        success = true;
      }
    }
    catch(Exception ex) { }
    finally
    {
    	MediaManager.closeStream(in);
    }
    return success;
  }

  private static boolean resetDefaults()
  {
    // Defaults are all eight flags on and every statistic zero.
    for(int i = 0; i < 8; i++)
      flags[i] = true;

    gamesPlayed = 0;
    gamesWon = 0;
    for(int i = 0; i < 3; i++)
    {
      gamesAgainstLevel[i] = 0;
      winsAgainstLevel[i] = 0;
    }

    return true;
  }

  public static boolean saveSettings()
  {
    boolean success = false;
    DataOutputStream out = null;
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      out = new DataOutputStream(bos);
      // Settings layout: signature 0x5252, version 6, gamesPlayed, gamesWon, three pairs of games
      // against and wins against a computer level, then eight flags. loadSettings must read the
      // fields in this same order.
      out.writeInt(0x5252);
      out.writeInt(6);
      out.writeInt(gamesPlayed);
      out.writeInt(gamesWon);
      for(int i = 0; i < 3; i++)
      {
        out.writeInt(gamesAgainstLevel[i]);
        out.writeInt(winsAgainstLevel[i]);
      }

      for(int i = 0; i < 8; i++)
        out.writeBoolean(flags[i]);

      byte data[] = bos.toByteArray();
      int result = MediaManager.writeRecord("settings.dat", 1, data);
      if(result == 1)
        success = true;
    }
    catch(Exception ex) { }
    finally
    {
      MediaManager.closeStream(out);
    }
    return success;
  }

  /**
   * A missing record, a failed read, or a signature or version mismatch resets every statistic and
   * flag and returns false, overwriting anything read before the failure.
   */
  private static boolean loadSettings()
  {
    boolean success = false;
    int signature = 0;
    int version = 0;
    DataInputStream in = null;
    try
    {
      byte data[] = MediaManager.readRecord("settings.dat", 1);
      if(data != null)
      {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        in = new DataInputStream(bis);
        signature = in.readInt();
        version = in.readInt();
        gamesPlayed = in.readInt();
        gamesWon = in.readInt();
        for(int i = 0; i < 3; i++)
        {
          gamesAgainstLevel[i] = in.readInt();
          winsAgainstLevel[i] = in.readInt();
        }

        for(int i = 0; i < 8; i++)
          flags[i] = in.readBoolean();

        success = true;
      }
    }
    catch(Exception ex) { }
    finally
    {
    	MediaManager.closeStream(in);
    }
    if(!success || signature != 0x5252 || version != 6)
    {
      resetDefaults();
      success = false;
    }
    return success;
  }

  public static MutableString joinWithSpace(MutableString a, MutableString b)
  {
    // Both overloads place one space between a and b.
    return a.concat(" ").concat(b);
  }

  public static MutableString joinWithSpace(MutableString a, int b)
  {
    return a.concat(" ").concatInt(b);
  }

  // Taps near the bottom edge send the soft key codes -6 (left) and -7 (right).
  public final void pointerReleased(int x, int y)
  {
      // Taps with x from 100 to 140, or with y at 300 or less, are ignored. Press and release go
      // through the same pause check and queue as real keys.
      if (y > 300){
          if (x < 100){
              keyPressed(-6);
              keyReleased(-6);
          } else
          if (x > 140){
              keyPressed(-7);
              keyReleased(-7);
          }
      }
  }

  // Lets any throwable, checked or not, propagate without being declared.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
