/*
 * Shows a message in a full-window black dialog that keeps the screen on and can wake the device
 * and show over the lock screen. newInstance packs the text, font size and optional bitmap into
 * the fragment arguments, and onCreateDialog reads them back. It normalizes line breaks, scales
 * the views through MainActivity and draws white text over an optional shrunk background image.
 * The hosting activity must be a MainActivity, because onCreateDialog casts to it. A long press on
 * the text copies it to the clipboard, and the back button vibrates and then dismisses the dialog.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * класс диалогого окна
 */

public class MessageDialogs extends DialogFragment
{
	private TextView messageView;
	private Button   backButton;

	private RelativeLayout backgroundLayout;

	/**
	 * The bitmap is stored only when non-null, so onCreateDialog then gets null from getParcelable
	 * and leaves the layout background as it is.
	 */
	public static MessageDialogs newInstance(String pMessage, float pFontSize, Bitmap pBitmapImage)
	{

		MessageDialogs frag = new MessageDialogs();
		Bundle args = new Bundle();
		args.putString("pMessage", pMessage);
		args.putFloat("pFontSize", pFontSize);
		if (pBitmapImage!=null) args.putParcelable("BitmapImage", pBitmapImage);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getDialog() already has a window here because onCreateDialog has run, and these flags
		// keep the screen on, turn it on and dismiss the keyguard so the message is visible on a
		// locked device.
		final Window window = getDialog().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//Make activity show over lock-screen:
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	}

    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    }


	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		Bundle args = getArguments();
	// The message argument must be non-null. CRLF, LFCR, CR, LF, <br> and <BR> all become a single
	// \n, e.g. "a\r\nb<br>c" becomes "a\nb\nc".
	String pMessage=args.getString("pMessage").replaceAll("(\\r\\n|\\n\\r|\\r|\\n)", "\n").replaceAll("<br>","\n").replaceAll("<BR>","\n");	//заменяем разное обозначение переноса строки
		// A missing size falls back to 1.0, which the check below treats as unset.
		float pFontSize=args.getFloat("pFontSize",1.0F);
		Bitmap mBitmapImage=(Bitmap) args.getParcelable("BitmapImage");
	Dialog dlg= new Dialog(getActivity());
		LayoutInflater li = getActivity().getLayoutInflater();
	View view = li.inflate(R.layout.p_message, null);
		dlg.setContentView(view);
		dlg.setTitle("Сообщение");
		dlg.setCancelable(false);

		messageView = (TextView) view.findViewById(R.id.messageText);

		if (mBitmapImage!=null){
			backgroundLayout = (RelativeLayout) view.findViewById(R.id.background);
			Drawable d = new BitmapDrawable( getResources(), shrinkBitmap(mBitmapImage));
			backgroundLayout.setBackground(d);
		}

		// Layout params and sizes are passed through MainActivity's scaling so the dialog matches
		// the activity's screen scaling.
		messageView.setLayoutParams(((MainActivity) getActivity()).scaleLayoutParams(messageView.getLayoutParams()));
		// Sizes under 5 count as unset, so the layout's own text size is scaled instead. Otherwise
		// pFontSize is used as raw pixels, e.g. the default 1.0 scales, while 24 sets 24 px.
		if (pFontSize<5){
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((MainActivity) getActivity()).scaleValue(messageView.getTextSize()));
		}else{
			messageView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, pFontSize);
		}
		messageView.setSelected(false);
		messageView.setOnLongClickListener(new View.OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View view) {
	    	copyToClipboard(messageView.getText().toString());
	        return true;
	    	}
	    });
		
		// Lets long messages scroll inside the TextView.
		messageView.setMovementMethod(new ScrollingMovementMethod());
		backButton = (Button) view.findViewById(R.id.but_mes_back);
		backButton.setLayoutParams(((MainActivity) getActivity()).scaleLayoutParams(backButton.getLayoutParams()));
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((MainActivity) getActivity()).scaleValue(backButton.getTextSize()));
		backButton.setOnTouchListener(AppUtils.getTouchListener(getContext()));
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.vibrate(getContext());
				dismiss();
			}
		});
		SpannableString str = new SpannableString(pMessage);
			str.setSpan(new ForegroundColorSpan(Color.WHITE), 0, pMessage.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			messageView.setText(str);
	return dlg;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void copyToClipboard(final String text){
    ClipboardManager clipboard;
    	clipboard = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Your OTP",text);
        clipboard.setPrimaryClip(clip);
    Toast toast =Toast.makeText(getActivity().getApplicationContext(), "Текст сообщения скопирован", Toast.LENGTH_SHORT);
	toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
	toast.show();
  }

	/**
	 * Returns a bitmap of the source's size with the source drawn at half scale near its center,
	 * leaving the border transparent. For example, 400x200 gives a 200x100 copy drawn at (100,50),
	 * with integer division for odd sizes. Only the temporary scaled copy is recycled, not the
	 * source.
	 */
	public Bitmap shrinkBitmap(Bitmap bitmap)
	{
		int bHeight=bitmap.getHeight();
		int bWidth=bitmap.getWidth();
		Bitmap out = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.translate(0, 0);
		Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, bWidth/2, bHeight/2, false);
		canvas.drawBitmap(smallBitmap, bWidth/4, bHeight/4, null);
		smallBitmap.recycle();
	return out;
	}

	@Override
	public void onStop()
	{
		super.onStop();

	}
}
