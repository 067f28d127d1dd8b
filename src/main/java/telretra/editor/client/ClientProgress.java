/*
 * Holds the client's one copy of synced campaign progress in a static field: set replaces it on
 * each sync, clear resets it to empty and current reads it. Because set and clear are
 * package-private, only this package changes it, while any code may read it.
 */
package telretra.editor.client;

import telretra.common.progression.ProgressSyncData;

/**
 * ClientProgress, the client's copy of the campaign progress the server syncs.
 * Empty until the first sync arrives and again after a disconnect.
 **/
public final class ClientProgress
{
  /**
   * Static, so one copy is shared by the whole client.
   */
  private static ProgressSyncData current = ProgressSyncData.empty();

  private ClientProgress() {}

  // ** The last synced progress, empty before the first sync
  public static ProgressSyncData current() { return current; }

  // ** Replaces the progress with a fresh sync
  static void set(ProgressSyncData data) { current = data; }

  /** Forgets the progress, back to empty. */
  static void clear() { current = ProgressSyncData.empty(); }
}
