/*
 * Keeps a process-wide list of UrlListener objects and sends URL events to them. Every access is
 * synchronized on the list. Each notify method calls the listeners in registration order, and any
 * listener that throws is logged and removed from the list.
 */
package app.browsing;

import java.util.ArrayList;

final class ListenerRegistry {
    private static final ArrayList<UrlListener> listeners = new ArrayList<>();

    public static void register(UrlListener listener) {
        synchronized (listeners) {
            // Null listeners, and listeners already in the list (found by equals through indexOf),
            // are ignored.
            if (listener != null && listeners.indexOf(listener) < 0) {
                listeners.add(listener);
            }

        }
    }

    protected static void notifyBlocked(String url, UrlStatus status) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ++i) {
                try {
                    listeners.get(i).urlBlocked(url, status);
                } catch (Exception e) {
                    Log2.errorWithCause("Bad secure web browsing listener encountered", e);
                    // The i-- undoes the loop's ++i, so the element that moved into slot i after
                    // the removal is not skipped.
                    listeners.remove(i--);
                }
            }

        }
    }

    protected static boolean notifyClassified(String url, UrlStatus status, UrlScore[] categories, int reputation) {
        // Starts as true and becomes false once any listener returns false. From then on the later
        // listeners are not called. Example: with answers true, false, true, only the first two
        // are called and the result is false. An empty list gives true.
        boolean result = true;
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ++i) {
                try {
                    if (result) {
                        result = listeners.get(i).urlClassified(url, status, categories, reputation);
                    } else {
                        result = false;
                    }
                } catch (Exception e) {
                    Log2.errorWithCause("Bad secure web browsing listener encountered", e);
                    listeners.remove(i--);
                }
            }

            return result;
        }
    }

    protected static boolean shouldBlock(String url, UrlStatus status) {
        // Stops at the first listener that returns false, and returns false. The result is true
        // when all listeners agree or the list is empty.
        boolean result = true;
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); ++i) {
                try {
                    if (!listeners.get(i).urlWillBlock(url, status)) {
                        result = false;
                        break;
                    }
                } catch (Exception e) {
                    Log2.errorWithCause("Bad secure web browsing listener encountered", e);
                    listeners.remove(i--);
                }
            }

            return result;
        }
    }
}
