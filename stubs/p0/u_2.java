// Stand-in under the shrunk name that the code calls for the Flutter engine's key responder, which is
// told whether the framework handled a key event.
package p0;

public interface u_2 {
    void a(boolean handled);
}
