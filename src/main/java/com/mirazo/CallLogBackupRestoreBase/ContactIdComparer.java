/*
 * Orders CallContact objects by comparing their ids with the id type's own compareTo.
 */
package com.mirazo.CallLogBackupRestoreBase;

import java.util.Comparator;

public class ContactIdComparer implements Comparator<CallContact> {

    public int compare(CallContact contact, CallContact otherContact) {
        return contact.getId().compareTo(otherContact.getId());
    }
}
