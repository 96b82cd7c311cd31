/*
 * One file to upload, plus the remote name a strategy stores once it has sent the file;
 * getRemoteFileName stays null until then. type is set only by the two-argument constructor and is
 * 0 otherwise.
 */
package com.velmedex.common.upload;

import java.io.File;

public class UploadBean {
    private File mOriginFile;
    private String mRemoteFileName;
    private int mType;

    public UploadBean() {
    }

    public UploadBean(File originFile, int type) {
        mOriginFile = originFile;
        mType = type;
    }

    public File getOriginFile() {
        return mOriginFile;
    }

    public void setOriginFile(File originFile) {
        mOriginFile = originFile;
    }

    public String getRemoteFileName() {
        return mRemoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        mRemoteFileName = remoteFileName;
    }

    public int getType() {
        return mType;
    }
}
