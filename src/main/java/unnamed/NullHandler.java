/*
 * Provides an XML handler whose document callbacks do nothing. Handled parse errors are dropped,
 * and raised ones are thrown back to the caller unchanged.
 */
package unnamed;

/**
 * A handler that ignores handled exceptions and rethrows raised ones.
 */
public class NullHandler implements XmlHandler {
  public void handle(LocatedParseException e) {
  }

  public void raise(LocatedParseException error) throws LocatedParseException {
    throw error;
  }
  
  public void startDocument() {
  }

  public void endDocument() {
  }

  public void startElement(String symbol, ParamTable handler) throws WrappedException {
  }

  public void endElement(String symbol) throws WrappedException {
  }

  public void characters(String context) throws WrappedException {
  }
}
