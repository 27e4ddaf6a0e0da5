/*
 * A checked exception that keeps a message and the underlying cause.
 */
package QuareNor;

/**
 * The checked exception that the database layer throws and its callers catch.
 */
public class CustomError extends Exception
{
    public CustomError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
