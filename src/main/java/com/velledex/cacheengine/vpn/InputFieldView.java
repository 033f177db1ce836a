package com.velledex.cacheengine.vpn;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.utilities.SimpleCallbackAPI;

import app.resources3.LayoutRes;
import setupwizard.InputField;

/**
 * One labelled input row of a setup wizard step (layout {@link #LAYOUT_ID}): the wizard reads and
 * sets its value, shows or hides it, and can follow what the user types.
 */
public class InputFieldView implements InputField {
    public static final int LAYOUT_ID = LayoutRes.setup_wizard_input_field;

    private final View root;
    private final TextView label;
    private final EditText value;

    public InputFieldView(View root) {
        this.root = root;
        this.label = root.findViewById(R.id.input_field_label);
        this.value = root.findViewById(R.id.input_field_value);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public TextView getLabelView() {
        return label;
    }

    @Override
    public String getValue() {
        return value.getText() == null ? null : value.getText().toString();
    }

    @Override
    public void setValue(String text) {
        value.setText(text);
    }

    @Override
    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Told the new text after every change the user (or setValue) makes. */
    public void setValueChangeListener(final SimpleCallbackAPI<String> listener) {
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.callback(s.toString());
            }
        });
    }
}
