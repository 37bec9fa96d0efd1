package de.drariren.csl.uom;

/**
 * Checked exception of the core.
 */
public class CoreException extends Exception
{

  private static final long serialVersionUID = 1L;

  public CoreException(String message)
  {
    super(message);
  }

  public CoreException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Walks the cause chain of t and returns the first exception of the given class, or null.
   */
  public static <T extends Throwable> T findException(Class<T> clazz, Throwable t)
  {
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
    {
      if (clazz.isInstance(c))
      {
        return clazz.cast(c);
      }
    }
    return null;
  }
}
