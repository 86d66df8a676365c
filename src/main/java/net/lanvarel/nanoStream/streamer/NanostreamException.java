package net.lanvarel.nanoStream.streamer;

/**
 Defines an exception class for nanoStream.
 */
public class NanostreamException extends Exception {

  /** (Native) error code. */
  private int code;
  /** The exception message. */
  private String message;

  /** Private empty constructor. */
  private NanostreamException() {
  }

  /**
   Creates a new NanostreamException object.
   @param code The (native) error code.
   @param message The description of the exception.
   */
  public NanostreamException(int code, String message) {
    // super receives the message unchanged, so getMessage() can return null while toString()
    // returns "".
    super(message);
    if(message != null) {
      this.message = message;
    }
    else {
      this.message = "";
    }
    this.code = code;
  }

  /** Returns the error code of the exception. */
  public int getCode() {
    return code;
  }

  /** gets exception message. */
  public String toString() {
    // Unlike the Throwable default, this returns only the message, without the class name.
    return message;
  }
}
