/*
 * Checked exception with no message or cause that Connection throws for a failed request.
 */
package com.solrezo.BBfocLite.interfaces;

public class UfoConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UfoConnectionException()
	{
		super();
	}
}
