/*
 * Loads the user's advertiser record and either shows it read-only or fills an editable form so it
 * can be resubmitted. getAdvertiserInfo picks the mode from the review status. For pending or
 * failed records, downloadFormat chains one or two downloads and hands the local files to the
 * image grid, so old pictures can be uploaded again unchanged. submit() checks the form, copies
 * the grid's items into mUploadList and calls uploadFile(). uploadFile() tries a VOD upload and
 * falls back to uploadFileWithCOS(); both finish in doSubmit() with the remote file names in
 * fileName1 and fileName2. The loading dialog shown in submit() closes either in doSubmit()'s
 * onFinish or on a COS failure.
 */
package com.velmedex.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.activity.AbsActivity;
import com.velmedex.common.glide.ImgLoader;
import com.velmedex.common.http.HttpCallback;
import com.velmedex.common.interfaces.CommonCallback;
import com.velmedex.common.interfaces.ImageResultCallback;
import com.velmedex.common.upload.UploadBean;
import com.velmedex.common.upload.UploadCallback;
import com.velmedex.common.upload.UploadStrategy;
import com.velmedex.common.upload.UploadUtil;
import com.velmedex.common.utils.DialogUitl;
import com.velmedex.common.utils.DownloadUtil;
import com.velmedex.common.utils.L;
import com.velmedex.common.utils.MyTextWatcher;
import com.velmedex.common.utils.ProcessImageUtil;
import com.velmedex.common.utils.StringUtil;
import com.velmedex.common.utils.ToastUtil;
import com.velmedex.common.utils.WordUtil;
import com.velmedex.main.R;
import com.velmedex.main.adapter.AuthImageAdapter;
import com.velmedex.main.bean.AdvertBean;
import com.velmedex.main.http.MainHttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告信息报备
 */
public class AdvertManagerActivity extends AbsActivity implements View.OnClickListener {

    private static final String TAG = "AdvertManagerActivity";
    /**
     * Passed as the limit to the MyTextWatcher on the introduction field, together with mTvNum,
     * the counter view.
     */
    private static final int LIMIT = 50;

    private String userName;
    private String mobile;
    private String auth_desc;
    private String imgFormat1;
    private String imgFormat2;
    /**
     * Review status from the server. It is still null when the adapter is built in main(), because
     * it is set only when the info request returns.
     */
    private String status;
    /**
     * Local file name for the next download. It is regenerated before each download so the second
     * picture does not reuse the first one's name.
     */
    private String imageName;

    private TextView myCd;
    private Button mSubmit;
    private EditText name;
    private TextView name1;
    private EditText phone;
    private TextView phone1;
    private EditText introduce;
    private TextView introduce1;
    private TextView mTvNum;
    private ImageView mImg1;
    private ImageView mImg2;
    /**
     * Grid slot picked by chooseImage(); the album callback writes the chosen file into this
     * position.
     */
    private int mTargetPositon;
    private AuthImageAdapter mAdapter;
    private ProcessImageUtil mImageUtil;
    private Dialog mLoading;
    private RecyclerView mRecyclerView;
    private View mAdvert;
    private View mAdvertManager;
    private Dialog mChooseImageDialog;
    /**
     * Rebuilt on each submit from the adapter's list. It is the list the upload strategies
     * receive, and the VOD path replaces entries in it.
     */
    private List<UploadBean> mUploadList;
    private UploadBean mUploadBean;
    private DownloadUtil mDownloadUtil;
    private List<File> backList;
    /**
     * Beans made from downloaded files; it becomes the adapter's list once the downloads finish or
     * one fails.
     */
    private List<UploadBean> uploadList;
    /**
     * Remote names from the last successful upload, passed on to doSubmit(). An empty string means
     * no second picture.
     */
    private String fileName1 = "";
    private String fileName2 = "";

    /**
     * Successful downloads so far. imgCount is 2 only when a second picture URL exists; with 0 the
     * first success ends the chain.
     */
    private int count = 0;
    private int imgCount = 0;


