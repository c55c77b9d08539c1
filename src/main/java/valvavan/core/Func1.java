/*
 * A one-argument function that maps a value of type X to one of type Y.
 */
package valvavan.core;

public interface Func1<X, Y> {

	Y apply(X x);

}
