package com.raldevia.enums;

/**
 * Home type enumerator - Provides an enumerator for different home layouts in the app.
 * 
 */
public enum HomeType {

	HERO,
	CAROUSEL;
	
    /**
     * Maps 0 to HERO and 1 to CAROUSEL; any other value returns null.
     */
    public static HomeType valueOf(int value) {
        switch (value) {
            case 0:   return HERO;
            case 1:   return CAROUSEL;
        }
        return null;
    }
}
