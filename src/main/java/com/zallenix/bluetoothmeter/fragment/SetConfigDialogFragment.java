/*
 * Collects a meter number, a configuration value and a power value, gated by a key. The meter
 * number starts from shared preferences and can be replaced by scanning a code. The scan button
 * starts CaptureActivity, and onActivityResult checks the scanned text and stores it in mName. On
 * OK the key is compared with AppConstant.SET_CONFIG_KEY, both spinner texts are parsed to ints
 * and the three values go to the callback set with setCallback.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.zxing.android.activity.CaptureActivity;

public class SetConfigDialogFragment extends DialogFragment {
    private final static int REQUEST_SCAN = 1;
    private EditText mEtpwd;
    private Spinner mConfig;
    private Spinner mPower;
    private Button mNameBtn;
    private TextView mNameTv;
    /**
     * Only this field changes after a scan; nothing here writes the new number back to shared
     * preferences.
     */
    private String mName;

    private Callback callback;

    public void show(FragmentManager manager) {
        show(manager, "LoginDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 获取布局
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_config, null);
        mEtpwd = view.findViewById(R.id.dialog_pwd);
        mNameBtn = view.findViewById(R.id.dialog_name_scan);
        mNameTv = view.findViewById(R.id.dialog_name_tv);
        mConfig = view.findViewById(R.id.dialog_config);
        mPower = view.findViewById(R.id.dialog_power);

        // Read from the BLUEMETER preferences file under key NAME; an absent value shows an empty
        // number.
        mName = SharedPreferencesUtils.getString(getContext(), "BLUEMETER", "NAME", "");
        mNameTv.setText("当前表号：" + mName);

        mNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scan = new Intent(getContext(), CaptureActivity.class);
                // Started from the fragment rather than the activity, so the result arrives in
                // this fragment's onActivityResult.
                startActivityForResult(scan, REQUEST_SCAN);
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        String pwd = mEtpwd.getText().toString();
                        // On a wrong key the handler returns early, yet the builder's button still
                        // closes the dialog, so the user must reopen it.
                        if (!AppConstant.SET_CONFIG_KEY.equals(pwd)) {
                            Toast.makeText(getContext(), "您输入的秘钥不正确", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String selectedItem = (String) mConfig.getSelectedItem();
                        // Drops the last two characters of the spinner text, parses the rest and
                        // divides by 100 with integer division: 2550 followed by two more
                        // characters gives 25. Text without a numeric prefix throws
                        // NumberFormatException.
                        int config = Integer.parseInt(selectedItem.substring(0, selectedItem.length() - 2)) / 100;
                        Log.i("selectedItem", selectedItem);


                        String power = (String) mPower.getSelectedItem();
                        Log.i("power", power);
                        // The power spinner text is parsed whole; without a callback, OK neither
                        // reports nor dismisses in this handler.
                        if (callback != null) {
                            callback.onSetConfigClick(mName, config, Integer.parseInt(power));
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onSetConfigClick(String name, int config, int power);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled scans are ignored, so data is only read after a
        // successful scan.
        if (requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK) {
            return;
        }

        String name = data.getStringExtra("codedContent");
        // Text is rejected only when it neither starts with JNM- nor is 14 characters long.
        // Otherwise the prefix is stripped, so JNM-ABC becomes ABC, while a 14-character text
        // without it is kept whole.
        if (!name.startsWith("JNM-") && name.length() != 14) {
            Toast.makeText(getContext(), "您添加的不是蓝牙表设备", Toast.LENGTH_SHORT).show();
        } else {
            if (name.startsWith("JNM-")) {
                name = name.substring(4, name.length());
            }
            mName = name;
            mNameTv.setText("当前表号：" + mName);
            Log.i("name", mName);
            Toast.makeText(getContext(), "扫描成功", Toast.LENGTH_SHORT).show();
        }
    }
}
