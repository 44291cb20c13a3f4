package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable {
   final ImageComponent owner;
   private final WidgetRegistry monitor;
   private final WidgetSuite callback;
   final String imagePath;
   final int imageMode;

   ImageLoadTask(ImageComponent owner, WidgetRegistry monitor, WidgetSuite callback, String path, int mode) {
      this.owner = owner;
      this.monitor = monitor;
      this.callback = callback;
      this.imagePath = path;
      this.imageMode = mode;
   }

   public final void run() {
      try {
         Platform.setLocked(true);
         Thread thread = Thread.currentThread();
         this.monitor.setThreadSuite(thread, this.callback);
      } finally {
         Platform.setLocked(false);
      }

      try {
         Image img = ImageComponent.loadImageOf(this.owner, this.imagePath, this.imageMode);
         TaskScheduler.execute(new ScreenUpdateTask(this, img));
      } finally {
         Thread thread = Thread.currentThread();
         this.monitor.removeThreadSuite(thread);
      }

      StatsLogger.flushIfNeeded();
   }
}
