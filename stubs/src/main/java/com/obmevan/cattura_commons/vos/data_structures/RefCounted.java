// Stands in for the commons' reference-counted value.
package com.obmevan.cattura_commons.vos.data_structures;

public interface RefCounted {
	
	void decrement();
}