    public static void forward(Context context) {
        context.startActivity(new Intent(context, AdvertManagerActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vert_manager;
    }

    @Override
    protected void main() {
        setTitle(WordUtil.getString(R.string.ad_manager));
        mAdvert = findViewById(R.id.ll_advert);
        mAdvertManager = findViewById(R.id.ll_advert_manager);
        name = findViewById(R.id.edit_name);
        phone = findViewById(R.id.edit_phone);
        introduce = findViewById(R.id.edit_introduce);
        name1 = findViewById(R.id.edit_name_1);
        phone1 = findViewById(R.id.edit_phone_1);
        introduce1 = findViewById(R.id.edit_introduce_1);
        myCd = findViewById(R.id.btn_myCd);
        mImg1 = findViewById(R.id.img1);
        mImg2 = findViewById(R.id.img2);
        mTvNum = findViewById(R.id.tv_num);
        mSubmit = findViewById(R.id.btn_submit);

        // Places the cursor after any existing text in the introduction field.
        introduce.setSelection(introduce.getText().length());
        introduce.addTextChangedListener(new MyTextWatcher(introduce, LIMIT, this, mTvNum));

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        mAdapter = new AuthImageAdapter(this, status);
        mRecyclerView.setAdapter(mAdapter);
        mImageUtil = new ProcessImageUtil(this);
        // An album pick replaces the grid item at mTargetPositon; a null file or a missing adapter
        // leaves the grid unchanged.
        mImageUtil.setImageResultCallback(new ImageResultCallback() {
            @Override
            public void beforeCamera() {

            }

            @Override
            public void onSuccess(File file) {
                if (file == null) {
                    return;
                }
                if (mAdapter != null) {
                    mAdapter.updateItem(mTargetPositon, file);
                }
            }

            @Override
            public void onFailure() {

            }
        });
        mDownloadUtil = new DownloadUtil();
        getAdvertiserInfo();
    }

    private void getAdvertiserInfo() {
        MainHttpUtil.getAdvertiserInfo(new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                // The raw object is checked first: has_auth 0 means no record exists, so the empty
                // form stays as it is and nothing is bound into AdvertBean.
                JSONObject obj = JSON.parseObject(info[0]);
                int has_auth = obj.getIntValue("has_auth");
                if (has_auth == 0) {
                    return;
                }
                AdvertBean bean = JSON.parseObject(info[0], AdvertBean.class);
                userName = bean.getAuth_info().getUsername();
                mobile = bean.getAuth_info().getMobile();
                auth_desc = bean.getAuth_info().getAuth_desc();
                imgFormat1 = bean.getAuth_info().getImg1_format();
                imgFormat2 = bean.getAuth_info().getImg2_format();
                status = bean.getAuth_info().getStatus();
                // status: 0 审核中, -1 审核失败, 其他为已通过
                if ("0".equals(status)) {
                    mSubmit.setText(R.string.video_status_verify);
                    mSubmit.setBackgroundResource(R.drawable.bg_main_me_false);
                    mSubmit.setClickable(false);
                } else if ("-1".equals(status)) {
                    mSubmit.setText(R.string.check_fail);
                } else {
                    mAdvertManager.setVisibility(View.GONE);
                    mAdvert.setVisibility(View.VISIBLE);
                    myCd.setVisibility(View.VISIBLE);
                    mSubmit.setVisibility(View.GONE);
                }
                // Pending and failed records both refill the editable form. Their pictures are
                // downloaded so the grid holds local files, which is what UploadBean.setOriginFile
                // carries into the upload.
                if ("0".equals(status) || "-1".equals(status)) {
                    name.setText(userName);
                    phone.setText(mobile);
                    introduce.setText(auth_desc);
                    backList = new ArrayList<>();
                    uploadList = new ArrayList<>();

                    if (!TextUtils.isEmpty(imgFormat2)) {
                        // With only one picture, imgCount stays 0, so count 1 is not below it and
                        // the first download goes straight to setList.
                        imgCount = 2;
                    }
                    imageName = StringUtil.generateFileName() + ".png";
                    downloadFormat(imgFormat1);
                } else {
                    name1.setText(userName);
                    phone1.setText(mobile);
                    introduce1.setText(auth_desc);
                    ImgLoader.display(mContext, imgFormat1, mImg1);
                    if (TextUtils.isEmpty(imgFormat2)) {
                        mImg2.setVisibility(View.INVISIBLE);
                    } else {
                        mImg2.setVisibility(View.VISIBLE);
                        ImgLoader.display(mContext, imgFormat2, mImg2);
                    }
                }
            }
        });
    }

