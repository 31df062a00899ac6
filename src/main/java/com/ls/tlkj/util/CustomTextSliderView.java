package com.ls.tlkj.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.ls.tlkj.R;

/**
 * A slide of text only: the description on the slider's text layout, with no picture.
 */
public class CustomTextSliderView extends BaseSliderView {

    public CustomTextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
        v.findViewById(R.id.loading_bar).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.description)).setText(getDescription());
        bindEventAndShow(v, null);
        return v;
    }
}
