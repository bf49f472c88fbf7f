/*
 * An AlertDialog that wraps a ColorPicker with saturation/value and opacity bars, themed from
 * Preferences. The constructor stores the context and calls init, which sets the window pixel
 * format and then calls setUp to inflate the layout, link the bars and set the starting colour.
 * onColorChanged keeps the latest colour in a field and passes it on to mListener when that is
 * set. getColor returns that field, so callers read the chosen colour when the dialog closes.
 */
package com.selrivik.android.bills.add;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.selrivik.android.bills.Preferences;
import com.selrivik.android.bills.R;

public class HoloColorChooser extends AlertDialog implements ColorPicker.OnColorChangedListener {

	private ColorPicker picker;
	private SVBar svBar;
	private OpacityBar opacityBar;
	/**
	 * Kept so setUp can pick the themed background resource.
	 */
	Context context;
	int color;

	ColorPicker.OnColorChangedListener mListener;

	public HoloColorChooser(Context context, int initColor, String title) {
		super(context, Preferences.getThemeDatePicker(context));
		this.context = context;
		init(initColor, title);
	}

	private void init(int color, String title) {
		// To fight color banding.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setUp(color, title);
	}

	private void setUp(int color, String title) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_holo_color_picker, null);

		setView(layout);
		setTitle(title);

		layout.findViewById(R.id.parent_layout).setBackgroundResource(Preferences.getThemeBgRes(context));
		picker = (ColorPicker) layout.findViewById(R.id.picker);
		svBar = (SVBar) layout.findViewById(R.id.svbar);
		opacityBar = (OpacityBar) layout.findViewById(R.id.opacitybar);

		// Linking the bars makes their changes feed into the picker's colour, which then reaches
		// onColorChanged.
		picker.addSVBar(svBar);
		picker.addOpacityBar(opacityBar);
		picker.setOnColorChangedListener(this);
		picker.setColor(color);
		// The old-colour half of the centre is set to the initial colour but hidden, so only the
		// current colour shows.
		picker.setOldCenterColor(color);
		picker.setShowOldCenterColor(false);
		// Seeds the field so getColor returns the initial colour if the user never moves the
		// picker.
		this.color = color;
	}

	@Override
	public void onColorChanged(int color) {
		this.color = color;
		if (mListener != null) {
			mListener.onColorChanged(color);
		}
	}

	/**
	 * Returns the initial colour until the picker reports a change.
	 */
	public int getColor() {
		return color;
	}
}
