/*
 * Marker interface with no methods; ListenerRegistry stores objects of this type.
 */
package app.monitor;

public interface Listener {
}
