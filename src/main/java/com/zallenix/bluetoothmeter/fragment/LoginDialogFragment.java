/*
 * Shows a login dialog with username and password fields and hands the entered pair to a listener.
 * A caller sets the listener with setCallback and opens the dialog with the three-argument show,
 * which stores a username that onCreateDialog later copies into the first field. onCreateDialog
 * builds the AlertDialog and moves focus to the password field on the keyboard's Next action. On
 * OK it passes both strings to the callback only when neither is empty.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;

public class LoginDialogFragment extends DialogFragment {
    private EditText mEtUsername;
    private EditText mEtPassword;
    private String mUsername;

    private Callback callback;

    /**
     * mUsername must be assigned before show, because onCreateDialog reads it when the dialog is
     * built. The remove transaction takes this instance out of the manager before it is shown
     * again under the fixed tag.
     */
    public void show(FragmentManager manager, String mUsername,boolean isDropUp) {
        this.mUsername = mUsername;
        manager.beginTransaction().remove(this).commit();
        show(manager, "LoginDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 获取布局
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_login, null);
        mEtUsername = view.findViewById(R.id.dialog_username);
        mEtPassword = view.findViewById(R.id.dialog_password);
        // 设置用户名到输入框里
        if (!TextUtils.isEmpty(mUsername)) {
            mEtUsername.setText(mUsername);
        }
        // 完成回车键切换
        mEtUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Next action is consumed; returning false for any other action leaves it
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mEtPassword.requestFocus();
                    ((InputMethodManager) mEtPassword.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEtPassword, 0);
                    return true;
                }
                return false;
            }
        });

        builder.setView(view)
                // Add action buttons
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        // With no callback set, OK does nothing in this handler, not even the
                        // empty-field toast.
                        if (callback != null) {
                            String username = mEtUsername.getText().toString();
                            String password = mEtPassword.getText().toString();
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                callback.onLoginClick(username, password);
                            } else {
                                Toast.makeText(getContext(), "用户号或姓名不能为空", Toast.LENGTH_SHORT).show();
                            }
                            // Reached for both valid and empty input, so an empty entry closes the
                            // dialog after the toast rather than letting the user correct it.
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
        void onLoginClick(String username, String password);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
