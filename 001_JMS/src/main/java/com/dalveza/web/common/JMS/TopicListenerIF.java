package com.dalveza.web.common.JMS;

import java.util.Map;

//--------------------------------------------------------------------------------------------------------------------
///
//	TopicListenerIF interface
//	Callback that receives the contents of each message posted to a Topic
//
//--------------------------------------------------------------------------------------------------------------------
public interface TopicListenerIF
{
	// Called with the key-value pairs of each message received
	public void onMessage(Map<String, Object> msgContents);
}
