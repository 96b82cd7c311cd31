/*
 * Shows a read-only summary of an advertiser's details and pictures, filled entirely from intent
 * extras. forward() packs the five strings under fixed keys, and main() reads them back under the
 * same keys. main() then fills three text views, loads the first picture, and shows the second
 * only when its URL is non-empty. Clicking the view with id btn_myCd opens MyCdActivity.
 */
package com.velmedex.main.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedex.common.activity.AbsActivity;
import com.velmedex.common.glide.ImgLoader;
import com.velmedex.common.utils.WordUtil;
import com.velmedex.main.R;

/**
 * 广告信息报备
 */
public class AdvertActivity extends AbsActivity implements View.OnClickListener {
    private String userName;
    private String mobile;
    private String auth_desc;
    private String img1;
    private String img2;

    private TextView myCd;
    private TextView name;
    private TextView phone;
    private TextView introduce;
    private ImageView mImg1;
    private ImageView mImg2;

    /**
     * Builds the intent that main() later reads. The extra keys here and the getStringExtra keys
     * in main() must stay identical, or the fields come up null.
     */
    public static void forward(Context context, String name, String mobile, String auth_desc, String img1, String img2) {
        Intent intent = new Intent(context, AdvertActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("mobile", mobile);
        intent.putExtra("auth_desc", auth_desc);
        intent.putExtra("img1", img1);
        intent.putExtra("img2", img2);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_advert;
    }

    @Override
    protected void main() {
        Intent intent = getIntent();
        userName = intent.getStringExtra("name");
        mobile = intent.getStringExtra("mobile");
        auth_desc = intent.getStringExtra("auth_desc");
        img1 = intent.getStringExtra("img1");
        img2 = intent.getStringExtra("img2");

        setTitle(WordUtil.getString(R.string.ad_manager));
        myCd = findViewById(R.id.btn_myCd);
        name = findViewById(R.id.edit_name);
        phone = findViewById(R.id.edit_phone);
        introduce = findViewById(R.id.edit_introduce);
        mImg1 = findViewById(R.id.img1);
        mImg2 = findViewById(R.id.img2);

        name.setText(userName);
        phone.setText(mobile);
        introduce.setText(auth_desc);
        ImgLoader.display(mContext, img1, mImg1);
        // Hiding with INVISIBLE rather than GONE keeps the second slot's space in the layout.
        if (TextUtils.isEmpty(img2)) {
            mImg2.setVisibility(View.INVISIBLE);
        } else {
            mImg2.setVisibility(View.VISIBLE);
            ImgLoader.display(mContext, img2, mImg2);
        }
    }

    @Override
    public void onClick(View v) {
        // Only btn_myCd is handled; clicks on any other view id do nothing.
        int i = v.getId();
        if (i == R.id.btn_myCd) {
            startActivity(new Intent(this, MyCdActivity.class));

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
