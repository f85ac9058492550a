/*
 * SyBook subclass that forwards the encoding mode; getT always returns null.
 */
package com.ixterex.utility;

public class SyWordBook<T> extends SyBook<T>
{
	@Override
	protected T getT()
	{
		return null;
	}

	public SyWordBook(int encMode) {
		super(encMode);
	}
	
}
