package app.monitor;

import java.util.ArrayList;

public class ListenerRegistry {
   private static final ArrayList<Listener> listeners = new ArrayList<>();

   public static void register(Listener listener) {
      ArrayList<Listener> list = listeners;
      synchronized (list) {
         if (list.indexOf(listener) < 0) {
            list.add(listener);
         }
      }
   }

   public static void unregister(Listener listener) {
      ArrayList<Listener> list = listeners;
      synchronized (list) {
         list.remove(listener);
      }
   }
}
