/*
 * A screen that only sets its layout and title; AbsActivity calls main after setContentView and
 * adds the up arrow.
 */
package com.velmedex.main.activity;

import com.velmedex.common.activity.AbsActivity;
import com.velmedex.common.utils.WordUtil;
import com.velmedex.main.R;

/**
 * 我的CD
 */
public class MyCdActivity extends AbsActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_cd;
    }

    @Override
    protected void main() {
        setTitle(WordUtil.getString(R.string.my_cd));
    }
}
