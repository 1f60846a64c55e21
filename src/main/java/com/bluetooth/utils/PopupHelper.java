/*
 * Shows modal prompts (a yes/no confirmation, a text entry checked against an expected string,
 * notices, a one-button prompt and a progress message) as CustomPopupWindow instances inflated
 * from layouts and placed over a view of the given activity. All methods share one static popup
 * slot. Each show method closes whatever popup is held there before opening its own, and every
 * button handler closes the popup before notifying its callback, so at most one of these popups is
 * tracked at a time. The progress text view is kept in a second static field so updateMessage can
 * rewrite it later, or reopen the progress popup when nothing is showing.
 */
package com.bluetooth.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.base.customView.CustomPopupWindow;
import com.bluetooth.lock_vanderbilt.R;

import app.callback.ToggleListener;
import app.listener.OnContextCallback;
import app.listener.OnIntSelectedListener;
import app.listener.OnObjectCallback;

public class PopupHelper {
    /**
     * The popup currently open through this helper, or null after dismissPopup; it is shared by
     * every method, so opening any popup replaces the previous one.
     */
    private static CustomPopupWindow popup;

    /**
     * Shows a Yes/No dialog at the bottom of the view with id gravityView.
     */
    public static void showConfirm(Activity activity, int gravityView, String contentMsg, final ToggleListener listener) {
        // Closes any earlier popup first so the field never loses track of a window that is still
        // on screen.
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null, R.layout.pop_choose);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            // The view with id gravityView in the activity is the parent; the popup sits at its
            // bottom centre.
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            View view = popup.getPopupView();
            TextView cancel = view.findViewById(R.id.text_cancel);
            TextView confirm = view.findViewById(R.id.text_ok);
            TextView content = view.findViewById(R.id.text_content);
            content.setText(contentMsg);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback lets the listener open another popup from
                    // this helper without that new popup being closed straight away.
                    dismissPopup();
                    if (listener != null) {
                        // Passes true for the confirm button and false for cancel; a null listener
                        // is allowed and only skips the notification.
                        listener.onToggle(true);
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    if (listener != null) {
                        listener.onToggle(false);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the tracked popup if there is one and clears the field, so repeated calls do nothing;
     * errors thrown by dismiss are printed and swallowed.
     */
    public static void dismissPopup(){
        try {
            if(popup!=null) {
                popup.dismiss();
                popup = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike showDownloadAt, this variant has no try block, so exceptions reach the caller, and it
     * does not store the message view, so updateMessage cannot change its text.
     */
    public static void showDownload(Activity activity,String message){
        dismissPopup();
        popup = new CustomPopupWindow(activity, null,R.layout.pop_download);
        ColorDrawable dw = new ColorDrawable(0x38000000);
        popup.setBackgroundDrawable(dw);
        View downloadView = popup.getPopupView();
        popup.showAtLocation(downloadView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        TextView msg = downloadView.findViewById(R.id.text_download_msg);
        msg.setText(message);
    }

    public static void showInput(final Activity activity, int gravityView, String contentMsg, final String expected, final OnContextCallback callback){
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null, R.layout.pop_input);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            // Centred on the parent, unlike the other prompts, which sit at the bottom.
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.CENTER, 0, 0);
            View view = popup.getPopupView();
            TextView cancel = view.findViewById(R.id.text_cancel);
            TextView confirm = view.findViewById(R.id.text_ok);
            TextView content = view.findViewById(R.id.text_lable);
            content.setText(contentMsg);
            final EditText editText = view.findViewById(R.id.edit_psd);
            editText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft keyboard, which opens it when hidden, so the user can type into the
            // focused field at once.
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = editText.getText().toString();
                    // Result codes: 1 when the entered text equals expected exactly, 2 otherwise;
                    // for example expected "1234" with input "1234" gives 1, input "123" gives 2,
                    // and a null expected always gives 2.
                    int result = value.equals(expected) ? 1 : 2;
                    dismissPopup();
                    if (callback != null) {
                        callback.onCallback(result, v.getContext());
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    if (callback != null) {
                        // Cancel reports 0, so callers can tell it apart from a wrong entry (2).
                        callback.onCallback(0, v.getContext());
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action hides the keyboard and then runs the same check
                    // as the confirm button, returning true to mark the action handled; any other
                    // action returns false so the default handling applies.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String value = editText.getText().toString();
                        int result = value.equals(expected) ? 1 : 2;
                        dismissPopup();
                        if (callback != null) {
                            callback.onCallback(result, v.getContext());
                        }
                        return true;
                    }
                    return false;
                }
            });
            editText.beginBatchEdit();
            editText.endBatchEdit();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Message view of the last popup opened by showDownloadAt; dismissPopup does not clear it, so
     * it may refer to a closed popup.
     */
    static TextView downloadMsgView;
    /**
     * One-button prompt whose button text comes from the caller; pressing the button closes the
     * popup and calls the callback with null.
     */
    public static void showInit(final Activity activity, int gravityView, String contentMsg, String confirmText, final OnObjectCallback callback){
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null, R.layout.pop_init_app);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            View view = popup.getPopupView();
            TextView confirm = view.findViewById(R.id.text_submit);
            TextView content = view.findViewById(R.id.text_content);
            confirm.setText(confirmText);
            content.setText(contentMsg);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    if (callback != null) {
                        callback.onObject(null);
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showDownloadAt(Activity activity, int gravityView, String message){
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null,R.layout.pop_download);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            View downloadView = popup.getPopupView();
            // Saved so updateMessage can change the text later without rebuilding the popup.
            downloadMsgView = downloadView.findViewById(R.id.text_download_msg);
            downloadMsgView.setText(message);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Informational popup whose only button closes it; no caller is notified.
     */
    public static void showNotice(Activity activity, int gravityView, String contentMsg){
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null, R.layout.pop_notice);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            View view = popup.getPopupView();
            TextView confirm = view.findViewById(R.id.text_ok);
            TextView content = view.findViewById(R.id.text_content);
            content.setText(contentMsg);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showNoticeWithCallback(Activity activity, int gravityView,String contentMsg, final OnIntSelectedListener listener){
        dismissPopup();
        try {
            popup = new CustomPopupWindow(activity, null, R.layout.pop_notice);
            ColorDrawable dw = new ColorDrawable(0x38000000);
            popup.setBackgroundDrawable(dw);
            popup.showAtLocation((View) activity.findViewById(gravityView), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            View view = popup.getPopupView();
            TextView confirm = view.findViewById(R.id.text_ok);
            TextView content = view.findViewById(R.id.text_content);
            content.setText(contentMsg);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    if(listener !=null){
                        // Always reports 0, the single choice this notice offers.
                        listener.onSelected(0);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the progress text, first opening the progress popup at gravityView when no popup is
     * tracked or the tracked one is no longer showing.
     */
    public static void updateMessage(Activity activity, int gravityView, String message){
        try {
            if(popup == null ||(popup!=null && !popup.isShowing())){
                showDownloadAt(activity,gravityView,message);
            }
            // If some other popup is showing, no new one is opened and the text goes to the view
            // saved by the last showDownloadAt, which may not be on screen.
            if(downloadMsgView !=null){
                downloadMsgView.setText(message);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
