package app.support;

import java.util.ArrayList;

public final class ReceiverRegistry {
   private static final ArrayList<Receiver> receivers = new ArrayList<>();
   private static String tag = null;

   public static void register(Receiver receiver) {
      ArrayList<Receiver> list = receivers;
      synchronized (list) {
         if (list.indexOf(receiver) < 0) {
            list.add(receiver);
         }
      }
   }

   public static void unregister(Receiver receiver) {
      ArrayList<Receiver> list = receivers;
      synchronized (list) {
         list.remove(receiver);
      }
   }
}
