package unnamed;

import android.text.TextUtils;
import android.util.Log;

/**
 * Saves or removes the child of accountsRef whose userid matches account.userid.
 */
final class AccountSyncListener implements fmz {

	final AccountRecord account;
	final boolean remove;
	final fmo accountsRef;

	AccountSyncListener(AccountRecord account, boolean remove, fmo accountsDbRef) {
		this.account = account;
		this.remove = remove;
		accountsRef = accountsDbRef;
	}

	@Override
	public void a(fml usersSnapshot) {
		String childKey = null;
		for(fml userSnapshot : usersSnapshot.d()) {
			AccountRecord cur = userSnapshot.a(AccountRecord.class);
			// The first child with the same non-empty userid wins; later duplicates are left
			// untouched.
			if(cur == null || TextUtils.isEmpty(cur.userid) || !cur.userid.equals(account.userid)) continue;
			// Keeps the stored dateAdded when the record is rewritten without one.
			if(!remove && account.dateAdded == null) account.dateAdded = cur.dateAdded;
			childKey = userSnapshot.c();
			break;
		}
		if(remove) {
			// Removing an account with no matching child does nothing.
			if(childKey != null) {
				accountsRef.a(childKey).a(new fmo.a() {
					@Override
					public void a(fmm error, fmo ref) {
						if(error == null) return;
						Log.e("SettingsUtils", "error removing account", error.b());
					}
				});
			}
		} else {
			if(childKey == null) childKey = accountsRef.a().e();
			accountsRef.a(childKey).a(account.toMap(), new fmo.a() {
				@Override
				public void a(fmm error, fmo ref) {
					if(error == null) return;
					Log.e("SettingsUtils", "error saving account", error.b());
				}
			});
		}
	}

	@Override
	public void a(fmm error) {
		Log.e("SettingsUtils", "error getting accounts", error.b());
	}

}
