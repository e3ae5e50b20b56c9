/*
 * Carries one account entry as public fields and turns it into the map that is written, keyed
 * userid, email and dateAdded.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the user's accounts list in the Realtime Database: the account's user id, its
 * address and when it was first added (ms since the epoch).
 */
public class AccountRecord {
	public String userid;
	public String email;
	public Long dateAdded;

	/**
	 * The empty constructor and public fields let the Firebase database build this object from a
	 * stored entry.
	 */
	public AccountRecord() {
	}

	public AccountRecord(String userid, String email) {
		this.userid = userid;
		this.email = email;
	}

	/**
	 * A record that has no dateAdded is written as added now.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("userid", userid);
		map.put("email", email);
		map.put("dateAdded", (dateAdded != null) ? dateAdded : System.currentTimeMillis());
		return map;
	}
}
