/*
 * Plays MIDI songs on a background thread that polls for requests. request() stores a song id and
 * loop count in static fields and raises the volatile requested flag, and run() picks them up and
 * calls playSong. playSong only acts when GameState.musicSetting is nonzero and the id is 0 to 15.
 * It then works on state held in GameState: the current player, playingId, the song byte arrays
 * and the per-song flag bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
   public static MusicPlayer instance;
   public static volatile boolean requested;
   public static int pendingId;
   public static int pendingLoops;
   public static boolean running;

   public MusicPlayer() {
      running = true;
      requested = false;
   }

   public final void run() {
      // The loop runs until running is cleared, and any exception from playSong is dropped so the
      // thread keeps polling.
      while(running) {
         if(requested) {
            try {
               // The flag is cleared before playing, so a request made while playSong runs is
               // picked up on the next pass instead of being lost.
               requested = false;
               playSong(pendingId, pendingLoops);
            } catch (Exception e) {
            }
         }
      }

   }

   public static void request(int songId, int loops) {
      requested = false;
      pendingId = songId;
      pendingLoops = loops;
      // The volatile flag is written last, so once run() sees it true the new id and loop count
      // are visible too.
      requested = true;
   }

   public static void playSong(int songId, int loops) {
      if(GameState.musicSetting != 0 && songId >= 0 && songId < 16) {
         if(GameState.soundData != null && GameState.soundData[songId] != null) {
            try {
               boolean started = false;
               boolean prefetched = false;
               // With no player or a negative playingId both stay false, and a new player is built
               // without closing anything.
               if(GameState.player != null && GameState.playingId >= 0) {
                  started = GameState.player.getState() == Player.STARTED;
                  prefetched = GameState.player.getState() == Player.PREFETCHED;
               }

               if(started) {
                  if(GameState.playingId == songId) {
                     return;
                  }

                  // a playing song is only replaced by one of equal or higher priority
                  int currentPriority = (GameState.soundFlags[GameState.playingId] & 248) >> 3;
                  // Priority is bits 3 to 7 of the flag byte: a flag of 42 gives (42 & 248) >> 3 =
                  // 5.
                  int newPriority = (GameState.soundFlags[songId] & 248) >> 3;
                  if(newPriority < currentPriority) {
                     return;
                  }

                  GameState.player.close();
                  GameState.player = null;
               } else if(prefetched) {
                  GameState.player.close();
                  GameState.player = null;
               }

               GameState.player = null;
               System.gc();
               GameState.player = Manager.createPlayer(new ByteArrayInputStream(GameState.soundData[songId]), "audio/midi");
               System.gc();
               // Player.setLoopCount treats -1 as looping forever. A value of 0 throws, and the
               // song is skipped and its player closed.
               GameState.player.setLoopCount(loops);
               GameState.playingId = songId;
               GameState.player.start();
               return;
            } catch (Exception e) {
               // If createPlayer or setLoopCount throws, playingId still holds the earlier song
               // while player is left null.
               if(GameState.player != null) {
                  GameState.player.close();
                  GameState.player = null;
               }
               return;
            }
         }

         return;
      }
   }
}
