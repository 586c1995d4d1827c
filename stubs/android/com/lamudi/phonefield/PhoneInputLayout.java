// Stand-in for android-phone-field (com.lamudi.phonefield): a country spinner beside a
// TextInputLayout that holds the number. The number is read in the spinner's country (unless it
// starts with +country code), checked and formatted with libphonenumber; setting a number picks
// its country and shows it in national format; typing a +country code picks that country.
package com.lamudi.phonefield;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PhoneInputLayout extends LinearLayout {
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>(new TreeSet<>(phoneUtil.getSupportedRegions()));
    private final Spinner spinner;
    private final TextInputLayout textInputLayout;
    private final EditText editText;

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add(region + " +" + phoneUtil.getCountryCodeForRegion(region));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textInputLayout = new TextInputLayout(context);
        editText = new TextInputEditText(textInputLayout.getContext());
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine(true);
        textInputLayout.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textInputLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().startsWith("+")) {
                    try {
                        selectCountry(parse(s.toString()).getCountryCode());
                    } catch (NumberParseException ignored) {
                        // Not a number yet; the country stays.
                    }
                }
            }
        });
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setDefaultCountry(String countryCode) {
        int position = regions.indexOf(countryCode == null ? "" : countryCode.toUpperCase());
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }

    public void setHint(int resId) {
        textInputLayout.setHint(getContext().getString(resId));
    }

    public void setError(String error) {
        textInputLayout.setErrorEnabled(error != null && error.length() > 0);
        textInputLayout.setError(error);
    }

    public void setPhoneNumber(String rawNumber) {
        try {
            Phonenumber.PhoneNumber number = parse(rawNumber);
            selectCountry(number.getCountryCode());
            editText.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException ignored) {
            // As in the library, a number that can't be read leaves the field as it was.
        }
    }

    public String getRawInput() {
        return editText.getText().toString();
    }

    /**
     * The number in E.164 form, or the raw input when it can't be read as a number.
     */
    public String getPhoneNumber() {
        try {
            return phoneUtil.format(parse(getRawInput()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return getRawInput();
        }
    }

    public boolean isValid() {
        try {
            return phoneUtil.isValidNumber(parse(getRawInput()));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private Phonenumber.PhoneNumber parse(String number) throws NumberParseException {
        int position = spinner.getSelectedItemPosition();
        String region = position >= 0 && position < regions.size() ? regions.get(position) : "";
        return phoneUtil.parseAndKeepRawInput(number, region);
    }

    private void selectCountry(int countryCode) {
        int position = spinner.getSelectedItemPosition();
        if (position >= 0 && phoneUtil.getCountryCodeForRegion(regions.get(position)) == countryCode) {
            return;
        }
        int found = regions.indexOf(phoneUtil.getRegionCodeForCountryCode(countryCode));
        if (found >= 0) {
            spinner.setSelection(found);
        }
    }
}
