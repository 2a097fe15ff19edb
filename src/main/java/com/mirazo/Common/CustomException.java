/*
 * A checked exception that carries only a message.
 */
package com.mirazo.Common;

public class CustomException extends Exception
{
	private static final long serialVersionUID = 1167341606425922350L;

	public CustomException(String message)
	{
		super(message);
	}
}
