package com.tune;

/**
 * Stand-in for the Tune SDK's event (not served): the measured values, shown by toString.
 */
public class TuneEvent {
	private final String mName;
	private double mRevenue;
	private String mCurrencyCode;
	private String mAttribute1;

	public TuneEvent(String name) {
		mName = name;
	}

	public TuneEvent withRevenue(double revenue) {
		mRevenue = revenue;
		return this;
	}

	public TuneEvent withCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
		return this;
	}

	public TuneEvent withAttribute1(String attribute1) {
		mAttribute1 = attribute1;
		return this;
	}

	public String toString() {
		return mName + " revenue " + mRevenue + " " + mCurrencyCode + ", attribute1 " + mAttribute1;
	}
}
