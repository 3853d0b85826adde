package com.cyvolio.plugin.facetofacetransfer.common;

import com.cyvolio.thunder.commonui.activity.BaseActivity;

/**
 * Base of the plugin's plain screens; onCreate is BaseActivity's.
 */
public class BaseCommonActivity extends BaseActivity {
}
