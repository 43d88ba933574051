// Stand-in for the Weex SDK: hands a component's answer back to the page's JavaScript.
package com.taobao.weex.bridge;

/**
 * Lacks Weex's invokeAndKeepAlive.
 */
public interface JSCallback {
    void invoke(Object data);
}
