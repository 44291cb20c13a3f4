/*
 * Unchecked exception, optionally carrying a message.
 */
package unnamed;

public final class EvalException extends RuntimeException
{
  public EvalException()
  {
  }

  public EvalException(String message)
  {
    super(message);
  }
}
