package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;

/**
 * Provides audio playback functions.
 */
public final class AudioFunctions extends SpecialForm {
  /**
   * One player per sound identifier; playing the same identifier again replaces its entry.
   */
  private static final Hashtable players = new Hashtable();
  /**
   * Shared by every player and by play-tone. set-volume also pushes it to the players already
   * open.
   */
  private static int volume = 100;

  /**
   * These ids select the cases in evaluate and must stay in step with them.
   */
  public final void registerFunctions(SystemContext scope) {
    defineSpecial(scope, "set-volume", 0);
    defineSpecial(scope, "get-volume", 1);
    defineSpecial(scope, "play-tone", 2);
    defineSpecial(scope, "play-sound", 3);
    defineSpecial(scope, "stop-sound", 4);
  }

  protected final Value evaluate(Procedure form, Pair args,
      Environment caller, Environment dynamic) {
    switch (form.id) { 
    case 0: {
      // (set-volume <integer>): sets the volume of audio playback.

      volume = toInteger(evalBody(args, caller)).value;

      // Apply the new volume to every open player.

      Enumeration e = players.elements();

      while (e.hasMoreElements()) {
        ((MediaPlayer) e.nextElement()).setVolume(volume);
      }

      return nilValue;
    }
    case 1: {
      // (get-volume): gets the volume of audio playback.

      return new NumberValue(volume);
    }
    case 2: {
      return playTone(args, caller);
    }
    case 3: {
      return playSound(args, caller);
    }
    case 4: {
      return stopSound(args, caller);
    }
    }

    throw undefinedFunction(form);
  }

  // (play-tone <note> <duration>): plays a tone at the current volume.
  private static Value playTone(Pair args, Environment caller) {
    try {
      int note = toInteger(evalBody(args, caller)).value;
      int duration = toInteger(evalBody(args.getCdr(), caller)).value;
      
      // Out-of-range arguments make Manager.playTone throw. The error is logged and never raised
      // to the script.
      Manager.playTone(note, duration, volume);
    }
    catch (Exception e) {
      Log.logError(e);
    }

    return nilValue;
  }

  // (play-sound <identifier> [<loop-count>]): plays a sound; a nil loop count loops forever.
  private static Value playSound(Pair args, Environment caller) {
    try {
      String uri = toText(evalBody(args, caller)).text;
      Pair cdr;
      Value loops = ((cdr = args.getCdr()) != nilValue) ? evalBody(cdr, caller) : null;
      // Without a second argument the sound plays once. nil gives -1, which loops forever, and any
      // other value must be an integer.
      int loopCount = (loops == null) ? 1 : (loops == nilValue) ? -1 : toInteger(loops).value;
      MediaPlayer player = new MediaPlayer("audio");

      player.open(uri, new LoopingPlayerListener(loopCount, player, uri));
      player.setVolume(volume);
      player.setLoopCount(loopCount);

      // Close the player that still plays the same sound, as it is replaced in the table
      MediaPlayer earlier = (MediaPlayer) players.get(uri);
      if (earlier != null) {
        earlier.close();
      }
      players.put(uri, player);

      player.play(true);
    }
    catch (Exception e) {
      Log.logError(e);
    }

    return nilValue;
  }

  // (stop-sound [<identifier>]): stops one sound, or all sounds when none is given.
  private static Value stopSound(Pair args, Environment caller) {
    try {
      Value filename;

      // A nil argument stops every player.
      if ((filename = evalBody(args, caller)) != nilValue) {
        MediaPlayer player = (MediaPlayer) players.get(toText(filename).text);

        if (player != null) {
          player.close();
        }
      }
      else {
        Enumeration e = players.elements();
        
        while (e.hasMoreElements()) {
          ((MediaPlayer) e.nextElement()).close();
        }
      }
    }
    catch (Exception e) {
      Log.logError(e);
    }

    return nilValue;
  }
  
  static Hashtable getPlayers() {
    return players;
  }
}