    /**
     * 下载图片
     *
     * @param imgFormat 图片网址
     */
    private void downloadFormat(String imgFormat) {
        // Downloads imgFormat into CommonAppConfig.IMAGE_PATH under the current imageName. Each
        // success adds the file both as an UploadBean and to backList before deciding whether to
        // chain again.
        mDownloadUtil.download("thumb", CommonAppConfig.IMAGE_PATH, imageName, imgFormat, new DownloadUtil.Callback() {
            @Override
            public void onSuccess(File file) {
                count++;
                UploadBean bean = new UploadBean();
                bean.setOriginFile(file);
                uploadList.add(bean);
                backList.add(file);
                // Downloads run one after another. With imgCount 0, the first success hands the
                // list to the adapter. With imgCount 2, the first success gives count 1 < 2 and
                // starts the second download. The second success gives count 2 and then calls
                // setList with both files.
                if (count < imgCount) {
                    imageName = StringUtil.generateFileName() + ".png";
                    downloadFormat(imgFormat2);
                } else {
                    mAdapter.setList(uploadList);
                }
            }

            @Override
            public void onError(Throwable e) {
                // What came down so far still goes into the grid.
                mAdapter.setList(uploadList);
                ToastUtil.show(R.string.download_fail);
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Records the target slot before opening the album, because the result arrives later in the
     * ImageResultCallback set in main(). If mImageUtil is not ready, the position is still stored
     * but no picker opens.
     */
    public void chooseImage(int targetPositon) {
        mTargetPositon = targetPositon;
        if (mImageUtil == null) {
            return;
        }
        mImageUtil.getImageByAlbum(false);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; submit and the btn_myCd entry are the two handled buttons.
        int i = v.getId();
        if (i == R.id.btn_submit) {
            submit();
        } else if (i == R.id.btn_myCd) {
            startActivity(new Intent(mContext, MyCdActivity.class));
        }
    }


    private void submit() {
        // The list and the second file name are reset on every submit, so a retry does not carry
        // items from an earlier attempt.
        mUploadList = new ArrayList<>();
        fileName2 = "";
        // The checks run in order (name, phone, introduction, at least one picture). Each failure
        // shows its own toast and returns before the loading dialog appears.
        if (TextUtils.isEmpty(name.getText())) {
            ToastUtil.show(R.string.check_tip_name);
            return;
        }
        if (TextUtils.isEmpty(phone.getText())) {
            ToastUtil.show(R.string.check_tip_phone);
            return;
        }
        if (TextUtils.isEmpty(introduce.getText())) {
            ToastUtil.show(R.string.check_tip_1);
            return;
        }
        if (mAdapter.isEmpty()) {
            ToastUtil.show(R.string.tip_1);
            return;
        }

        List<UploadBean> list = mAdapter.getList();
        // A copy keeps the adapter's own list apart from the entry replacement done in
        // uploadFile().
        mUploadList.addAll(list);
        // The dialog is created once and reused on later submits.
        if (mLoading == null) {
            mLoading = DialogUitl.loadingDialog(mContext);
        }
        mLoading.show();
        uploadFile();
    }

    private void uploadFile() {
        //先尝试使用VOD上传，失败则改为使用COS上传
        L.e(TAG, "上传图片开始（VOD方式）--------->");
        // A null strategy from vodStartUpload means VOD is unavailable, and control moves to the
        // COS path without trying an upload.
        UploadUtil.vodStartUpload(new CommonCallback<UploadStrategy>() {
            @Override
            public void callback(UploadStrategy strategy) {
                if (strategy != null) {
                    // Any bean whose type is not 0 is swapped for a new type-0 bean wrapping the
                    // same origin file. set() replaces an element without changing the list's
                    // size, so the for-each loop keeps going. indexOf() locates the first entry
                    // equal to the bean.
                    for (UploadBean bean : mUploadList) {
                        if (bean.getType() != 0) {
                            mUploadList.set(mUploadList.indexOf(bean), new UploadBean(bean.getOriginFile(), 0));
                        }
                    }
                    // The callback maps the first remote name to fileName1 and the second to
                    // fileName2. With one item, fileName2 stays empty.
                    strategy.upload(mUploadList, true, new UploadCallback() {
                        @Override
                        public void onFinish(List<UploadBean> itemList, boolean success) {
                            // A VOD failure is not reported to the user; it leads to a second
                            // attempt through COS with the same mUploadList.
                            if (success) {
                                L.e(TAG, "VOD上传图片完成---------> " + success);
                                if (itemList != null && itemList.size() > 1) {
                                    fileName1 = itemList.get(0).getRemoteFileName();
                                    fileName2 = itemList.get(1).getRemoteFileName();
                                } else {
                                    fileName1 = itemList.get(0).getRemoteFileName();
                                }
                                doSubmit(fileName1, fileName2);
                            } else {
                                L.e(TAG, "VOD上传图片失败");
                                uploadFileWithCOS();
                            }
                        }
                    });
                } else {
                    L.e(TAG, "VOD上传策略获取失败，回退到COS上传");
                    //VOD直接失败，改为使用COS方式上传
                    uploadFileWithCOS();
                }
            }
        });
    }

    /**
     * 使用COS上传图片
     */
    private void uploadFileWithCOS() {
        L.e(TAG, "使用COS上传图片--------->");
        // Gets the COS strategy; both a null strategy and a failed upload end here with the dialog
        // closed and an upload_fail toast.
        UploadUtil.startUpload(new CommonCallback<UploadStrategy>() {
            @Override
            public void callback(UploadStrategy strategy) {
                if (strategy != null) {
                    // Only a successful COS upload reaches doSubmit(). A failure here sends no
                    // request: the loading dialog closes and the user is told.
                    strategy.upload(mUploadList, true, new UploadCallback() {
                        @Override
                        public void onFinish(List<UploadBean> itemList, boolean success) {
                            if (success) {
                                L.e(TAG, "COS上传图片完成---------> " + success);
                                if (itemList != null && itemList.size() > 1) {
                                    fileName1 = itemList.get(0).getRemoteFileName();
                                    fileName2 = itemList.get(1).getRemoteFileName();
                                } else {
                                    fileName1 = itemList.get(0).getRemoteFileName();
                                }
                                doSubmit(fileName1, fileName2);
                            } else {
                                mLoading.dismiss();
                                ToastUtil.show(R.string.upload_fail);
                            }
                        }
                    });
                } else {
                    mLoading.dismiss();
                    ToastUtil.show(R.string.upload_fail);
                }
            }
        });
    }


    private String getPrefixUrl(String fileName) {
        String tempStr;
        String domain = "";
        if (TextUtils.isEmpty(fileName)) {
            return domain;
        }
        if (fileName.contains("http://") || fileName.contains("https://")) {
            tempStr = fileName.substring(0, fileName.lastIndexOf(".") + 4);
            domain = tempStr.substring(tempStr.lastIndexOf("/") + 1);
            L.e(TAG, "getPrefixUrl--->tempStr-->" + tempStr + " ---fileName--->" + fileName);
        }
        return fileName;
    }

    /**
     * Sends the form text as currently typed together with the remote names. Code 0 closes the
     * activity; the server message is toasted whatever the code.
     */
    private void doSubmit(String fileName1, String fileName2) {
        MainHttpUtil.setAdvertiser(name.getText().toString(), phone.getText().toString(), introduce.getText().toString(), fileName1, fileName2, new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, String[] info) {
                if (code == 0) {
                    finish();
                }
                ToastUtil.show(msg);
            }

            @Override
            public void onFinish() {
                // onFinish is where the loading dialog from submit() closes on the request path,
                // whatever the result.
                if (mLoading != null) {
                    mLoading.dismiss();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
