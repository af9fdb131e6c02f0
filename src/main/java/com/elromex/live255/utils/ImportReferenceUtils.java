/*
 * Declares four contact-type constants for reference import and a string key naming that contact
 * type.
 */
package com.elromex.live255.utils;

public class ImportReferenceUtils {
	
	public static enum ImportReferenceContactType {
		kImportReferenceContact_Unkown,
		kImportReferenceContact_Mobile,
		kImportReferenceContact_Weibo,
		kImportReferenceContact_Recommder,
	}
	
    public static final String IMPORT_REF_INTENT_CONTACT_TYPE = "import_ref_intent_contact_type";
}
