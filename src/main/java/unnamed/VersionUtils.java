/*
 * Orders dotted version strings numerically, part by part.
 */
package unnamed;

public class VersionUtils {
	public static class VersionComparator {
		/**
		 * Compares dotted version numbers part by part as numbers, a missing part counting as 0:
		 * "320.20" is below "366.0" and equal to "320.20.0". Negative, zero or positive.
		 */
		public static int compare(String version1, String version2) {
			String[] parts1 = version1.split("\\.");
			String[] parts2 = version2.split("\\.");

			// Stops at the first differing part, so "1.10" ranks above "1.9" though it sorts lower
			// as text.
			for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
				long part1 = (i < parts1.length) ? number(parts1[i]) : 0;
				long part2 = (i < parts2.length) ? number(parts2[i]) : 0;
				if (part1 != part2) {
					return (part1 < part2) ? -1 : 1;
				}
			}

			return 0;
		}

		// The leading digits of a part; none gives 0.
		private static long number(String part) {
			int end = 0;
			// At most 18 digits are read, so parseLong cannot overflow; "2a" gives 2 and "beta"
			// gives 0.
			while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
				end++;
			}
			return (end > 0) ? Long.parseLong(part.substring(0, end)) : 0;
		}
	}
}
