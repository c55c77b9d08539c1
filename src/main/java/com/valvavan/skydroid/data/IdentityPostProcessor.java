/*
 * Post-processor that returns the very list it receives, unchanged.
 */
package com.valvavan.skydroid.data;

import java.util.List;

public class IdentityPostProcessor<T> implements PostProcessor<T> {

	@Override
	public List<T> postProcess(List<T> list) {
		return list;
	}
}
