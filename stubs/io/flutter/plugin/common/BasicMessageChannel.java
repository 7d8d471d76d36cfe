// Stand-in for Flutter's BasicMessageChannel, which no registry serves: only its Reply, the answer to
// a message that the engine sent, here to a key event.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }
}
