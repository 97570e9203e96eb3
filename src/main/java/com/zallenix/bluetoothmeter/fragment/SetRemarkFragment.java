/*
 * Dialog with one text field. onCreateDialog inflates the layout and keeps its EditText, and the
 * OK listener reads that field and passes the text to the callback given through setCallback.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.zallenix.bluetoothmeter.R;

/**
 * 设置备注名称的对话框，确定后把输入的备注交给Callback
 */
public class SetRemarkFragment extends DialogFragment {
    private EditText mRemark;
    private Callback callback;

    public void show(FragmentManager manager) {
        // Always uses the tag "SetRemarkFragment", so the dialog can be found under that tag in
        // the manager.
        show(manager, "SetRemarkFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_remark, null);
        mRemark = view.findViewById(R.id.dialog_remark);
        return new AlertDialog.Builder(getActivity())
                .setTitle("设置备注名称")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no callback set, OK only closes the dialog. The text is passed
                        // untrimmed, so an empty field gives an empty string.
                        if (callback != null) {
                            callback.onSetRemark(mRemark.getText().toString());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onSetRemark(String remark);
    }
}
