/*
 * Holds the fixed "This Device" name and an integer kind for the local-device row.
 */
package unnamed;

class DeviceItem {
	private final int kind;
	public DeviceItem(int kind) {
		this.kind = kind;
	}
	public String getDisplayName() {
		return "This Device";
	}
	public int getKind () {
		return this.kind;
	}
}
