/*
 * Adds no code of its own; every behavior comes from AbsWXCallbackActivity.
 */
package com.evvifen.campus.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
