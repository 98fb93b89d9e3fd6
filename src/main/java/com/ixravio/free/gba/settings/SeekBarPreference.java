/*
 * Stores an integer preference edited with a seek bar in a dialog, limited to minValue..maxValue
 * in multiples of step counted from minValue. currentValue follows the bar while the dialog is
 * open and savedValue holds the last committed value; OK persists currentValue, Cancel restores
 * savedValue.
 */
package com.ixravio.free.gba.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixravio.free.gba.R;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener
{
	private int currentValue;
	private int maxValue;
	private int minValue;
	private int savedValue;
	private SeekBar seekBar;
	private int step;
	private TextView valueView;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Limits come from attributes in the custom namespace, defaulting to step 1 and a range of
		// 0 to 100.
		step = attrs
				.getAttributeIntValue(
						"http://schemas.fastemulator.com/emu",
						"step", 1);
		minValue = attrs.getAttributeIntValue(
				"http://schemas.fastemulator.com/emu",
				"minValue", 0);
		maxValue = attrs.getAttributeIntValue(
				"http://schemas.fastemulator.com/emu",
				"maxValue", 100);
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	private void updateValueText()
	{
		CharSequence message = getDialogMessage();
		String text;
		// A dialog message acts as a format string for the value, e.g. "%d%%" shows 40 as "40%";
		// without one the bare number is shown.
		if (message == null) text = Integer.toString(currentValue);
		else text = String.format(message.toString(), currentValue);
		valueView.setText(text);
	}

	private void updateSeekBar()
	{
		// Maps the value to a bar position; with minValue 10 and step 5, value 25 gives position
		// 3.
		int progress = (currentValue - minValue) / step;
		seekBar.setProgress(progress);
		seekBar.setSecondaryProgress(progress);
		updateValueText();
	}

	public void setValue(int value)
	{
		// Out-of-range or unchanged values are ignored; an accepted one is persisted at once.
		if (value < minValue) return;
		if (value > maxValue) return;
		if (value == currentValue) return;
		currentValue = value;
		savedValue = value;
		persistInt(value);
	}

	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);

		// Clamps a stored value that falls outside the current limits before the bar is set.
		if (currentValue < this.minValue)
			currentValue = this.minValue;
		if (currentValue > this.maxValue)
			currentValue = maxValue;

		seekBar = (SeekBar) v.findViewById(R.id.seekbar);
		// The bar has one position per step; 0 to 100 with step 5 gives a maximum of 20.
		seekBar.setMax((maxValue - minValue) / step);
		seekBar.setOnSeekBarChangeListener(this);

		valueView = (TextView) v.findViewById(R.id.value);
		updateSeekBar();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (!positiveResult)
		{
			currentValue = savedValue;
		}
		else
		{
			savedValue = currentValue;
			persistInt(currentValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return Integer.valueOf(a.getInteger(index, 0));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Inverse of updateSeekBar: position 3 with minValue 10 and step 5 gives 25.
		currentValue = (minValue + progress * step);
		updateValueText();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue,
			Object defaultValue)
	{
		// A missing persisted value reads as 0; otherwise the default comes from
		// onGetDefaultValue.
		if (restoreValue) savedValue = getPersistedInt(0);
		else savedValue = ((Integer) defaultValue).intValue();
		currentValue = savedValue;
	}
}
