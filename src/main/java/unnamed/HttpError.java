package unnamed;

import java.util.Enumeration;

/**
 * An error condition whose cause is an HttpException.
 */
public final class HttpError
  extends Condition
{

  public HttpError() {
  }

  // wraps an existing cause
  private HttpError(HttpException cause) {
    super(cause);
  }

  // reports the error code
  public final int getErrorCode() {
    // Holds only for instances built around an HttpException, as the private constructor does.
    return ((HttpException) cause).code;
  }

  // registers default error condition
  public final void registerDefaults() {
    Condition.register("http-error", new HttpException(404, ""), this);
  }

  // wraps an Exception cause to build an Error
  public final Condition wrapError(Exception cause) {
    // A cause other than an HttpException throws ClassCastException.
    return new HttpError((HttpException) cause);
  }

  // creates an http-error from a list of named parameters
  public final Condition wrapParams(LispSymbol type, Enumeration args) {
    try {
      // The list must start with the symbol error-code followed by a number; all remaining values
      // are joined as the message.
      if ("error-code".equals(((LispSymbol) args.nextElement()).getName())) {
        int code = ((NumberValue) args.nextElement()).value;
        Value value;
        StringBuffer message = new StringBuffer();
        while (args.hasMoreElements()) {
          if ((value = (Value) args.nextElement()) instanceof StringValue) {
            message.append(((StringValue) value).text);
          }
          else {
            message.append(value.toString());
          }
        }
        return new HttpError(new HttpException(code, message.toString()));
      }
    }
    catch (Exception e) {
      // Any cast or enumeration failure is reported as this single error.
      throw new IllegalArgumentException("Invalid http-error args list.");
    }
    // Reached when the first symbol is not error-code.
    throw new IllegalArgumentException("Empty http-error args list.");
  }

}
