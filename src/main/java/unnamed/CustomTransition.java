/*
 * A transition whose per-frame step draws nothing and reports progress to the handler stored under
 * "next". create builds a fresh instance from parsed attributes and binds any "next" value as that
 * handler. writeAttributes adds "next" to the names the superclass already writes.
 */
package unnamed;

public final class CustomTransition extends Transition {

   public CustomTransition(int duration) {
      super(-1, duration);
   }

   public final String getKind() {
      return "custom";
   }

   final void writeAttributes(NameList ctx) {
      super.writeAttributes(ctx);
      ctx.addElement("next");
   }

   protected final void updateFrame(int frame, int numFrames) {
      if (this.duration != -1) {
         // With a positive duration the handler gets a percentage: frame 15 of duration 60 gives
         // 1500 / 60 = 25, or 75 when reversed. A duration of 0, or any negative value other than
         // -1, reports 100 and avoids a division by zero.
         int progress = this.duration > 0 ? (frame * 100) / this.duration : 100;
         if (this.reverse) {
            progress = 100 - progress;
         }

         Handler completionHandler;
         if ((completionHandler = this.getHandler("next")) != null) {
            completionHandler.fire(this.getContent(), new Integer(progress));
         }
      } else {
         Handler completionHandler;
         if ((completionHandler = this.getHandler("next")) != null) {
            // With duration -1 the raw frame index is passed on instead of a percentage, and
            // reverse has no effect.
            completionHandler.fire(this.getContent(), new Integer(frame));
         }
      }
   }

   final Element create(Attributes ctx) {
      // The new instance starts with duration 0; copyAttributes then fills it from ctx.
      CustomTransition widget = new CustomTransition(0);
      super.copyAttributes(widget, ctx);
      Object value;
      if ((value = ctx.getObject("next")) != null) {
         widget.putHandler("next", Component.toAction(value, true));
      }

      return widget;
   }
}
