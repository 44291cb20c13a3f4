package unnamed;

public final class CustomGauge extends Transition {

   public CustomGauge(int duration) {
      super(-1, duration);
   }

   public final String getKind() {
      return "custom";
   }

   final void writeAttributes(RenderContext ctx) {
      super.writeAttributes(ctx);
      ctx.addElement((Object)"next");
   }

   protected final void updateFrame(int frame, int numFrames) {
      if (this.duration != -1) {
         int progress = (frame * 100) / this.duration;
         if (this.reverse) {
            progress = 100 - progress;
         }

         RenderContext completionHandler;
         if ((completionHandler = this.getHandler("next")) != null) {
            completionHandler.setValue(this.getKey(), new Integer(progress));
         }
      } else {
         RenderContext completionHandler;
         if ((completionHandler = this.getHandler("next")) != null) {
            completionHandler.setValue(this.getKey(), new Integer(frame));
         }
      }
   }

   final Element create(RenderContext ctx) {
      CustomGauge widget = new CustomGauge(0);
      super.copyAttributes(widget, ctx);
      Object value;
      if ((value = ctx.getObject("next")) != null) {
         widget.setAttribute("next", Component.toAction(value, true));
      }

      return widget;
   }
}
