// Stand-in under the shrunk name that the code calls for the Kotlin standard library's one-argument
// function type.
package S0;

public interface l_2 {
    Object g(Object argument);
}
