/*
 * Stand-in for the WeChat sign-in callback activity of the uni-app runtime. Sign-in services are
 * not rebuilt: this is a plain Activity that lets WXEntryActivity be declared and started.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {}
