// Stand-in for AttributionPresenter: one attributed piece of software, its copyright notices,
// licences and website.
package com.franmontiel.attributionpresenter.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one attributed piece of software, built through Builder: build copies the collected
 * notices and licences and wraps the copies as unmodifiable lists, so later Builder calls leave
 * built attributions unchanged.
 */
public class Attribution {
    private final String name;
    private final List<String> copyrightNotices;
    private final List<LicenseInfo> licensesInfo;
    private final String website;

    private Attribution(String name, List<String> copyrightNotices, List<LicenseInfo> licensesInfo, String website) {
        this.name = name;
        this.copyrightNotices = Collections.unmodifiableList(copyrightNotices);
        this.licensesInfo = Collections.unmodifiableList(licensesInfo);
        this.website = website;
    }

    public String getName() {
        return name;
    }

    public List<String> getCopyrightNotices() {
        return copyrightNotices;
    }

    public List<LicenseInfo> getLicensesInfo() {
        return licensesInfo;
    }

    public String getWebsite() {
        return website;
    }

    public static class Builder {
        private final String name;
        private final List<String> copyrightNotices = new ArrayList<>();
        private final List<LicenseInfo> licensesInfo = new ArrayList<>();
        private String website;

        public Builder(String name) {
            this.name = name;
        }

        public Builder addCopyrightNotice(String copyrightNotice) {
            copyrightNotices.add(copyrightNotice);
            return this;
        }

        public Builder addLicense(License license) {
            licensesInfo.add(license.getLicenseInfo());
            return this;
        }

        public Builder addLicense(String name, String textUrl) {
            licensesInfo.add(new LicenseInfo(name, textUrl));
            return this;
        }

        public Builder setWebsite(String website) {
            this.website = website;
            return this;
        }

        public Attribution build() {
            return new Attribution(name, new ArrayList<>(copyrightNotices), new ArrayList<>(licensesInfo), website);
        }
    }
}
