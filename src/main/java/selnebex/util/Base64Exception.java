/*
 * Checked exception for malformed Base64 input; its message, which toString also returns, starts
 * with "Malformed Base64 message: ".
 */
package selnebex.util;

public class Base64Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64Exception(char c, int offset)
	{
		this("illegal character '" + c + "' at position " + offset);
	}

	public Base64Exception(String s)
	{
		super("Malformed Base64 message: " + s);
	}

	@Override
	public String toString()
	{
		return this.getMessage();
	}
}
