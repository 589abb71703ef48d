package com.raldevia.enums;

/**
 * Media type enumerator - Provides an enumerator for different media types in the app.
 * 
 */
public enum MediaType {

	VIDEO,
	PDF;
	
	/**
	 * Converts an integer value to the defined MediaType enum
	 */
    public static MediaType valueOf(int value) {
        // Only codes 3 and 4 are mapped; any other value, including 0, returns null.
        switch (value) {
            case 3:   return VIDEO;
            case 4:   return PDF;
        }
        return null;
    }	
}
