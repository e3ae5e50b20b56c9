/*
 * Reconciles one account record with a Firebase Realtime Database list of accounts. When the
 * list's snapshot arrives, it finds the first child whose userid matches the account. It then
 * deletes that child or writes the account's map to it, using a new push key when no child
 * matched. Failures of the read, delete or write are only logged.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

final class AccountSyncListener implements ValueEventListener {

	final AccountRecord account;
	/**
	 * When true the matching child is deleted; when false the account is saved.
	 */
	final boolean remove;
	final DatabaseReference accountsRef;

	AccountSyncListener(AccountRecord account, boolean remove, DatabaseReference accountsDbRef) {
		this.account = account;
		this.remove = remove;
		accountsRef = accountsDbRef;
	}

	@Override
	public void onDataChange(DataSnapshot usersSnapshot) {
		String childKey = null;
		for(DataSnapshot userSnapshot : usersSnapshot.getChildren()) {
			AccountRecord cur = userSnapshot.getValue(AccountRecord.class);
			// Children that fail to map, have an empty userid or belong to another user are
			// skipped, and the break keeps only the first match.
			if(cur == null || TextUtils.isEmpty(cur.userid) || !cur.userid.equals(account.userid)) continue;
			// A save keeps the server's dateAdded when the local record has none, so the write
			// does not drop it.
			if(!remove && account.dateAdded == null) account.dateAdded = cur.dateAdded;
			childKey = userSnapshot.getKey();
			break;
		}
		if(remove) {
			if(childKey != null) {
				accountsRef.child(childKey).removeValue(new DatabaseReference.CompletionListener() {
					@Override
					public void onComplete(DatabaseError error, DatabaseReference ref) {
						if(error == null) return;
						Log.e("SettingsUtils", "error removing account", error.toException());
					}
				});
			}
		} else {
			// With no matching child, push() makes a new unique key, so the save adds a new entry
			// instead of updating one.
			if(childKey == null) childKey = accountsRef.push().getKey();
			accountsRef.child(childKey).setValue(account.toMap(), new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError error, DatabaseReference ref) {
					if(error == null) return;
					Log.e("SettingsUtils", "error saving account", error.toException());
				}
			});
		}
	}

	@Override
	public void onCancelled(DatabaseError error) {
		Log.e("SettingsUtils", "error getting accounts", error.toException());
	}

}
