/*
 * Holds constants for a content provider under the authority com.fendetor.AccountProvider. They
 * give the base URI, the "ids" path, the list and single-row MIME types, the column names, and a
 * default ascending sort on _id.
 */
package com.fendetor.android.plugin.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AccountContract {

    public static final String AUTHORITY = "com.fendetor.AccountProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static interface CommonColumns extends BaseColumns {
    }

    public static final class Ids implements CommonColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AccountContract.CONTENT_URI, "ids");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.fendetor.account_ids";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.fendetor.account_ids";
        public static final String SORT_ORDER_DEFAULT = "_id ASC";

        public static final String EMAIL_ADDRESS = "email_address";
        public static final String CHILD_ID = "child_id";
        public static final String IS_ENABLED = "is_enabled";
        public static final String LIMIT_ID = "limit_id";
        public static final String PARENT_ID = "parent_id";

        /**
         * Cursor column order is _ID, IS_ENABLED, PARENT_ID, CHILD_ID, LIMIT_ID, EMAIL_ADDRESS.
         */
        public static final String[] PROJECTION_ALL = new String[] { _ID, IS_ENABLED, PARENT_ID, CHILD_ID, LIMIT_ID, EMAIL_ADDRESS };
    }
}
