/*
 * Holds install and device details in mutable fields, each starting at a placeholder value, and
 * turns them into a form-style body with toString(). The string setters ignore null and the
 * version-code setter ignores negatives, so those fields keep their placeholders until a usable
 * value arrives. The remaining setters store whatever they are given. isEmpty() compares every
 * field with its placeholder, while the separately set status drives isNewInstall().
 * ReferrerSender uses these two checks to decide between posting toString() and reporting failure.
 */
package com.zenvivik;

public final class InstallInfo {
	/**
	 * Only STATUS_NEW_INSTALL makes isNewInstall() true; any other int passed to setStatus counts
	 * as not new.
	 */
	private final static int STATUS_DEFAULT = 0;
	private final static int STATUS_NEW_INSTALL = 1;
	private int status = STATUS_DEFAULT;
	
	/**
	 * -1 marks an unset int. Because setVerCode ignores negatives, verCode leaves -1 once a valid
	 * code arrives, while the three setters for the install counters accept any value, including
	 * -1.
	 */
	private static final int NO_VER_CODE = -1;
	private static final int NO_FIRST_INSTALL = -1;
	private static final int NO_UPDATE_FROM = -1;
	private static final int NO_UPDATE_COUNT = -1;
	
	/**
	 * isEmpty() tests each field against these with equals(), so a real value that happens to
	 * equal its placeholder reads as unset.
	 */
	private static final String NO_APP_NAME = "no_appname";
	private static final String NO_REFERRER = "no_referrer";
	private static final String NO_DATE = "no_date";
	private static final String NO_PKG_NAME = "no_pkgname";
	private static final String NO_VER_NAME = "no_vername";
	private static final String NO_BRAND = "no_brand";
	private static final String NO_MANUFACTURER = "no_manufacturer";
	private static final String NO_MODEL = "no_model";
	private static final String NO_OS_VER = "no_osver";
	private static final String NO_OPERATOR = "no_operator";
	private static final String NO_COUNTRY = "no_country";
	private static final String NO_REFERER_ID = "no_referer_id";
	
	/**
	 * Key names used by toString(); they are static and non-final, so a change affects every
	 * instance.
	 */
	private static String dateKey = "date";
	private static String appNameKey = "appname";
	private static String pkgNameKey = "pkgname";
	private static String verCodeKey = "vercode";
	private static String verNameKey = "vername";
	private static String brandKey = "brand";
	private static String manufacturerKey = "manufacturer";
	private static String modelKey = "model";
	private static String osVerKey = "osver";
	private static String operatorKey = "operator";
	private static String countryKey = "country";
	private static String firstInstallKey = "first_install";
	private static String updateFromKey = "update_from";
	private static String updateCountKey = "update_count";
	private static String refererIdKey = "referer_id";

	private String appName = NO_APP_NAME;
	private String referrer = NO_REFERRER;
	private String date = NO_DATE;
	private String pkgName = NO_PKG_NAME;
	private int verCode = NO_VER_CODE;
	private String verName = NO_VER_NAME;
	private String brand = NO_BRAND;
	private String manufacturer = NO_MANUFACTURER;
	private String model = NO_MODEL;
	private String osVer = NO_OS_VER;
	private String operator = NO_OPERATOR;
	private String country = NO_COUNTRY;
	
	private int firstInstall = NO_FIRST_INSTALL;
	private int updateFrom = NO_UPDATE_FROM;
	private int updateCount = NO_UPDATE_COUNT;
	private String refererId = NO_REFERER_ID;
	
	/**
	 * Restores every field, including status, to the same values as the field initializers.
	 */
	private void reset() {
		appName = NO_APP_NAME;
		referrer = NO_REFERRER;
		date = NO_DATE;
		pkgName = NO_PKG_NAME;
		verCode = NO_VER_CODE;
		verName = NO_VER_NAME;
		brand = NO_BRAND;
		manufacturer = NO_MANUFACTURER;
		model = NO_MODEL;
		osVer = NO_OS_VER;
		operator = NO_OPERATOR;
		country = NO_COUNTRY;
		
		firstInstall = NO_FIRST_INSTALL;
		updateFrom = NO_UPDATE_FROM;
		updateCount = NO_UPDATE_COUNT;
		refererId = NO_REFERER_ID;
		
		status = STATUS_DEFAULT;
	}
	
	private String getAppName() {
		return this.appName;
	}

	private int getVerCode() {
		return this.verCode;
	}
	
	private String getVerName() {
		return this.verName;
	}

	private String getBrand() {
		return this.brand;
	}
	
	private String getManufacturer() {
		return this.manufacturer;
	}

	private String getModel() {
		return this.model;
	}

	private String getOsVer() {
		return this.osVer;
	}

	private String getOperator() {
		return this.operator;
	}
	
	private String getCountry() {
		return this.country;
	}

	private int getFirstInstall() {
		return this.firstInstall;
	}

	private int getUpdateFrom() {
		return this.updateFrom;
	}
	
	private int getUpdateCount() {
		return this.updateCount;
	}

