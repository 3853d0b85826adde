/*
 * Shows devices found by a nearby search as portraits placed on a grid over the inflated search
 * animation. The screen is split into fixed-size cells. addDevice first drops any earlier record
 * with the same alias, then records the device and, if a cell is free, puts a portrait in a random
 * cell and takes that cell out of the list. Cells come back only through reset, which rebuilds the
 * grid, clears the records and removes every child after the first.
 */
package com.cyvolio.plugin.facetofacetransfer.widget;

import android.content.Context;
import android.graphics.RectF;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.XLBleDevice;

import app.util.DensityUtils;
import app.base.common.util.ui.ScreenUtils;
import app.text.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 搜索到设备的列表
 */
public class NearbySearchView extends ConstraintLayout{

    public interface DeviceClickListener {
        void onDeviceClick(XLBleDevice device);
    }

    /**
     * Device records, matched by alias; a device can be recorded without a portrait when no cell
     * was free.
     */
    public List<XLBleDevice> devices;
    /**
     * Handed to each portrait when it is created, so setting it later does not reach portraits
     * already shown.
     */
    public DeviceClickListener clickListener;
    public SearchAnimationView searchAnimView;
    public int screenWidth;
    public List<RectF> slots;  // 可放置设备头像的格子

    public NearbySearchView(Context context) {
        super(context);
        initView(context);
    }

    public final void initView(Context context) {
        screenWidth = ScreenUtils.getScreenWidth(context);

        devices = new ArrayList<>();
        slots = new ArrayList<>();
        initSlots(context);

        LayoutInflater.from(context).inflate(R.layout.nearby_search_view, this);
        searchAnimView = findViewById(R.id.search_ani_view);
    }

    public final void initSlots(Context context) {
        if (slots != null) {
            slots.clear();
        }
        int width = DensityUtils.dp2px(context, 100.0F);
        int height = DensityUtils.dp2px(context, 113.0F);
        // 行列数
        int columnCount = (int) Math.floor(1f * screenWidth / width);
        // Rows are also counted from the screen width: with a 1080 px screen at density 3, cells
        // are 300 by 339 px, giving floor(1080/300) = 3 columns and floor(1080/339) = 3 rows, so 9
        // cells.
        int rowCount = (int) Math.floor(1f * screenWidth / height);
        for (int i = 0; i < columnCount; ++i) {
            for (int j = 0; j < rowCount; ++j) {
                // Cells are in pixels from this view's top-left corner; addDevice uses their left
                // and top as margins.
                slots.add(new RectF(i * width, j * height, (i + 1) * width, (j + 1) * height));
            }
        }
    }

    public void setClickListener(DeviceClickListener l) {
        this.clickListener = l;
    }

    public NearbySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NearbySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void reset() {
        initSlots(getContext());
        devices.clear();
        int childCount = getChildCount();
        // Child 0 is kept and portraits are appended after the inflated content, so this clears
        // them only while that content is a single child.
        if (childCount > 1) {
            removeViews(1, childCount - 1 );
        }
    }

    public void startSearch() {
        searchAnimView.startRipples();
    }

    public void stopSearch() {
        searchAnimView.stopRipples();
    }

    // 添加device，随机选一个空格子展示
    public void addDevice(XLBleDevice device) {
        if (device != null) {

            // 先移除同名的旧记录，再加
            removeDevice(device);
            // Recorded before the free-cell check, so isEmpty becomes false even when no portrait
            // can be shown.
            devices.add(device);

            // 在列表中的某个位置随机展示
            Random random = new Random();
            int size = ListUtils.size(slots);
            if (size < 1) {
                // 没有位置展示了，返回
                return;
            }
            int i = random.nextInt(size);

            DevicePortraitView view = new DevicePortraitView(getContext());
            RectF rectF = slots.get(i);
            view.setShowAtRectF(rectF);
            view.setListener(clickListener);
            view.setXLBleDevice(device);
            // Same 100 by 113 dp as a grid cell, so a portrait fills exactly the cell it is placed
            // in.
            Constraints.LayoutParams lp = new Constraints.LayoutParams(
                    DensityUtils.dp2px(getContext(), 100.0F),
                    DensityUtils.dp2px(getContext(), 113.0F));
            lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.leftMargin = (int) rectF.left;
            lp.topMargin = (int) rectF.top;

            addView(view, lp);

            view.startExpandAnimation();

            // 移除使用过的表格
            slots.remove(i);
        }
    }

    public boolean isEmpty() {
        return ListUtils.isEmpty(devices);
    }

    public void hideCenterIcon() {
        searchAnimView.hideCenter();
    }

    public final void removeDevice(XLBleDevice device) {
        // Without an alias there is nothing to match on, so such devices are never deduplicated or
        // removed here.
        if (TextUtils.isEmpty(device.getAlias())) {
            return;
        }

        if (ListUtils.isEmpty(devices)) {
            return;
        }

        // 先从记录里面移除
        XLBleDevice findOne = null;
        for (XLBleDevice xlBleDevice : devices) {
            if (TextUtils.equals(xlBleDevice.getAlias(), device.getAlias())) {
                findOne = xlBleDevice;
                break;
            }
        }
        // Only the first record with this alias is removed; if none exists, no portrait is
        // searched for either.
        if (findOne != null) {
            devices.remove(findOne);
        } else {
            return;
        }

        // 再把昵称相同的头像View移除
        int childCount = getChildCount();
        View foundOne = null;
        // Finds the first portrait whose device has the same alias; its cell is not returned to
        // slots.
        for (int i = 0; i < childCount; ++i) {
            View item = getChildAt(i);
            if (item instanceof DevicePortraitView) {
                XLBleDevice itemDevice = ((DevicePortraitView) item).getXLBleDevice();
                if (itemDevice != null) {
                    if (!TextUtils.isEmpty(itemDevice.getAlias())) {
                        if (TextUtils.equals(itemDevice.getAlias(), findOne.getAlias())) {
                            foundOne = item;
                            break;
                        }
                    }
                }
            }
        }
        if (foundOne != null) {
            removeView(foundOne);
        }
    }
}
