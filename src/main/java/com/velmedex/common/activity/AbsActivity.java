/*
 * Base for the app's screens. onCreate sets the layout the subclass names, turns on the action
 * bar's up arrow, then calls main, so main can already find its views. The up arrow and backClick
 * both end in finish.
 */
package com.velmedex.common.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

public abstract class AbsActivity extends Activity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        main();
    }

    protected abstract int getLayoutId();

    protected abstract void main();

    /**
     * 标题栏的返回键
     */
    public void backClick(View v) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
