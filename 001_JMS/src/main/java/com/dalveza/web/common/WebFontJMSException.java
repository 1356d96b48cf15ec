package com.dalveza.web.common;

//--------------------------------------------------------------------------------------------------------------------
///
//	WebFontJMSException class
//	Thrown by the JMS classes when a JNDI or JMS call fails
//
//--------------------------------------------------------------------------------------------------------------------
public class WebFontJMSException extends Exception
{
	private static final long serialVersionUID = 1L;

	// Constructor with a message
	public WebFontJMSException(String message)
	{
		super(message);
	}

	// Constructor wrapping the JNDI or JMS exception that caused the failure
	public WebFontJMSException(Throwable cause)
	{
		super(cause);
	}
}
