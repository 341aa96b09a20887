package app.support;

public interface Receiver {
}
