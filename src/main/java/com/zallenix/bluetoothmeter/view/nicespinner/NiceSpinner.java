/*
 * A TextView used as a dropdown. attachDataSource feeds the items to a ListPopupWindow anchored to
 * this view and shows the first item. A click opens the popup, and picking an entry writes that
 * item's String.valueOf text back and closes the popup. The shown text is the only outcome; no
 * selection callback is offered.
 */
package com.zallenix.bluetoothmeter.view.nicespinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * 下拉选择框：显示当前项，点击弹出列表，选中后显示该项
 */
public class NiceSpinner extends TextView {

    private final ListPopupWindow mPopup;
    private List<?> mItems;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPopup = new ListPopupWindow(context);
        mPopup.setAnchorView(this);
        // A modal popup takes the touches itself, so a touch outside it closes the popup instead
        // of reaching the views underneath.
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(String.valueOf(mItems.get(position)));
                mPopup.dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before attachDataSource, or when the list is empty, do nothing.
                if (mItems != null && !mItems.isEmpty()) {
                    mPopup.show();
                }
            }
        });
    }

    /**
     * Each call replaces the earlier items and adapter.
     */
    public <T> void attachDataSource(List<T> list) {
        mItems = list;
        mPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list));
        // An empty list leaves the text blank.
        setText(list.isEmpty() ? "" : String.valueOf(list.get(0)));
    }
}
