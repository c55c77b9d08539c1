/*
 * Two prefetch priorities, each carrying an int: LEISURE is 2 and URGENT is 4.
 */
package valvavan.core;

public enum PrefetchPriority {
	LEISURE(2),

	URGENT(4);

	private int value;

	private PrefetchPriority(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
