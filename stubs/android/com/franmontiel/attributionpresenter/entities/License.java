// Stand-in for AttributionPresenter: the common licences that an attribution can name.
package com.franmontiel.attributionpresenter.entities;

public enum License {
    APACHE("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
    MIT("MIT License", "https://opensource.org/licenses/MIT");

    private final LicenseInfo licenseInfo;

    License(String name, String textUrl) {
        licenseInfo = new LicenseInfo(name, textUrl);
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }
}