	private String getRefererId() {
		return this.refererId;
	}
	
	// Setters
	public final void setAppName(String appName) {
		if(appName != null)
			this.appName = appName;
	}

	public final void setReferrer(String referrer) {
		if(referrer != null) 
			this.referrer = referrer;
	}
	public final String getReferrer() {
		return this.referrer;
	}

	public final void setDate(String date) {
		if(date != null) {
			this.date = date;
		}
	}
	public final String getDate() {
		return this.date;
	}

	public final void setPkgName(String pkgName) {
		if(pkgName != null)
			this.pkgName = pkgName;
	}
	public final String getPkgName() {
		return this.pkgName;
	}

	/**
	 * Zero is accepted; only negative codes are ignored.
	 */
	public final void setVerCode(int verCode) {
		if(verCode >= 0)
			this.verCode = verCode;
	}

	public final void setVerName(String verName) {
		if(verName != null) 
			this.verName = verName;
	}
	
	public final void setBrand(String brand) {
		if(brand != null) 
			this.brand = brand;
	}
	
	public final void setManufacturer(String manufacturer) {
		if(manufacturer != null) 
			this.manufacturer = manufacturer;
	}
	
	public final void setModel(String model) {
		if(model != null) 
			this.model = model;
	}
	
	public final void setOsVer(String osVer) {
		if(osVer != null) 
			this.osVer = osVer;
	}
	
	/**
	 * Unlike the setters above, this one and the ones below store null as given. A null operator,
	 * country or refererId prints as "null" in toString(), and isEmpty() throws
	 * NullPointerException if evaluation reaches that field's equals call.
	 */
	public final void setOperator(String operator) {
		this.operator = operator;
	}
	
	public final void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Accepts any int, including -1, which isEmpty() reads as unset.
	 */
	public final void setFirstInstall(int firstInstall) {
		this.firstInstall = firstInstall;
	}
	
	public final void setUpdateFrom(int updateFrom) {
		this.updateFrom = updateFrom;
	}
	
	public final void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}
	
	public final void setRefererId(String refererId) {
		this.refererId = refererId;
	}
	
	/**
	 * Any int is stored, but only 1 (STATUS_NEW_INSTALL) counts as a new install.
	 */
	public final void setStatus(int status) {
		this.status = status;
	}
	
	// Getter
	public final boolean isNewInstall() {
		return (this.status == STATUS_NEW_INSTALL)? true: false;
	}
	
	/**
	 * The && chain stops at the first field that differs, so a set pkgName returns false without
	 * checking later fields. status is not part of the test.
	 */
	public final boolean isEmpty() {
		return this.appName.equals(NO_APP_NAME) &&
						this.referrer.equals(NO_REFERRER) &&
						this.date.equals(NO_DATE) &&
						this.pkgName.equals(NO_PKG_NAME) &&
						this.verCode == NO_VER_CODE &&
						this.verName.equals(NO_VER_NAME) &&
						this.brand.equals(NO_BRAND) &&
						this.manufacturer.equals(NO_MANUFACTURER) &&
						this.model.equals(NO_MODEL) &&
						this.osVer.equals(NO_OS_VER) &&
						this.operator.equals(NO_OPERATOR) &&
						this.country.equals(NO_COUNTRY) &&
						this.firstInstall == NO_FIRST_INSTALL &&
						this.updateFrom == NO_UPDATE_FROM &&
						this.updateCount == NO_UPDATE_COUNT &&
						this.refererId.equals(NO_REFERER_ID);
	}
	
	/**
	 * Builds the form-encoded request body, starting with the raw referrer string.
	 */
	@Override
	public final String toString() {
		// The referrer has no key of its own and no value is encoded, so an & or = inside any
		// value changes how the body splits. For example, with only pkgName set to "p", the body
		// begins "no_referrer&date=no_date&appname=no_appname&pkgname=p&vercode=-1".
		return this.referrer +
				"&" + InstallInfo.dateKey + "=" + this.date +
				"&" + InstallInfo.appNameKey + "=" + this.appName +
				"&" + InstallInfo.pkgNameKey + "=" + this.pkgName +
				"&" + InstallInfo.verCodeKey + "=" + this.verCode +
				"&" + InstallInfo.verNameKey + "=" + this.verName +
				"&" + InstallInfo.brandKey + "=" + this.brand +
				"&" + InstallInfo.manufacturerKey + "=" + this.manufacturer +
				"&" + InstallInfo.modelKey + "=" + this.model +
				"&" + InstallInfo.osVerKey + "=" + this.osVer +
				"&" + InstallInfo.operatorKey + "=" + this.operator +
				"&" + InstallInfo.countryKey + "=" + this.country +
				"&" + InstallInfo.firstInstallKey + "=" + this.firstInstall +
				"&" + InstallInfo.updateFromKey + "=" + this.updateFrom +
				"&" + InstallInfo.updateCountKey + "=" + this.updateCount +
				"&" + InstallInfo.refererIdKey + "=" + this.refererId;
	}
}
