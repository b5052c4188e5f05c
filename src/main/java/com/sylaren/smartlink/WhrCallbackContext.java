/*
 * Callback base with no-op success and error handlers; subclasses override what they need.
 */
package com.sylaren.smartlink;

public abstract class WhrCallbackContext{
	public void success(String successMsg){}
	public void error(String exceptionMsg){}
}
