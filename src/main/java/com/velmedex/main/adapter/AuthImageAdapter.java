/*
 * Always shows exactly two image slots, each backed by an UploadBean. A tap passes the slot's
 * position to AdvertManagerActivity.chooseImage, and updateItem puts a picked file into a slot and
 * rebinds it. getList returns only the filled slots, ready for upload.
 */
package com.velmedex.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmedex.common.glide.ImgLoader;
import com.velmedex.common.upload.UploadBean;
import com.velmedex.main.R;
import com.velmedex.main.activity.AdvertManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 报备图片的两个格子，点击格子从相册选图
 */
public class AuthImageAdapter extends RecyclerView.Adapter<AuthImageAdapter.Vh> {

    private final AdvertManagerActivity mActivity;
    private final List<UploadBean> mList = new ArrayList<>();

    public AuthImageAdapter(AdvertManagerActivity activity, String status) {
        mActivity = activity;
        mList.add(new UploadBean());
        mList.add(new UploadBean());
    }

    public void updateItem(int position, File file) {
        mList.get(position).setOriginFile(file);
        notifyItemChanged(position);
    }

    /**
     * 按顺序填入格子
     */
    public void setList(List<UploadBean> list) {
        // Copies at most two beans, in order: extra beans are ignored, and slots past a short list
        // keep what they had.
        for (int i = 0; i < list.size() && i < mList.size(); i++) {
            mList.set(i, list.get(i));
        }
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return getList().isEmpty();
    }

    /**
     * 已选的图片，按格子顺序
     */
    public List<UploadBean> getList() {
        // Empty slots are skipped, so positions are not kept: with slot 0 empty and slot 1 filled,
        // the result is a one-item list.
        List<UploadBean> list = new ArrayList<>();
        for (UploadBean bean : mList) {
            if (bean.getOriginFile() != null) {
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public Vh onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Vh(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auth_image, parent, false));
    }

    @Override
    public void onBindViewHolder(Vh vh, int position) {
        File file = mList.get(position).getOriginFile();
        if (file != null) {
            ImgLoader.display(mActivity, file.getAbsolutePath(), vh.mImg);
        }
    }

    class Vh extends RecyclerView.ViewHolder {
        final ImageView mImg;

        Vh(View itemView) {
            super(itemView);
            mImg = itemView.findViewById(R.id.img);
            // getAdapterPosition is read at click time, so the position passed is the slot
            // currently bound to this holder.
            itemView.setOnClickListener(v -> mActivity.chooseImage(getAdapterPosition()));
        }
    }
}
