package net.lanvarel.nanoStream.streamer;

/**
 * This enum contains possibilities for resizing
 *
 */
public enum AspectRatio
{
  /**
   * A width and height of (0, 0) mark "keep input" rather than a real ratio.
   */
  RATIO_KEEP_INPUT (0, 0),
  RATIO_16_9(16, 9),
  RATIO_4_3(4, 3),
  RATIO_1_1(1, 1),
  RATIO_9_16(9, 16),
  RATIO_3_4(3, 4);

  private int w;
  private int h;

  AspectRatio(int width, int height)
  {
    w = width;
    h = height;
  }

  /**
   * Returns a human readable string of the aspect ratio
   *
   * @return String
   */
  public final String toString()
  {
    if(w == 0 && h == 0)
    {
      return "Keep input aspect ratio";
    }
    else if(w == 16 && h == 9)
    {
      return "16:9";
    }
    else if(w == 9 && h == 16)
    {
      return "9:16";
    }
    else if(w == 3 && h == 4)
    {
      return "3:4";
    }
    else if(w == 4 && h == 3)
    {
      return "4:3";
    }
    else if(w == 1 && h == 1)
    {
      return "1:1";
    }
    // Reached only for a width/height pair that none of the branches above lists.
    return null;
  }

  /**
   * Compare AspectRatio with given aspectRatio
   *
   * @param aspectRatio aspect ratio to be compared to
   * @return true if both values are equal
   */
  public final boolean compare(AspectRatio aspectRatio)
  {
    // Compares width and height only. A null argument throws NullPointerException.
    if (w == aspectRatio.w && h == aspectRatio.h)
    {
      return true;
    }
    return false;
  }
}
