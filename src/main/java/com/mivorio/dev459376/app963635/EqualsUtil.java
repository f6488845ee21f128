/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.mivorio.dev459376.app963635;

final class EqualsUtil
{
	private EqualsUtil()
	{
	}

	/** Null-safe equality */
	static boolean equal(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
