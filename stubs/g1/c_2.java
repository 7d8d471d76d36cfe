// Stand-in under the shrunk name that the code calls for a Flutter engine completion handler, which
// PrinterCall's second constructor takes.
package g1;

public interface c_2 {
    void e(Object value);
}
