// Stand-in for Flutter's KeyEventChannel, which no registry serves: only its EventResponseHandler,
// the key responder, which is told whether the framework handled a key event.
package io.flutter.embedding.engine.systemchannels;

public class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
