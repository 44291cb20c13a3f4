/*
 * Creates a ScriptEngine on the first request and returns that same instance afterwards.
 */
package unnamed;

public final class ScriptEngineFactory {
   private ScriptEngine engine = null;

   public final ScriptEngine getScriptEngine() {
      return this.engine == null ? (this.engine = new ScriptEngine((byte)0)) : this.engine;
   }
}
