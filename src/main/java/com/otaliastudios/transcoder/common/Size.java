package com.otaliastudios.transcoder.common;

import android.opengl.GLES20;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.StartupException;

import com.google.zxing.ResultPoint;
import com.otaliastudios.opengl.core.Egloo;

/**
 * Simple holder of two int values, shared by several merged classes.
 */
public class Size {
    public Size(int i) {
        this.classId = i;
    }

    public final int classId;
    /**
     * Main constructor.
     *
     * @param width one side
     * @param height the other side
     */
    public Size(int width, int height) {
        this.classId = 0;
        // Sides are sorted whatever the argument order, so Size(1080, 1920) and Size(1920, 1080)
        // both give mMajor 1920 and mMinor 1080.
        mMajor = Math.max(width, height);
        mMinor = Math.min(width, height);
    }

    /**
     * Takes the left and top position of the given holder's item view.
     *
     * @param holder the view holder
     */
    public void setFrom(RecyclerView.ViewHolder holder) {
        View itemView = holder.itemView;
        // Left and top are stored as read, not sorted.
        this.mMajor = itemView.getLeft();
        this.mMinor = itemView.getTop();
        itemView.getRight();
        itemView.getBottom();
    }

    public ResultPoint toResultPoint() {
        return new ResultPoint(this.mMajor, this.mMinor);
    }

    /**
     * The bigger side.
     */
    public int mMajor;
    /**
     * Values are stored unsorted, and the third argument becomes classId.
     */
    public Size(int major, int minor, int classId) {
        this.classId = classId;
        this.mMajor = major;
        this.mMinor = minor;
    }

    /**
     * The smaller side.
     */
    public int mMinor;

    public int getEncoding() {
        switch (this.mMinor) {
            case 2:
                return 10;
            case 5:
                return 11;
            case 22:
                return 1073741824;
            case 23:
                return 15;
            case 29:
                return 12;
            case 42:
                return 16;
            default:
                // Any mMinor value not listed returns 0.
                return 0;
        }
    }

    public Size(int handle, int type, String name) {
        this.classId = 12;
        int result;
        // type is an unboxed enum (ordinal + 1). Ordinal 0 looks up an attribute and 1 a uniform.
        // Any other ordinal throws.
        switch (type - 1) {
            case 0:
                result = GLES20.glGetAttribLocation(handle, name);
                break;
            case 1:
                result = GLES20.glGetUniformLocation(handle, name);
                break;
            default:
                throw new StartupException("Unknown location type " + type);
        }

        this.mMajor = result;
        float[] identity = Egloo.IDENTITY_MATRIX;
        // GL gives -1 for a name missing from the program, so no instance is built with a negative
        // location. On success both fields hold it.
        if (result < 0) {
            String message = "Unable to locate " + name + " in program";
            Log.e("Egloo", message);
            throw new RuntimeException(message);
        }
        this.mMinor = result;
    }

    @Override
    public String toString() {
        switch (this.classId) {
            case 8:
                // For example, mMajor 3 and mMinor 4 print as "<3 4>".
                return "<" + this.mMajor + " " + this.mMinor + '>';
            default:
                return super.toString();
        }
    }
}
