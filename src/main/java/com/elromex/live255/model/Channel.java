/*
 * Channel with a name, a localized name and an icon resource id. Equality and hashing use only the
 * name, so two channels with the same name but different labels or icons count as equal.
 */
package com.elromex.live255.model;

public class Channel {
	
	private int mIconResId;
	private String mLocalizedName;
	private String mName;

	public Channel(String name, String localizedName, int iconResId) {
		mName = name;
		mLocalizedName = localizedName;
		mIconResId = iconResId;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getLocalizedName() {
		return mLocalizedName;
	}
	
	public int getIconResId() {
		return mIconResId;
	}
	
    @Override
    public boolean equals(Object o) {
    	if (this == o) {
    		return true;
    	} else if (!(o instanceof Channel)) {
    		return false;
    	}
    	
    	Channel other = (Channel)o;
    	return mName.equals(other.getName());
    }

    @Override
    public int hashCode() {
    	return mName.hashCode();
    }

}
