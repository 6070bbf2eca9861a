/*
 * MIDlet entry point: the first startApp starts the music polling thread, then creates the
 * GameState screen, shows it and runs it on its own thread. Later calls reuse the static
 * instances.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {
   public static cMIDlet instance;
   public static GameState gameScreen = null;
   public static Display display = null;

   public cMIDlet() {
      instance = this;
   }

   public final void startApp() {
      if(display == null) {
         display = Display.getDisplay(this);
      }

      if(gameScreen == null) {
         // The constructor sets running, which must happen before the thread starts or run() would
         // return at once.
         MusicPlayer.instance = new MusicPlayer();
         new Thread(MusicPlayer.instance).start();
         gameScreen = new GameState();
         display.setCurrent(gameScreen);
         (new Thread(gameScreen)).start();
      }

   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
