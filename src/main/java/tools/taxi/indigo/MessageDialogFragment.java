/*
 * Shows a non-cancelable dialog that renders an HTML string in a WebView with JavaScript enabled,
 * stretched to full screen over the lock screen. The close button holds the class's only dismiss
 * call. newInstance stores the message in the arguments, and onCreateDialog reads it back to build
 * the view. onActivityCreated runs after the dialog exists and sets the window flags and
 * full-screen size.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Полноэкранный диалоговый фрагмент с HTML-сообщением
 */

public class MessageDialogFragment extends DialogFragment {

    private Button closeButton;
    private WebView messageView;


    /**
     * Passing the message through the arguments bundle lets the framework recreate the fragment
     * with the same text; the key must match the one read in onCreateDialog.
     */
    static public MessageDialogFragment newInstance(String mess) {

        MessageDialogFragment df = new MessageDialogFragment();

        Bundle b = new Bundle();
        b.putString("pMessage", mess);

        df.setArguments(b);

        return df;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getDialog() is non-null here because onCreateDialog has already run; the flags below
        // keep the message visible and the screen lit even while the device is locked.
        Window window =  getDialog().getWindow();

        // Не гасить экран

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Поверх блокировки

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        window.setBackgroundDrawable(new
                ColorDrawable(Color.BLACK));

        // Match-parent in both directions stretches the dialog over the whole screen instead of
        // wrapping its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String pMessage = getArguments().getString("pMessage");

        Dialog dialog = new Dialog(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.p_html_dialog, null);

        dialog.setContentView(view);

        dialog.setTitle("Cообщение");

        // Back presses and touches outside do not dismiss it, so within this class only the close
        // button closes it.
        dialog.setCancelable(false);

        messageView =  (WebView) view.findViewById(R.id.messageHTML);
        messageView.setWebViewClient(new LinkHandlingWebViewClient());

        messageView.getSettings().setJavaScriptEnabled(true);

        messageView.clearView();

        // With no base URL, relative links in the message have nothing to resolve against; the
        // string is read as HTML in UTF-8.
        messageView.loadDataWithBaseURL(null, pMessage, "text/html", "UTF-8", null);

        closeButton = (Button) view.findViewById(R.id.but_mesHTML_back);
        // Size and text size go through the MainActivity scaling helpers; setTextSize takes pixels
        // because getTextSize returns pixels.
        closeButton.setLayoutParams(MainActivity.scaleLayoutParams(closeButton.getLayoutParams()));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.scaleValue(closeButton.getTextSize()));
        closeButton.setOnTouchListener(AppUtils.getTouchListener(getContext()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.vibrate(getContext());
                dismiss();
            }
        });

        return dialog;

    }

    @Override
    public void onResume() {
        super.onResume();

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onStop() {

        super.onStop();
    }



}
