/*
 * Holds one SMS contact's id, name, number and content URI in public fields.
 */
package nl.garnerio.spa.database;

import android.net.Uri;

/**
 * Represents an SMS contact.
 */
public class SmsContact
{
    public long ID = 0;
    public String NAME = null;
    public String NUMBER = null;
    public Uri CONTENT_URI = null;
}
