// Stand-in for the Weex SDK: the container that holds a component.
package com.taobao.weex.ui.component;

/**
 * Unlike Weex's, does not extend WXComponent.
 */
public class WXVContainer {
}
