/*
 * Keeps a process-wide list of Listener objects, and both adding and removing lock the list
 * itself.
 */
package app.monitor;

import java.util.ArrayList;

public class ListenerRegistry {
   private static final ArrayList<Listener> listeners = new ArrayList<>();

   public static void register(Listener listener) {
      synchronized (listeners) {
         // indexOf compares with equals, so registering an equal listener twice leaves a single
         // entry.
         if (listeners.indexOf(listener) < 0) {
            listeners.add(listener);
         }
      }
   }

   public static void unregister(Listener listener) {
      synchronized (listeners) {
         listeners.remove(listener);
      }
   }
}
