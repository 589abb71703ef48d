/*
 * Maps each section kind to a fixed integer code and back through two static valueOf overloads
 * whose tables mirror each other, so a code read with the int overload and turned back with the
 * enum overload gives the same number. Both tables cover all fourteen constants, so any change to
 * one table must be made in the other.
 */
package com.raldevia.enums;

/**
 * Section type enumerator - Provides an enumerator for different section types in the app.
 * 
 */
public enum SectionType {

	CONTACT,
	GALLERY,
	NEWS,
	YOUTUBE,
	TWITTER,
	RSS,
	WEB,
	SIMPLE,
	FEEDBACK,
	MAP,
	NEWSTABLET,
	GALLERYITEM,
	NEWSITEM,
	HOME;
	
	/**
	 * Converts an integer value to the defined SectionType enum
	 */
    public static SectionType valueOf(int value) {
        // Codes are not contiguous: 4, 12 to 90, and 94 to 98 have no constant. For example,
        // valueOf(4) or valueOf(0) falls through to null, so callers must handle a null result.
        switch (value) {
            case 1:   return CONTACT;
            case 2:   return GALLERY;
            case 3:   return NEWS;
            case 5:   return YOUTUBE;
            case 6:   return TWITTER;
            case 7:   return RSS;
            case 8:   return WEB;
            case 9:   return SIMPLE;
            case 10:  return FEEDBACK;
            case 11:  return MAP;
            case 91:  return NEWSTABLET;
            case 92:  return GALLERYITEM;
            case 93:  return NEWSITEM;
            case 99:  return HOME;
        }
        return null;
    }
    
    /**
	 * Converts the defined SectionType enum to its integer value
	 */
    public static int valueOf(SectionType value) {
        // A null argument throws NullPointerException when the switch is evaluated. Every constant
        // has a case, so the trailing 0 is returned only if a constant is added without a matching
        // case, and 0 maps back to null in the int overload.
        switch (value) {
            case CONTACT:       return 1;
            case GALLERY:       return 2;
            case NEWS:          return 3;
            case YOUTUBE:       return 5;
            case TWITTER:       return 6;
            case RSS:           return 7;
            case WEB:           return 8;
            case SIMPLE:        return 9;
            case FEEDBACK:      return 10;
            case MAP:           return 11;
            case NEWSTABLET:    return 91;
            case GALLERYITEM:   return 92;
            case NEWSITEM:      return 93;
            case HOME:          return 99;
        }
        return 0;
    }
}
