package net.lanvarel.nanoStream.streamer;

/**
 * Receives the stream's status, statistics and quality events.
 */
public interface NanostreamEventListener {
  /** Called each time an event occurs. */
  void onNanostreamEvent(NanostreamEvent event);
}
