// Stand-in: a plain sign-in stand-in for the SMS verification SDK (cn.smssdk), compiled with the app.
package cn.smssdk;

public abstract class EventHandler {
	public abstract void afterEvent(int event, int result, Object data);
}
