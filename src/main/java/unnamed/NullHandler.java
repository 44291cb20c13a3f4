package unnamed;

/**
 * A handler that ignores handled exceptions and rethrows raised ones.
 */
public class NullHandler implements ScriptHandler {
  public void handle(LocatedParseException e) {
  }

  public void raise(LocatedParseException error) throws LocatedParseException {
    throw error;
  }
  
  public void reset() {
  }

  public void layout() {
  }

  public void setHandler(String symbol, ParamTable handler) throws WrappedException {
  }

  public void removeHandler(String symbol) throws WrappedException {
  }

  public void validate(String context) throws WrappedException {
  }
}
