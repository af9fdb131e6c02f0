/*
 * Normalizes phone numbers to 11-digit mobiles starting with 1 (spaces and a leading +86 removed),
 * loads device phone contacts through LoadAddressBookDelegate with duplicate numbers dropped, and
 * reorders, splits or tags lists of contact maps (HashMap<String, Object>). matchImportContact
 * writes a label under the attribute key for contacts found in a server JSON reply.
 * resortImportContactByAttribute and separateImportContactByAttribute then group contacts by
 * whether that key is non-null. All methods are static and keep no state between calls.
 */
package com.elromex.live255.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportContactUtils {
	
	static final String TAG = "ImportContactUtils";
	
    /**
     * After trimming and removing spaces, only 11 digits starting with 1 pass. " 138 0013 8000"
     * becomes "13800138000" and passes, while "+8613800138000" fails because no prefix is stripped
     * here.
     */
    public static boolean isValidMobliePhoneNumber(String phoneNumber) {
    	
    	if (TextUtils.isEmpty(phoneNumber)) {
    		return false;
    	}
    	
    	String newPhoneNumber = phoneNumber.trim().replace(" ", "");
    	if (newPhoneNumber.length() == 11) {
    		String regex = "^1\\d{9}\\d$";
    		return newPhoneNumber.matches(regex);
    	}
    	return false;
    }
    
    public static String changePhoneNumberFormat(String phoneNumber) {
    	if (TextUtils.isEmpty(phoneNumber)) {
    		return null;
    	}
    	final String ChinaMobilePrefix = "+86";
    	String newPhoneNumber = phoneNumber.trim().replace(" ", "");
    	// Spaces are removed before the prefix check, so "+86 138 0013 8000" becomes
    	// "13800138000". Other country codes stay and fail validation, giving null.
    	if (newPhoneNumber.startsWith(ChinaMobilePrefix)) {
    		newPhoneNumber = newPhoneNumber.substring(ChinaMobilePrefix.length()).trim();
    	}
    	
    	if (isValidMobliePhoneNumber(newPhoneNumber)) {
    		return newPhoneNumber;
    	}
    	return null;
    }
    
    public static boolean duplicatedPhoneNumber(String phoneNumber, ArrayList<String> storedPhoneNumList) {
    	for (String phoneNum : storedPhoneNumList) {
    		if (phoneNum.equals(phoneNumber)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static interface LoadAddressBookDelegate {
    	public void addAddressBookItem(String name, String mobile);
    }
    
    /**
     * Each phone row is normalized in alternative sort-key order, and a valid number is reported
     * to delegate once, with the name from its first row. When onlyLoadFriends is false, numbers
     * that ContactUtils.isFriend matches under "mobile" in contactsList are skipped; when it is
     * true, that check is not made.
     */
    public static void loadAddressBook(ContactModel.ContactList contactsList, LoadAddressBookDelegate delegate, Activity activity, boolean onlyLoadFriends) {
		ArrayList<String> cacheMobileNumList = new ArrayList<String>();
		String[] projection = { 
				   ContactsContract.CommonDataKinds.Phone._ID, 
				   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
				   ContactsContract.CommonDataKinds.Phone.NUMBER
				}; 
		Cursor cursor = activity.managedQuery(
		    		            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		    		            projection, // Which columns to return 
		    		            null,       // WHERE clause; which rows to return (all rows)
		    		            null,       // WHERE clause selection arguments (none)
		    		            ContactsContract.CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE
		    		            ); 
				
				
		if (cursor.getCount() > 0)    
		{
			int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int phoneNumaberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())  
			{
			   String name = cursor.getString(nameIndex);
			   String phoneNumber = cursor.getString(phoneNumaberIndex);
	   
			   phoneNumber = changePhoneNumberFormat(phoneNumber);
			   if (!TextUtils.isEmpty(phoneNumber)) {
				   if (!ImportContactUtils.duplicatedPhoneNumber(phoneNumber, cacheMobileNumList)) {
					   boolean existed = false;
					   if (!onlyLoadFriends) {
						   existed = ContactUtils.isFriend(contactsList, "mobile", phoneNumber);
					   }
						   
					   // Skipped friend numbers are not cached, so each repeat of one is checked
					   // again.
					   if (!existed) {
						   cacheMobileNumList.add(phoneNumber);
						   if (delegate != null) {
							   delegate.addAddressBookItem(name, phoneNumber);
						   }
					   }
				   }
			   }
			}
	   }
    }
    
    /**
     * Sorts in place by the pinyin of "screenName"; entries with an empty name or empty pinyin
     * are placed after the others.
     */
    public static void resortImportContactByPinYin(
    		ArrayList<HashMap<String, Object>> outArrayList) {
    	
    	Collections.sort(outArrayList, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {
		    	// screenName values must be Strings or absent, since they are cast.
		    	// Collections.sort is stable, so entries with equal pinyin, and the trailing empty
		    	// entries, keep their input order. Names with pinyin "wang", "" and "li" sort as
		    	// li, wang, then the empty one.
		    	String lhsScreenName = (String)lhs.get("screenName");
		    	String rhsSceenName = (String)rhs.get("screenName");
		    	String lhsPinYin = TextUtils.isEmpty(lhsScreenName) ? null : PinYin.getPinYin(lhsScreenName);
		    	String rhsPinYin = TextUtils.isEmpty(rhsSceenName) ? null : PinYin.getPinYin(rhsSceenName);
		    	boolean lhsEmpty = TextUtils.isEmpty(lhsPinYin);
		    	boolean rhsEmpty = TextUtils.isEmpty(rhsPinYin);
		    	if (!lhsEmpty && !rhsEmpty) {
		    		return lhsPinYin.compareToIgnoreCase(rhsPinYin);
		    	}
		    	// Entries without a name or pinyin compare equal to each other and follow the rest.
		    	if (lhsEmpty && rhsEmpty) {
		    		return 0;
		    	}
		    	return lhsEmpty ? 1 : -1;
			}
		});
    }
    
    /**
     * This is a stable partition: maps whose attribute value is non-null go first and the rest
     * follow, each group keeping its order. For example, [A(set), B(null), C(set)] becomes [A, C,
     * B].
     */
    public static void resortImportContactByAttribute(
    		ArrayList<HashMap<String, Object>> outArrayList,
    		String attribute) {
    	ArrayList<HashMap<String, Object>> haveAttrList = new ArrayList<HashMap<String, Object>>();
    	ArrayList<HashMap<String, Object>> nothingAttrList = new ArrayList<HashMap<String, Object>>();
    	for (HashMap<String, Object> contactMap : outArrayList) {
    		String tmpAttr = (String)contactMap.get(attribute);
    		if (tmpAttr != null) {
    			haveAttrList.add(contactMap);
    		} else {
    			nothingAttrList.add(contactMap);
    		}
    	}
    	outArrayList.clear();
    	outArrayList.addAll(haveAttrList);
    	outArrayList.addAll(nothingAttrList);
    }
    
    /**
     * Uses the same non-null test as resortImportContactByAttribute and appends to both output
     * lists without clearing them.
     */
    public static void separateImportContactByAttribute(
    		ArrayList<HashMap<String, Object>> inArrayList,
    		ArrayList<HashMap<String, Object>> yuncaiList,
    		ArrayList<HashMap<String, Object>> otherList,
    		String attribute
    		) {
    	for (HashMap<String, Object> contactMap : inArrayList) {
    		String tmpAttr = (String)contactMap.get(attribute);
    		if (tmpAttr != null) {
    			yuncaiList.add(contactMap);
    		} else {
    			otherList.add(contactMap);
    		}
    	}
    }

    
    /**
     * A contact matches when some entry of a result's "bindings" array has a "provider" equal to
     * the contact's screenNameKey value and an "identity" equal to its mobileKey value. A match
     * sets attributeKey to a localized label, and sets photoUrlKey when login_meta has a non-empty
     * avatar_url. Both key values must be present as Strings for every contact.
     */
    public static void matchImportContact(
    		ArrayList<HashMap<String, Object>> outArrayList,
    		JSONObject matchJson,
    		Context ctx,
    		String mobileKey,
    		String screenNameKey,
    		String attributeKey,
    		String photoUrlKey
    		) {
    	JSONArray matchArray = Json.getJSONArray(matchJson, "result");
    	if (matchArray != null) {
    		for (HashMap<String, Object> contactMap : outArrayList) {
    			String mobile = (String)contactMap.get(mobileKey);
    			String screenName = (String)contactMap.get(screenNameKey);
    			boolean fontVisible = false;
    			int matchArrayLen = matchArray.length();
    			for (int i = 0; i < matchArrayLen; ++i) {
    				try {
						JSONObject matchObject = matchArray.getJSONObject(i);
						JSONArray bindArray = Json.getJSONArray(matchObject, "bindings");
						if (bindArray != null) {
							int bindArrayLen = bindArray.length();
							for (int j = 0; j < bindArrayLen; ++j) {
								JSONObject bindObject = bindArray.getJSONObject(j);
								String bindProvider = Json.getString(bindObject, "provider");
								String bindIdentity = Json.getString(bindObject, "identity");
								if (screenName.equals(bindProvider) && mobile.equals(bindIdentity)) {
									contactMap.put(attributeKey, ctx.getString(R.string.import_contact_yuncai_user));
		    						JSONObject loginMetaJson = Json.getJSONObject(matchObject, "login_meta");
		    						if (loginMetaJson != null) {
		    							String photoUrlString = Json.getString(loginMetaJson, "avatar_url");
		    							if (!TextUtils.isEmpty(photoUrlString)) {
		    								contactMap.put(photoUrlKey, photoUrlString);
		    							}
		    						}
									fontVisible = true;
									// The first matching binding ends this result's scan, and
									// through fontVisible it also ends the scan of the remaining
									// results for this contact.
									break;
								}
							}
						}
						if (fontVisible) {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    }
}
