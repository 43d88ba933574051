// Stand-in for the Weex SDK: the data the host creates a component with.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
