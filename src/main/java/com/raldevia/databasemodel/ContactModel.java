/*
 * Holds a contact section's details as encoded strings in public fields, and returns each one
 * readable through its own getter. Each getter starts from "" and skips the decode call when the
 * stored text is empty; otherwise it passes the field to EncryptionUtils.decryptBase64String. On
 * UnsupportedEncodingException a getter prints the trace and still returns "". The tab id, type,
 * tab text and position come from SectionContainer, and Gson fills the @Expose fields from JSON.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;
import com.raldevia.utilities.EncryptionUtils;

import java.io.UnsupportedEncodingException;

public class ContactModel extends SectionContainer
{
    @Expose
    public String phoneLandline;

    @Expose
    public String phoneMobile;

    @Expose
    public String companyName;

    @Expose
    public String houseNumber;

    @Expose
    public String street;

    @Expose
    public String city;

    @Expose
    public String countyState;

    @Expose
    public String postcode;

    @Expose
    public String country;

    @Expose
    public String email;

    /**
     * Coordinates are kept as encoded text like the address fields, so getLatitude and
     * getLongitude return the decoded string, not a number; callers must parse it themselves.
     */
    @Expose
    public String latitude;

    @Expose
    public String longitude;

    @Expose
    public String url;

    /**
     * Declares its own featuredImageId, which hides SectionContainer's field of the same name.
     * Code holding a SectionContainer reference reads the inherited field, not this one, and the
     * two can differ.
     */
    public long featuredImageId;

    /**
     * Returns this class's featuredImageId rather than the hidden SectionContainer one.
     */
    public long getFeaturedImage()
    {
        return this.featuredImageId;
    }

    public String getCity()
    {
        String returnString = "";

        // equals is called on the field, so the field must be non-null here; an empty string
        // returns "" without calling the decode utility.
        if(!this.city.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.city);
            } catch (UnsupportedEncodingException e) {
                // returnString is still "" at this point, so a caller cannot tell a failed decode
                // from an empty city.
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getCompanyName()
    {
        String returnString = "";

        // Same rule as getCity: empty text stays "", anything else is decoded.
        if(!this.companyName.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.companyName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getCountry()
    {
        String returnString = "";

        if(!this.country.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.country);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getCountyState()
    {
        String returnString = "";

        // An empty countyState returns "" straight away, which lets addresses without a region
        // skip the decode call.
        if(!this.countyState.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.countyState);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getEmail()
    {
        String returnString = "";

        // Email follows the same empty-check-then-decode path, so an empty stored email yields "".
        if(!this.email.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.email);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getHouseNumber()
    {
        String returnString = "";

        if(!this.houseNumber.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.houseNumber);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getPhoneLandline()
    {
        String returnString = "";

        // Both phone getters treat an empty field as "no number" and return "" without decoding.
        if(!this.phoneLandline.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.phoneLandline);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getPhoneMobile()
    {
        String returnString = "";

        if(!this.phoneMobile.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.phoneMobile);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getPostcode()
    {
        String returnString = "";

        if(!this.postcode.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.postcode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getStreet()
    {
        String returnString = "";

        if(!this.street.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.street);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getUrl()
    {
        String returnString = "";

        // The URL is returned decoded but not validated; an empty field gives "".
        if(!this.url.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getLatitude()
    {
        String returnString = "";

        // Latitude text is decoded only when non-empty; a failure or an empty field both return
        // "".
        if(!this.latitude.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.latitude);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }

    public String getLongitude()
    {
        String returnString = "";

        if(!this.longitude.equals(""))
        {
            try {
                returnString = EncryptionUtils.decryptBase64String(this.longitude);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return returnString;
    }
}
