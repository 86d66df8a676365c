/*
 * Holds a width and height pair that can be passed through Android Parcels. writeToParcel packs w
 * and h into one two-element int array, and CREATOR rebuilds the object with the private
 * constructor, which reads that array back.
 */
package net.lanvarel.nanoStream.streamer;

import android.os.Parcel;
import android.os.Parcelable;

/***
 Resolution

 Resolution object used for choosing the streaming resolution.
 ***/

public class Resolution implements Parcelable {
  public int w, h;

  public Resolution(int width, int height) {
    w = width;
    h = height;
  }

  /**
   * Zero-sized default, so toString gives "0x0".
   */
  public Resolution() {
    w = 0;
    h = 0;
  }

  public int getWidth() {
    return w;
  }

  public int getHeight() {
    return h;
  }

  public static final Parcelable.Creator<Resolution> CREATOR = new Parcelable.Creator<Resolution>() {

    @Override
    public Resolution createFromParcel(Parcel in) {
      return new Resolution(in);
    }

    @Override
    public Resolution[] newArray(int size) {
      return new Resolution[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Index 0 holds the width and index 1 the height, the same order the Parcel constructor reads
    // them in.
    int param[] = new int[2];
    param[0] = w;
    param[1] = h;
    dest.writeIntArray(param);
  }

  public String toString() {
    return w + "x" + h;
  }

  private Resolution(Parcel src) {
    int param[] = new int[2];
    src.readIntArray(param);
    w = param[0];
    h = param[1];
  }
}
