/*
 * Base for id types. toString combines the class's simple name with getHexString, for example
 * CommentId[<hex>].
 */
package valvavan.core;

public abstract class AbstractId {

	public abstract String getHexString();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append('[').append(getHexString()).append(']');

		return sb.toString();
	}
}
