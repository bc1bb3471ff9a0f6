/*
 * Result codes whose ordinals travel as Handler message numbers, so reordering the constants
 * changes the numbers already being sent; valueOf and id convert back and forth.
 */
package com.alvorio.fb;

public enum FbCodes {
    FB_LOGIN_SUCCESS, 
    FB_LOGIN_CANCELED, 
    FB_LOGIN_ERROR,
    FB_UPLOADING_IMAGE,
    FB_UPLOAD_COVER_ONGOING,
    FB_UPLOAD_PROFILE_ONGOING,
    FB_UPLOAD_COVER_SUCCESS,
    FB_UPLOAD_PROFILE_SUCCESS,
    FB_IO_ERROR, 
    FB_FNF_EX, 
    FB_MFURL_EX, 
    FB_ERROR, 
    FB_UPLOAD_IMAGES_ACTION;
    
    /**
     * Any id outside 0 to 12 returns null instead of throwing.
     */
    public final static FbCodes valueOf(final int id) {
        for(FbCodes code : FbCodes.values()) {
            if(code.ordinal() == id) return code;
        }
        return null;
    }
    
    public static int id(final Object code) {
        if(code instanceof FbCodes) return ((FbCodes) code).ordinal();
        else return -1;
    }  
}
