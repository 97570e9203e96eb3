/*
 * Lets the user pick a building and then a unit, and returns the choice as a result string to the
 * activity that started it. The main grid lists buildings. Tapping one highlights it, stores its
 * position in mLastPosition, puts the building label in the shared StringBuilder and opens a
 * centred popup whose grid lists units. Picking a unit replaces any earlier unit label in the
 * builder, and confirming puts the builder's text in the result Intent under "unit" and finishes.
 * Dismissing the popup restores window brightness and the tapped cell's normal look, and a toggle
 * button swaps between the grid and a map image.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.BuildingAdapter;
import com.zallenix.bluetoothmeter.adapter.UnitAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.util.Utils;

import java.util.ArrayList;

/**
 * 列表与地图切换
 *
 */
public class UnitActivity extends BaseActivity {
    private View mBack;
    private ImageView mChange;
    private GridView mGridView;
    private ImageView mMap;
    private View mLayout;

    /**
     * Toggle state for the list/map swap; it starts false, so the first tap on the change button
     * shows the grid, hides the map and then sets it to true.
     */
    private boolean isMap = false;
    private PopupWindow mUnitPop;
    private TextView mUnitText;
    private GridView mPopGrid;
    private Button mConfirm,mCancel;
    /**
     * Position of the building cell tapped last; the popup's dismiss listener uses it to restore
     * that cell's style, so it is set before the popup is shown.
     */
    private int mLastPosition = -1;
    /**
     * Selection text shared by both grid listeners and the confirm handler: the building label,
     * then an optional unit label, e.g. "3栋2单元".
     */
    private StringBuilder mStringBuilder = new StringBuilder();


    @Override
    public void initView(View view) {
        mBack = find(R.id.unit_back);
        mChange = find(R.id.unit_change);
        mGridView = find(R.id.unit_gv);
        mMap = find(R.id.unit_map);
        mLayout = find(R.id.unit_layout);
        //pop
        mUnitPop = new PopupWindow(Utils.dip2px(mContext, 300), Utils.dip2px(mContext, 270));
        // The popup is focusable and ignores outside touches, so a stray tap outside it does not
        // close it.
        mUnitPop.setFocusable(true);
        mUnitPop.setOutsideTouchable(false);
        mUnitPop.setBackgroundDrawable(new BitmapDrawable());
        mUnitPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undo the dim applied when the popup opened, then give the tapped building cell
                // back its default drawable and text colours.
                setBackgroundAlpha(1f);
                TextView tv = (TextView) mGridView.getChildAt(mLastPosition);
                tv.setBackgroundResource(R.drawable.selector_building);
                tv.setTextColor(getResources().getColorStateList(R.color.selector_building_text));
            }
        });

        // The popup content is inflated once and reused for every building tap; the unit label,
        // unit grid and both buttons live inside it.
        View popView = LayoutInflater.from(mContext).inflate(R.layout.pop_unit, null);
        mUnitText = popView.findViewById(R.id.pop_unit_text);
        mPopGrid = popView.findViewById(R.id.pop_unit_gridview);
        mConfirm = popView.findViewById(R.id.pop_unit_confirm);
        mCancel = popView.findViewById(R.id.pop_unit_cancel);
        mUnitPop.setContentView(popView);

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_unit;
    }


    @Override
    public void setListener() {
        // The confirm and cancel listeners need the popup views that initView creates.
        mBack.setOnClickListener(this);
        mChange.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // Both adapters start with empty lists; the building grid still shows cells because
        // BuildingAdapter reports a fixed count and builds labels from position.
        BuildingAdapter adapter = new BuildingAdapter(mContext, new ArrayList<>());
        mGridView.setAdapter(adapter);
        // Declared final so the building-grid listener can reset its choice on each new building
        // tap.
        final UnitAdapter unitAdapter = new UnitAdapter(mContext, new ArrayList<>());
        mPopGrid.setAdapter(unitAdapter);

        //listener
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView v = (TextView) view;
                v.setBackgroundResource(R.drawable.rect_building_press);
                v.setTextColor(getResources().getColor(R.color.white));
                // Stored so onDismiss can find this cell and restore its style.
                mLastPosition = i;
                unitAdapter.setChoose(-1);//复位
                mStringBuilder.setLength(0);//清空
                // Positions are zero-based, so tapping position 2 writes "3栋".
                mStringBuilder.append((i+1) + "栋");
                mUnitText.setText(mStringBuilder);
                mUnitPop.showAtLocation(mLayout, Gravity.CENTER,0,0);
                // Dim the activity window behind the popup; onDismiss sets it back to 1.
                setBackgroundAlpha(0.5f);
            }
        });
        mPopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                unitAdapter.setChoose(i);
                // Only one unit label is kept: if a unit is already there, the last three
                // characters (one digit plus the two-character suffix) are removed first, so
                // "3栋2单元" becomes "3栋" before the new unit is added.
                if (mStringBuilder.toString().endsWith("单元"))
                    mStringBuilder.delete(mStringBuilder.length()-3,mStringBuilder.length());

                // Also zero-based, so position 4 appends "5单元".
                mStringBuilder.append((i+1) + "单元");
                mUnitText.setText(mStringBuilder);
            }
        });
    }

    @Override
    public void widgetClick(View view) {
        switch (view.getId()) {
            case R.id.unit_back:
                finish();
                break;
            case R.id.unit_change:
                // Shows the map when isMap is true and the grid otherwise, then flips the flag so
                // the next tap does the opposite.
                if (isMap) {
                    mMap.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.INVISIBLE);
                } else {
                    mMap.setVisibility(View.INVISIBLE);
                    mGridView.setVisibility(View.VISIBLE);
                }

                isMap = !isMap;
                break;

            case R.id.pop_unit_confirm:
                // The popup is dismissed before finishing. The result carries whatever the builder
                // holds, which is only the building label if no unit was picked.
                mUnitPop.dismiss();
                Intent output = new Intent();
                output.putExtra("unit",mStringBuilder.toString());
                setResult(RESULT_OK,output);
                finish();
                break;
            case R.id.pop_unit_cancel:
                mUnitPop.dismiss();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a popup still on screen when the activity is destroyed.
        if (mUnitPop.isShowing()) {
            mUnitPop.dismiss();
        }
    }

    /*设置窗口透明度*/
    private void setBackgroundAlpha(float alpha) {
        // Changes the alpha of the whole activity window. Exactly 1f clears the dim-behind flag,
        // and any other value adds it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        if(alpha == 1f)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
    }
}
