/*
 * Gives this package an activity whose behavior comes entirely from AbsWXCallbackActivity.
 */
package com.gallatec.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * The empty body adds no members and overrides nothing.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {}
