/*
 * Keeps a process-wide list of Receiver objects, with duplicates suppressed by equals and every
 * change made while holding the list's lock.
 */
package app.support;

import java.util.ArrayList;

public final class ReceiverRegistry {
   private static final ArrayList<Receiver> receivers = new ArrayList<>();
   private static String tag = null;

   public static void register(Receiver receiver) {
      synchronized (receivers) {
         if (receivers.indexOf(receiver) < 0) {
            receivers.add(receiver);
         }
      }
   }

   public static void unregister(Receiver receiver) {
      synchronized (receivers) {
         // Removes the first equal entry, if any; unregistering an unknown receiver changes
         // nothing.
         receivers.remove(receiver);
      }
   }
}
