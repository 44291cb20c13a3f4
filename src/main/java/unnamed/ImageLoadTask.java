/*
 * Loads an image for an ImageComponent on a worker thread. run binds the current thread to the
 * widget suite, loads the image from the stored path and mode, and queues a ScreenUpdateTask with
 * the result.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable {
   final ImageComponent owner;
   private final WidgetRegistry registry;
   private final WidgetSuite suite;
   final String imagePath;
   final int imageMode;

   ImageLoadTask(ImageComponent owner, WidgetRegistry registry, WidgetSuite suite, String path, int mode) {
      this.owner = owner;
      this.registry = registry;
      this.suite = suite;
      this.imagePath = path;
      this.imageMode = mode;
   }

   public final void run() {
      try {
         // The registry change is made under the platform lock, and finally releases the lock even
         // if the update throws.
         Platform.setLocked(true);
         Thread thread = Thread.currentThread();
         this.registry.setThreadSuite(thread, this.suite);
      } finally {
         Platform.setLocked(false);
      }

      try {
         Image img = ImageComponent.loadImageOf(this.owner, this.imagePath, this.imageMode);
         TaskScheduler.execute(new ScreenUpdateTask(this, img));
      } finally {
         // The thread binding is removed even when loading throws, so the registry keeps no entry
         // for a finished thread.
         Thread thread = Thread.currentThread();
         this.registry.removeThreadSuite(thread);
      }

      StatsLogger.flushIfNeeded();
   }
}
