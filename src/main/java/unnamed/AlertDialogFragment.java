/*
 * Builds an AlertDialog from values kept in the fragment's argument Bundle, so the setup is
 * rebuilt the same way whenever the fragment recreates its dialog. Chainable setters write keys
 * through the put helpers, and onCreateDialog reads the same keys back to set the title, message,
 * buttons, item list and an optional inflated custom view. When that view contains known ids (text
 * field, login and password, checkbox, seek bar, number picker, in-layout buttons), listeners are
 * wired to them. User actions reach empty hooks through onButtonClicked, onItemSelected and
 * onItemChecked. Setters must run before the dialog is created, because onCreateDialog reads the
 * arguments only once.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doubleTwist.widget.PinCodeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class AlertDialogFragment extends DialogFragment {
	/**
	 * Shared stateless instance that can be passed to setTextValidator for fields that must hold a
	 * URL.
	 */
	public static UrlValidator urlValidator = new UrlValidator();
	
	private Dialog dialog = null;

	/**
	 * Holds no parcelled state: writeToParcel writes nothing and CREATOR builds a plain
	 * PickerFormatter. onCreateDialog calls setContext with the application context before
	 * installing it on the picker.
	 */
	public static class PickerFormatter implements Parcelable, NumberPicker.Formatter {
		protected Context context = null;
		
		public PickerFormatter() {
		}
		
		private PickerFormatter(Parcel in) {
		}

	    @Override
		public int describeContents() {
			return 0;
		}

	    @Override
		public void writeToParcel(Parcel out, int flags) {
	    }	
		
	    public void setContext(Context context) {
	    	this.context = context;
	    }
	    
	    @Override
	    public String format(int value) {
	    	// Hook for subclasses; this base version supplies no text.
	    	return null;
	    }
	    
		public static final Parcelable.Creator<PickerFormatter> CREATOR = new Parcelable.Creator<PickerFormatter>() {
	        @Override
			public PickerFormatter createFromParcel(Parcel source) {
	            return new PickerFormatter(source);
	        }
	        @Override
			public PickerFormatter[] newArray(int size) {
	            return new PickerFormatter[size];
	        }
		};		
	}
	
	public interface TextValidator {
		public boolean validate(String text);
	}
	
	/**
	 * Stateless, so nothing is written to or read from the Parcel.
	 */
	public static class UrlValidator implements Parcelable, TextValidator {
		public UrlValidator() {
		}
		
		private UrlValidator(Parcel in) {
		}

	    @Override
		public int describeContents() {
			return 0;
		}

	    @Override
		public void writeToParcel(Parcel out, int flags) {
	    }	
		
		@Override
		public boolean validate(String text) {
			// Null or empty text fails before any pattern matching.
			if (text != null  && text.length() != 0) {
				Matcher matcher = Patterns.WEB_URL.matcher(text.toLowerCase());
				if (matcher != null && matcher.matches())
					return true;
			}
			return false;
		}
		
		public static final Parcelable.Creator<UrlValidator> CREATOR = new Parcelable.Creator<UrlValidator>() {
	        @Override
			public UrlValidator createFromParcel(Parcel source) {
	            return new UrlValidator(source);
	        }
	        @Override
			public UrlValidator[] newArray(int size) {
	            return new UrlValidator[size];
	        }
		};		
	}
	
	/**
	 * A bound of -1 means that side has no limit.
	 */
	public static class LengthValidator implements Parcelable, TextValidator {
		protected int minLength=-1;
		protected int maxLength=-1;
		
		public LengthValidator() {
		}
		
		/**
		 * Must read in the same order that writeToParcel writes: min, then max.
		 */
		private LengthValidator(Parcel in) {
			minLength = in.readInt();
			maxLength = in.readInt();
		}
		
		/**
		 * Sets only the lower bound; maxLength stays -1, so there is no upper limit.
		 */
		public static LengthValidator withMinLength(int l) {
			LengthValidator validator = new LengthValidator();
			validator.minLength = l;
			return validator;
		}

	    @Override
		public int describeContents() {
			return 0;
		}

	    @Override
		public void writeToParcel(Parcel out, int flags) {
	    	out.writeInt(minLength);
	    	out.writeInt(maxLength);
	    }	
		
		@Override
		public boolean validate(String text) {
			if (text != null) {
				int len = text.length();
				// For example, with withMinLength(4), "abc" (3) fails and "abcd" (4) passes. Null
				// text fails even when both bounds are -1.
				if ((minLength == -1 || len >= minLength) && 
					(maxLength == -1 || len <= maxLength))
					return true;
			}
			return false;
		}
		
		public static final Parcelable.Creator<LengthValidator> CREATOR = new Parcelable.Creator<LengthValidator>() {
	        @Override
			public LengthValidator createFromParcel(Parcel source) {
	            return new LengthValidator(source);
	        }
	        @Override
			public LengthValidator[] newArray(int size) {
	            return new LengthValidator[size];
	        }
		};		
	}	

	/**
	 * Makes the dialog's message view visible when a message was configured; the show listeners
	 * for custom layouts call it.
	 */
	private void revealView(boolean hadMessage, final AlertDialog dialog) {
		if (!hadMessage)
			return;

        final View messageView = dialog.findViewById(R.id.message);
        if (messageView!=null) {
    		messageView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Called only when a custom view was inflated, after all built-in wiring, just before
	 * onCreateDialog returns the dialog.
	 */
	public void onDialogReady(Dialog dialog, View custom) {
	}

	/**
	 * The span covers the whole text; exclusive-exclusive means text inserted at either edge does
	 * not take the color.
	 */
	private static CharSequence coloredText(final String text, final int color) {
		final SpannableString spanString = new SpannableString(text);
		spanString.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	/**
	 * Supplies the seek bar label text on each progress change; returns null unless overridden.
	 */
	protected String formatProgress(final int i) {
		return null;
	}

	public void onNegative() {
	}

	protected void onNeutral() {
	}

	protected void onPositive() {
	}
	
	protected void onCancelled() {
	}
	
	protected void onItemSelected(final int item) {
		
	}
	
	protected void onItemChecked(final int position, final boolean isChecked) {
		
	}
	
    /**
     * Only fires for a real cancel. The button handlers here end in dismiss, so they never reach
     * onCancelled.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }	

	// which: 0 = negative, 1 = positive, 2 = neutral
	protected void onButtonClicked(final int which) {
		// Values other than 0, 1 and 2 are ignored.
		switch (which) {
		case 1:
			onPositive();
			break;
		case 0:
			onNegative();
			break;
		case 2:
			onNeutral();
			break;
		}
	}

	/**
	 * Initial text for the text_field or login field; it is applied in the show listener, not at
	 * creation.
	 */
	public AlertDialogFragment setText(final String text) {
		return putString("text", text);
	}
	
	public AlertDialogFragment setMessage(final String message) {
		return putString("message", message);
	}

	public AlertDialogFragment setTitle(final String title) {
		return putString("title", title);
	}
	
	/**
	 * 0 leaves the builder's default theme in place.
	 */
	public AlertDialogFragment setStyleId(final int styleId) {
		return putInt("styleId", styleId);
	}
	
	public AlertDialogFragment setTitleId(final int titleId) {
		return putInt("titleId", titleId);
	}

	public AlertDialogFragment setMessageId(final int messageId) {
		return putInt("messageId", messageId);
	}
	
	/**
	 * Layout resource inflated in onCreateDialog; the ids it contains decide which special wiring
	 * applies.
	 */
	public AlertDialogFragment setCustomView(final int customViewId) {
		return putInt("customView", customViewId);
	}

	/**
	 * onCreateDialog checks only that the key is present, so any stored value, including 0, is
	 * applied as the color.
	 */
	public AlertDialogFragment setMessageColor(final int messageColor) {
		return putInt("messageColor", messageColor);
	}
	
	/**
	 * The HTML flag is checked for string messages as well as resource ids, and a string from
	 * setMessage wins over this id.
	 */
	public AlertDialogFragment setHtmlMessage(final int messageId) {
		putInt("messageId", messageId);
		return putBoolean("messageIsHtml", true);
	}
	
	public AlertDialogFragment setPositiveText(final int positiveTextId) {
		return putInt("positiveTextId", positiveTextId);
	}
	
	public AlertDialogFragment setNegativeText(final int negativeTextId) {
		return putInt("negativeTextId", negativeTextId);
	}

	/**
	 * The object must also implement TextValidator, because it is cast to that type on each text
	 * change.
	 */
	public AlertDialogFragment setTextValidator(Parcelable validator) {
		return putParcelable("textValidator", validator);
	}
	
	/**
	 * Shares the "customView" key with setCustomView, setNumberPicker and setCheckbox, so the last
	 * call decides the layout. That layout needs R.id.seekbar.
	 */
	public AlertDialogFragment setSeekBar(final int customViewId, final int max, final int value) {
		putInt("seekBarMax", max);
		putInt("seekBarValue", value);
		return putInt("customView", customViewId);
	}
	
	/**
	 * A null formatter writes nothing, so any formatter stored earlier under that key stays.
	 */
	public AlertDialogFragment setNumberPicker(final int customViewId, final int min, final int max, final int value, final PickerFormatter formatter) {
		putInt("numberPickerMin", min);
		putInt("numberPickerMax", max);
		putInt("numberPickerValue", value);
		if (formatter != null)
			putParcelable("numberPickerFormatter", formatter);
		return putInt("customView", customViewId);
	}
	
	/**
	 * Replaces any custom view with the fixed checkbox layout.
	 */
	public AlertDialogFragment setCheckbox(final int textId, final boolean checked) {
		putBoolean("checkboxChecked", checked);
		putInt("checkboxTextId", textId);
		return setCustomView(R.layout.checkbox_dialog_content);
	}
	
	public AlertDialogFragment setItems(String[] items) {
		return putStringArray("items", items);
	}
	
	public String[] getItems() {
		return getStringArray("items");
	}
	
	/**
	 * Storing checkedStates makes onCreateDialog build a multi-choice list, and clicks write each
	 * new state into the array read from the arguments.
	 */
	public AlertDialogFragment setMultiChoiceItems(String[] items, boolean[] checkedStates) {
		putStringArray("items", items);
		return putBooleanArray("checkedStates", checkedStates);
	}
	
	/**
	 * Keeps only visible items, with titles and ids in matching order; checkedItem is an index
	 * into the filtered list. For example, A (hidden), B, C (checked) gives items [B, C] and
	 * checkedItem 1. With nothing checked it stays -1, which yields a plain list.
	 */
	public AlertDialogFragment setMenuItems(final Menu menu) {
		final List<String> itemList = new ArrayList<String>();
		final List<Integer> idList = new ArrayList<Integer>();
		int checkedItem = -1;
		
		for (int i=0; i<menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				itemList.add(item.getTitle().toString());
				idList.add(item.getItemId());
				if (item.isChecked())
					checkedItem = itemList.size()-1;
			}
		}
		putStringArray("items", itemList.toArray(new String[itemList.size()]));
		// convert to int[]
		int[] ids = new int[idList.size()];
		for (int i=0; i<ids.length; i++)
			ids[i] = idList.get(i);
		putIntArray("itemIds", ids);
		return putInt("checkedItem", checkedItem);				
	}
	
	public boolean[] getCheckedStates() {
		return getBooleanArray("checkedStates");
	}
	
	/**
	 * Null when the dialog does not exist yet or has no R.id.text_field.
	 */
	public String getInputText() {
		return getEditText(R.id.text_field);
	}
	
	/**
	 * False both when there is no dialog and when the layout has no checkbox.
	 */
	public boolean isCheckboxChecked() {
		Dialog dialog = getDialog();
		if (dialog == null)
			return false;
		
		CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.checkbox);
		
		return (checkBox!=null) ? checkBox.isChecked() : false;
	}
	
	public Integer getPickerValue() {
		return getNumberPickerValue(R.id.picker);
	}
	
	/**
	 * Reads the live widget text, so the value reflects user edits, not the "text" argument.
	 */
	public String getEditText(int editTextId) {
		Dialog dialog = getDialog();
		if (dialog == null)
			return null;
		
		final EditText editText = (EditText)dialog.findViewById(editTextId);

		return (editText!=null) ? editText.getText().toString() : null;
	}	
	
	public Integer getNumberPickerValue(int pickerId) {
		Dialog dialog = getDialog();
		if (dialog == null)
			return null;

		final NumberPicker picker = (NumberPicker)dialog.findViewById(pickerId);
		return (picker!=null) ? picker.getValue() : null;
	}
	
	/**
	 * The argument getters from here on return null or the given default when no argument Bundle
	 * was ever set.
	 */
	public Serializable getSerializable(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getSerializable(key) : null;
	}
	
	protected Parcelable getParcelable(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getParcelable(key) : null;
	}
	
	protected boolean[] getBooleanArray(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getBooleanArray(key) : null;
	}
	
	protected int[] getIntArray(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getIntArray(key) : null;
	}
	
	protected int getInt(String key, int defaultValue) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getInt(key, defaultValue) : defaultValue;
	}
	
	protected long getLong(String key, long defaultValue) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getLong(key, defaultValue) : defaultValue;
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getBoolean(key, defaultValue) : defaultValue;
	}
	
	protected String getString(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getString(key) : null;
	}
	
	/**
	 * Tells an absent key apart from a stored default; onCreateDialog uses it for messageColor.
	 */
	protected boolean hasArg(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.containsKey(key) : false;
	}
	
	protected String[] getStringArray(String key) {
		final Bundle args = getArguments();
		return (args!=null) ? args.getStringArray(key) : null;
	}
	
	/**
	 * Creates and attaches the Bundle on first use, so each put call can write without checking.
	 * Later calls return the same Bundle, so keys accumulate.
	 */
	private Bundle ensureArguments() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}
	
	protected AlertDialogFragment putInt(String key, int value) {
		ensureArguments().putInt(key, value);
		return this;
	}
	
	protected AlertDialogFragment putLong(String key, long value) {
		ensureArguments().putLong(key, value);
		return this;
	}
	
	protected AlertDialogFragment putParcelable(String key, Parcelable value) {
		ensureArguments().putParcelable(key, value);
		return this;
	}	
	
	public AlertDialogFragment putSerializable(String key, Serializable value) {
		ensureArguments().putSerializable(key, value);
		return this;
	}
	
	protected AlertDialogFragment putString(String key, String value) {
		ensureArguments().putString(key, value);
		return this;
	}
	
	protected AlertDialogFragment putBoolean(String key, boolean value) {
		ensureArguments().putBoolean(key, value);
		return this;
	}
	
	protected AlertDialogFragment putIntArray(String key, int[]value) {
		ensureArguments().putIntArray(key, value);
		return this;
	} 
	
	protected AlertDialogFragment putStringArray(String key, String[]value) {
		ensureArguments().putStringArray(key, value);
		return this;
	} 
	
	protected AlertDialogFragment putBooleanArray(String key, boolean []value) {
		ensureArguments().putBooleanArray(key, value);
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// 0 selects the builder constructor without a theme.
		final int styleId = getInt("styleId", 0);
		
		final AlertDialog.Builder builder;
		if (styleId != 0)
			builder = new AlertDialog.Builder(activity, styleId);
		else
			builder = new AlertDialog.Builder(activity);
		
		final int iconId = getInt("iconId", 0);
		final int titleId = getInt("titleId", 0);
		final int messageId = getInt("messageId", 0);
		final boolean messageIsHtml = getBoolean("messageIsHtml", false);
		final int positiveTextId = getInt("positiveTextId", 0);
		final int negativeTextId = getInt("negativeTextId", 0);
		final int customViewId = getInt("customView", 0);
		final String title = getString("title");
		final String message = getString("message");
		final boolean[] checkedStates = getBooleanArray("checkedStates");
		final int[] itemIds = getIntArray("itemIds");
		// -1 means no preselected row, which rules out the single-choice list.
		int checkedItem = getInt("checkedItem", -1);
		final String[] items = getItems();
		
		if (iconId != 0)
			builder.setIcon(iconId);
	
		// An explicit title string takes precedence over titleId.
		if (title != null)
			builder.setTitle(title);
		else if (titleId != 0)
			builder.setTitle(titleId);
		
		// A message string wins over messageId. Within each, HTML wins over color, which wins over
		// plain text.
		if (message != null) {
			if (messageIsHtml)
				builder.setMessage(Html.fromHtml(message));
			else if (hasArg("messageColor")) {
				builder.setMessage(coloredText(message, getInt("messageColor", Color.BLACK)));
			} else
				builder.setMessage(message);
		} else if (messageId != 0) {
			if (messageIsHtml)
				builder.setMessage(Html.fromHtml(activity.getString(messageId)));
			else if (hasArg("messageColor")) {
				final int color = getInt("messageColor", Color.BLACK);
				builder.setMessage(coloredText(activity.getString(messageId), color));
			} else
				builder.setMessage(messageId);
		}
		
		// Builder buttons close the dialog themselves, so these listeners only report the click.
		if (positiveTextId != 0)
			builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					onButtonClicked(1);
				}
			});
		
		if (negativeTextId != 0)
			builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					onButtonClicked(0);
				}
			});

		View custom = null;
		if (customViewId != 0) {
			// Inflated with no parent, so the dialog supplies the layout parameters.
			custom = LayoutInflater.from(activity).inflate(customViewId, null);
			builder.setView(custom);
		}

		// A checkedStates array selects multi-choice. Otherwise a checkedItem other than -1
		// selects single choice, and then a plain list.
		if (checkedStates != null && items != null) {
			builder.setMultiChoiceItems(items, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i, boolean checked) {
					checkedStates[i] = checked;
				}
			});			
		} else if (checkedItem != -1 && items != null) {
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// itemIds maps a row to its menu item id when the list came from setMenuItems,
					// otherwise the row index is passed. For example, rows [B id 7, C id 9]:
					// tapping row 1 calls onItemSelected(9).
					int itemId = (itemIds!=null) ? itemIds[i] : i;
					onItemSelected(itemId);
					// Single-choice rows do not close the dialog on their own, so the pick is
					// followed by an explicit dismiss.
					dismiss();
				}
			});
		} else if (items != null) {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					int itemId = (itemIds!=null) ? itemIds[i] : i;
					onItemSelected(itemId);
				}
			});
		}
		
		// Without a custom view there is no further wiring and onDialogReady is not called.
		if (custom == null) {
			return builder.create();
		} else {
			// create dialog
			final AlertDialog dialog = builder.create();
			// These are ordinary views in the layout, not dialog buttons, so each handler must
			// dismiss the dialog itself.
			final View positiveButton = custom.findViewById(R.id.positive_button);
			if (positiveButton!=null) {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(1);
						dismiss();
					}
				});						
			}					
			final View negativeButton = custom.findViewById(R.id.negative_button);
			if (negativeButton!=null) {
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(0);
						dismiss();
					}
				});						
			}
			
			final View neutralButton = custom.findViewById(R.id.neutral_button);
			if (neutralButton!=null) {
				neutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonClicked(2);
						dismiss();
					}
				});						
			}			
			
			// Passed to revealView in the show listeners below.
			final boolean hasMessage = message!=null || messageId!=0;
			
			//
			// handle our special layouts (they all have ids)
			//
			final EditText editText = (EditText)custom.findViewById(R.id.text_field);
			if (editText != null) {
				// Opens the soft keyboard as soon as the dialog appears.
				dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				final Parcelable textValidator = getParcelable("textValidator");
				if (textValidator!=null || customViewId==R.layout.pincodeview_dialog_content) {
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							// A PIN layout submits by itself once the length reaches getNumChars,
							// e.g. after the fourth digit of a four-character PIN. Otherwise a
							// validator enables the positive button only while the text passes.
							if (customViewId==R.layout.pincodeview_dialog_content && s.length()==((PinCodeView)editText).getNumChars()) {
								onButtonClicked(1);
								dismiss();
							} else if (textValidator!=null) {
								final boolean isValid = ((TextValidator)textValidator).validate(s.toString());
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
							}               				
						}
					});					
				}
	
				// the text is assigned once the dialog is shown
				final String text = getString("text");
				// setText here also fires afterTextChanged, so the validator judges the initial
				// text as soon as the dialog shows.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						revealView(hasMessage, dialog);
						editText.setText(text);
						if (text != null)
							editText.setSelection(text.length()); // place cursor at end of text
					}
				});
			}
			
			final EditText  loginText= (EditText)custom.findViewById(R.id.login);
			final EditText passwordText = (EditText)custom.findViewById(R.id.password);
			if (loginText != null && passwordText != null) {
				dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				// One watcher serves both fields; the positive button is enabled only when both
				// are non-empty. For example, login "a" with an empty password leaves it disabled.
				final TextWatcher textValidator = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
						final boolean isValid = !TextUtils.isEmpty(loginText.getText().toString()) && !TextUtils.isEmpty(passwordText.getText().toString());
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
					}
				};
				loginText.addTextChangedListener(textValidator);
				passwordText.addTextChangedListener(textValidator);
	
				// the user name is assigned once the dialog is shown
				final String userName = getString("text");
				// Setting the login text runs the watcher, so the button state matches the
				// prefilled name. Focus then moves to the password field.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						revealView(hasMessage, dialog);
						loginText.setText(userName);
						if (userName != null)
							passwordText.requestFocus();
					}
				});
			}				

			final CheckBox checkBox = (CheckBox)custom.findViewById(R.id.checkbox);
			if (checkBox != null) {
				final int checkboxTextId = getInt("checkboxTextId", 0);
				if (checkboxTextId != 0)
					checkBox.setText(checkboxTextId);
				checkBox.setChecked(getBoolean("checkboxChecked", false));
			}
			
			final SeekBar seekBar = (SeekBar)custom.findViewById(R.id.seekbar);
			if (seekBar != null) {
				// Enabled state follows the focusable attribute set in the layout.
				seekBar.setEnabled(seekBar.isFocusable());
					
		        final TextView seekBarLabel = (TextView)custom.findViewById(R.id.seekbar_label); // optional
		        
				seekBar.setMax(getInt("seekBarMax", 100));
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {onItemChecked(progress, fromUser);
						if (seekBarLabel != null)
							seekBarLabel.setText(formatProgress(progress));
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Set after the listener, so a nonzero start value reaches onItemChecked and the
				// label.
				seekBar.setProgress(getInt("seekBarValue", 0));
			}
			final NumberPicker picker = (NumberPicker)custom.findViewById(R.id.picker);
			if (picker != null) {
				// Min and max are set before the value because NumberPicker clamps the value to
				// the current range.
				picker.setMinValue(getInt("numberPickerMin", 0));
				picker.setMaxValue(getInt("numberPickerMax", 0));
				picker.setValue(getInt("numberPickerValue", 0));
				// formatter
				Parcelable formatterArg = getParcelable("numberPickerFormatter");
				if (formatterArg instanceof PickerFormatter) {
					PickerFormatter formatter = (PickerFormatter)formatterArg;
					formatter.setContext(activity.getApplicationContext());
					picker.setFormatter(formatter);
				}
			}		

			if (checkBox != null || seekBar != null || picker != null) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						revealView(hasMessage, dialog);
					}
				});
			}
			
			// Subclasses see the fully wired dialog and the inflated view here.
			onDialogReady(dialog, custom);
			
			return dialog;
		}
	}
    
	/**
	 * An IllegalStateException from the transaction is logged and -1 returned in place of the
	 * commit id.
	 */
	public int show(FragmentTransaction transaction, String tag) {
		try {
			return super.show(transaction, tag);
		} catch (IllegalStateException e) {
			Log.e("DTAlertDialogFragment", "show error "+tag, e);
		}
		return -1;
	}
	
	/**
	 * Same guard for the FragmentManager variant: the failure is logged and show returns normally.
	 */
	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
			Log.e("DTAlertDialogFragment", "show error "+tag, e);
		}
	} 	
}
