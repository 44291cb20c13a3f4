/*
 * Runs application startup on its own thread: Main.init runs first with the progress canvas, then
 * the midlet navigates to "/main.clme" while the platform is locked, and the root screen is shown.
 * An Alert already on screen stays up, with the root screen set to follow it. Any Throwable is
 * logged and not rethrown.
 */
package unnamed;

import com.solvarex.mobin.Main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class StartupThread extends java.lang.Thread
{
   private final Main app;
   private final ProgressCanvas loader;
   private final Main midlet;

   public StartupThread(Main midlet, String name, Main app, ProgressCanvas loader)
   {
      super(name);
      this.midlet = midlet;
      this.app = app;
      this.loader = loader;
   }

   public final void run()
   {
      try {
         Main.init(this.app, this.loader);
         try {
            Platform.setLocked(true);
            this.midlet.navigate("/main.clme", true);
            Display display = Display.getDisplay(this.app);
            Displayable current = display.getCurrent();
            if (current instanceof Alert) {
               // keep a pending alert on screen and show the root screen after it
               display.setCurrent((Alert)current, Main.rootOf(this.midlet));
               if (current instanceof AlertBox) {
                  ((AlertBox)current).owner = Main.rootOf(this.midlet);
               }
            } else {
               display.setCurrent(Main.rootOf(this.midlet));
            }
         }
         finally {
            // Runs in finally, so the lock is released even when navigation or display setup
            // throws.
            Platform.setLocked(false);
         }
      }
      catch (Throwable e) {
         Log.error(e);
      }
   }
}
