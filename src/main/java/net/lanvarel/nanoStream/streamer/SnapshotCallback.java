package net.lanvarel.nanoStream.streamer;

/**
 Callback interface to get informed about results of saving snapshots.
 */
public interface SnapshotCallback {
  /**
   Called when the snapshot save operation succeeded.
   @param url The file path the snapshot has been saved to.
   */
  void onSuccess(String url);

  /** Called when the snapshot save operation failed. */
  void onFailure();
}
