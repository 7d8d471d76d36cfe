// Stand-in under the shrunk name that the code calls for the Flutter engine's reply to a message it
// sent, here the reply to a key event.
package A0;

public interface d {
    void q(Object reply);
}
