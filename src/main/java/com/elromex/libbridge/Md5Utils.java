/*
 * Both methods pass their arguments to StreamServiceHandler and return its signature string as is.
 */
package com.elromex.libbridge;

public class Md5Utils {

    public static String makeUploadTimestampSignature(int randNum) {
        return StreamServiceHandler.MakeUploadTimestampSignature(randNum);
    }

    public static String makeYuncaiSignature(String identity, String provider) {
        return StreamServiceHandler.MakeYuncaiSignature(identity, provider);
    }

}
