/*
 * Holds the base image URL that access point images append their cloud id to.
 */
package com.dorritro.access;

import android.provider.BaseColumns;

public class Constants implements BaseColumns {
    public static final String CLOUDINARY_BASE_URL = "https://res.cloudinary.com/example-cloud/image/upload/w_300/";
}
