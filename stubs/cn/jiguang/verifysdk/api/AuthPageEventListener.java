// Stand-in for the JIGUANG verification SDK's auth-page event listener (a sign-in service, not
// rebuilt here): the SDK would report its login page's events through onEvent.
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {
    public abstract void onEvent(int eventCode, String message);
}
