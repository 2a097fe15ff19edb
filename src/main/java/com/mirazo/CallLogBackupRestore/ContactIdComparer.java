/*
 * Sorts contacts by their id strings in natural order; a null id throws.
 */
package com.mirazo.CallLogBackupRestore;

import java.util.Comparator;

public class ContactIdComparer implements Comparator<Contact> {
	@Override
	public int compare(Contact contact1, Contact contact2) {
		return contact1.getId().compareTo(contact2.getId());
	}
}
