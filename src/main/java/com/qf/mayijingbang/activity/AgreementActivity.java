/*
 * Shows the agreement layout. hasHeader sets the title through showMessage and passes
 * showEmptyView a listener that calls exitWithAnimation; initData loads nothing.
 */
package com.qf.mayijingbang.activity;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }

    @Override
    protected boolean hasHeader() {
        showMessage("用户协议");
        showEmptyView(v -> exitWithAnimation());
        return true;
    }

    @Override
    protected void initData() {
    }
}
