/*
 * Shows a full-screen dialog that cannot be cancelled, asks for a mobile number in a
 * "+7.9XX.XXX-XXXX" layout, and passes it to MainActivity. createWithMessage packs the message, an
 * id and a font size into the arguments. onCreateDialog reads them, inflates the layout and scales
 * its views through MainActivity. It also installs a text watcher that forces the 79 prefix and
 * inserts separators as digits are typed. The confirm button forwards the formatted text with the
 * id only when it holds exactly 11 digits, then dismisses.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneEntryDialog extends DialogFragment {

	private TextView messageView;
	private EditText phoneField;
	private Button confirmButton;
	/**
	 * The id read from the arguments; it is passed back unchanged to MainActivity with the number.
	 */
	private String enterPhoneId = "";

	/**
	 * The values go through the arguments Bundle so they are still there when the fragment is
	 * re-created.
	 */
	public static PhoneEntryDialog createWithMessage(String message, String enterPhoneId, float size) {
		PhoneEntryDialog pme = new PhoneEntryDialog();

		Bundle args = new Bundle();
		args.putString("pMessage", message);
		args.putString("pEnterPhoneID", enterPhoneId);
		args.putFloat("pFontSize", size);
		pme.setArguments(args);

		return pme;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateDialog, so getDialog() already returns the dialog built there. The
		// flags turn the display on, keep it on and dismiss the keyguard.
		Window window = getDialog().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		// The window fills the screen in both directions.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String message = args.getString("pMessage");
		// Defaults to 1.0 when absent. A value below 5 means the layout's own text size is scaled
		// instead; 5 or more is used directly as pixels.
		float fontsize = args.getFloat("pFontSize", 1.0f);
		enterPhoneId = args.getString("pEnterPhoneID");
		Dialog dialog = new Dialog(getActivity());
		LayoutInflater li = getActivity().getLayoutInflater();

		dialog.setCancelable(false);
		View inputNumberView = li.inflate(R.layout.p_enter_phone, null);

		dialog.setContentView(inputNumberView);
		dialog.setCancelable(false);

		messageView = (TextView) inputNumberView.findViewById(R.id.id_ePhoneMSG);
		messageView.setLayoutParams(MainActivity.scaleLayoutParams(messageView.getLayoutParams()));
		if (fontsize < 5.0f) {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((MainActivity)getActivity()).scaleValue(messageView.getTextSize()));
		} else {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		}

		this.phoneField = (EditText) inputNumberView.findViewById(R.id.ePhoneNumber);
		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			private boolean formatting = false;
			private boolean deleting;
			private int cursorFromEnd;

			@Override
			public void afterTextChanged(Editable s) {
				// Works on digits only, so separators already in the field are ignored. Text whose
				// digits do not start with 79 is reset to "+7.9", e.g. typing 8 into an empty
				// field gives "+7.9".
				String enteredPhone = s.toString().replaceAll("[^\\d]", "");
				if (!enteredPhone.toString().startsWith("79")) {
					phoneField.setText("+7.9");
					Selection.setSelection(phoneField.getText(), phoneField.getText().length());
					enteredPhone = "79";
				}

				// The setText calls below re-enter this method. The flag makes that nested call
				// only clear it, so the watcher does not reformat its own output.
				if (!formatting) {
					// Seven or more digits get both separators, e.g. 7912345 gives "+7.912.345-".
					// Four to six digits get only the first, e.g. 79123 gives "+7.912.3". Nothing
					// is reformatted while deleting, so a separator can be erased.
					if (enteredPhone.length() >= 7 && !deleting) {
						formatting = true;
						String prepared = "+7." + enteredPhone.substring(1, 4) + "." + enteredPhone.substring(4, 7) + "-" + enteredPhone.substring(7);
						phoneField.setText(prepared);
						// Puts the caret back at the same distance from the end that
						// beforeTextChanged recorded.
						phoneField.setSelection(phoneField.getText().length() - cursorFromEnd);
					} else if (enteredPhone.length() >= 4 && !deleting) {
						formatting = true;
						String prepared = "+7." + enteredPhone.substring(1, 4) + "." + enteredPhone.substring(4);
						phoneField.setText(prepared);
						phoneField.setSelection(phoneField.getText().length() - cursorFromEnd);
					}
				} else {
					formatting = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Records the caret's distance from the end and whether this edit removes more
				// characters than it adds.
				cursorFromEnd = s.length() - phoneField.getSelectionStart();
				if (count > after) {
					deleting = true;
				} else {
					deleting = false;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		confirmButton = (Button) inputNumberView.findViewById(R.id.but_enterphone);
		confirmButton.setLayoutParams(MainActivity.scaleLayoutParams(confirmButton.getLayoutParams()));
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((MainActivity)getActivity()).scaleValue(confirmButton.getTextSize()));
		confirmButton.setOnTouchListener(AppUtils.getTouchListener(getContext()));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Counts digits only, so 11 means the leading 7 plus ten more. Shorter input
				// leaves the dialog open with nothing else happening.
				String replaced = phoneField.getText().toString().replaceAll("[^\\d]", "");
				if (replaced.length() == 11) {
					((MainActivity)getActivity()).updateTerminalNumber(phoneField.getText().toString(), enterPhoneId);
					dismiss();
				}
			}
		});

		SpannableString spannedMessage = new SpannableString(message);
		// The message is coloured white over its full length; the window background set in
		// onActivityCreated is black.
		spannedMessage.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		messageView.setText(spannedMessage);
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

}
