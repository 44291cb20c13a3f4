package unnamed;

public final class LazyHolder {
   private ScriptEngine buffer = null;

   public final ScriptEngine getBuffer() {
      return this.buffer == null ? (this.buffer = new ScriptEngine((byte)0)) : this.buffer;
   }
}
