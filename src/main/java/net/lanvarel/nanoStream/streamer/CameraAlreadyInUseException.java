/*
 * Unchecked exception that carries an optional message and cause; since it extends
 * RuntimeException, methods can throw it without declaring it.
 */
package net.lanvarel.nanoStream.streamer;

public class CameraAlreadyInUseException extends RuntimeException
{
    public CameraAlreadyInUseException()
    {
        super();
    }

    /**
     * Keeps the given throwable as the cause, so its stack trace stays attached.
     */
    public CameraAlreadyInUseException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public CameraAlreadyInUseException(String detailMessage)
    {
        super(detailMessage);
    }

    public CameraAlreadyInUseException(Throwable throwable)
    {
        super(throwable);
    }
}
