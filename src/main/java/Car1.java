/*
 * Runs the MIDlet lifecycle. startApp builds and starts a GameView, shares the display with
 * MusicPlayer and shows the view. pauseApp silences music, clears input and pauses any race in
 * progress.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Car1 extends MIDlet {
   private Display display = null;
   private GameView mainScreen = null;
   public static boolean saved;
   public static Car1 self = null;

   public void startApp() throws MIDletStateChangeException {
      this.display = Display.getDisplay(this);
      this.mainScreen = new GameView();
      MusicPlayer.display = this.display;
      this.mainScreen.start();
      this.display.setCurrent(this.mainScreen);
      self = this;
   }

   public void pauseApp() {
      if (GameState.musicEnabled) {
         MusicPlayer.stopTrack();
      }

      // Clearing every key state stops a key held at pause time from still reading as pressed
      // afterwards.
      for(int i = 0; i < GameView.keyStates.length; ++i) {
         GameView.keyStates[i] = false;
      }

      if (ScreenDrawer.inRace) {
         // The music setting is copied to GameView.musicWasEnabled before it is forced off below.
         // During a race the screen also switches to state 14 and the race is marked paused.
         GameView.musicWasEnabled = GameState.musicEnabled;
         ScreenDrawer.screenState = 14;
         ScreenDrawer.racePaused = true;
      } else {
         GameView.musicWasEnabled = GameState.musicEnabled;
      }

      GameState.musicEnabled = false;
      saved = true;
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      this.notifyDestroyed();
   }
}
