/*
 * Shows a 30-floor grid of rooms in a SeatTable and lets the user pick exactly one room, with the
 * pick shown as floor and room text in a panel that appears on selection. Every cell is offered as
 * selectable and none is ever marked sold. The unit label is filled from UnitActivity, which is
 * started for result with request code 0 and read back in onActivityResult.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.view.SeatTable;

public class NewBindActivity extends BaseActivity {

    private SeatTable mRoom;
    private TextView mUnit;
    private ImageView mBack;
    private TextView mText;
    private ImageView mCancel;
    private EditText mNumber;
    private ImageView mScan;
    private View mLayout;

    @Override
    public void initView(View view) {
        mRoom = find(R.id.seatTable);
        mUnit = find(R.id.bind_unit);
        mBack = find(R.id.bind_back);
        mText = find(R.id.bind_text);
        mCancel = find(R.id.bind_cancel);
        mNumber = find(R.id.bind_number);
        mScan = find(R.id.bind_scan);
        mLayout = find(R.id.bind_layout);
    }

    @Override
    public void setListener() {
        mUnit.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context context) {
        // Caps the table at one selected cell, so the label always describes the single current
        // pick.
        mRoom.setMaxSelected(1);
        // Every cell is reported as a valid, unsold seat, so the table greys out or blocks
        // nothing.
        mRoom.setSeatChecker(new SeatTable.SeatChecker() {

            @Override
            public boolean isValidSeat(int row, int column) {
                return true;
            }

            @Override
            public boolean isSold(int row, int column) {
                // 某排某号被售卖
                return false;
            }

            @Override
            public void checked(int row, int column) {
                // The row index is flipped against the 30 rows passed to setData, and the column
                // becomes 1-based: row 0, column 0 gives "30层1室", and row 29, column 5 gives
                // "1层6室".
                mText.setText((30 - row) + "层" + (column + 1) + "室");
                mLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void unCheck(int row, int column) {
                // The panel is hidden only once nothing is selected, so deselecting one cell while
                // another stays selected keeps it visible.
                if (mRoom.getSelectedSeat().size() == 0) {
                    mLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public String[] checkedSeatTxt(int row, int column) {
                return null;
            }

        });

        WindowManager wm = this.getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();

        // The 30 here must stay equal to the 30 in the floor formula in checked, or the floor
        // numbers shown will be off.
        mRoom.setData(30, 6, width);

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.bind_unit:
                Intent unit = new Intent(mContext,UnitActivity.class);
                // Request code 0 is the value onActivityResult checks before reading the "unit"
                // extra.
                startActivityForResult(unit,0);
                break;
            case R.id.bind_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0){
            // The label changes only on RESULT_OK, so backing out of UnitActivity keeps the
            // current text.
            if (resultCode == RESULT_OK){
                String unit = data.getStringExtra("unit");

                mUnit.setText(unit);
            }
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_bind;
    }
}
