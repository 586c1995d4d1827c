// Stand-in for AttributionPresenter (com.franmontiel.attributionpresenter): a licence's name and
// the address of its text.
package com.franmontiel.attributionpresenter.entities;

public class LicenseInfo {
    private final String name;
    private final String textUrl;

    public LicenseInfo(String name, String textUrl) {
        this.name = name;
        this.textUrl = textUrl;
    }

    public String getName() {
        return name;
    }

    public String getTextUrl() {
        return textUrl;
    }
}
