// Stand-in for AttributionPresenter: shows the attributions in a dialog, each with its name,
// copyright notices, licences (name and text address) and website, with the addresses as links.
package com.franmontiel.attributionpresenter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.LicenseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributionPresenter {
    private final Context context;
    private final List<Attribution> attributions;

    private AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    public void showDialog(String dialogTitle) {
        // All attributions go into one message text with web links here; the library shows them as
        // separate list items in its dialog.
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Attribution attribution : attributions) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            int start = text.length();
            text.append(attribution.getName());
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            for (String notice : attribution.getCopyrightNotices()) {
                text.append("\n").append(notice);
            }
            for (LicenseInfo license : attribution.getLicensesInfo()) {
                text.append("\n").append(license.getName()).append(": ").append(license.getTextUrl());
            }
            if (attribution.getWebsite() != null) {
                text.append("\n").append(attribution.getWebsite());
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            Linkify.addLinks(message, Linkify.WEB_URLS);
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... attributions) {
            this.attributions.addAll(Arrays.asList(attributions));
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, new ArrayList<>(attributions));
        }
    }
}
