// Stand-in under the shrunk name that the code calls for the Flutter engine type that owns a
// completion handler, which PrinterCall's second constructor takes.
package g1;

public interface b_2 {
}
