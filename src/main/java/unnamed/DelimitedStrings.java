/*
 * Builds and parses keys shaped like "a/b/c|after": slash-joined segments, optionally followed by
 * a pipe and a suffix. encodeKey writes this shape, and splitBeforePipe, getAfterPipe and
 * getSecondSegment read parts back out of it.
 */
package unnamed;

public class DelimitedStrings {
    public static String getAfterPipe(String input) {
        int pipePos = input.indexOf('|');
        if (pipePos >= 0) {
            // The split happens at the first pipe, so "a/b|c|d" gives "c|d".
            return input.substring(pipePos + 1);
        } else {
            return null;
        }
    }

    public static String joinPath(String first, String second) {
        return first + '/' + second;
    }

    public static String encodeKey(
        String after,
        String ...before
    ) {
        StringBuilder b = new StringBuilder();
        if (before != null && before.length > 0) {
            b.append(before[0]);
            for (int i = 1, len = before.length; i < len; i += 1) {
                b.append('/').append(before[i]);
            }
        }
        if (after != null) {
            b.append('|').append(after);
        }
        return b.toString();
    }

    public static String[] splitBeforePipe(String input) {
        int pipePos = input.indexOf('|');
        if (pipePos >= 0) {
            input = input.substring(0, pipePos);
        }
        // The pipe and everything after it are dropped first; String.split also drops trailing
        // empty segments, so "a/" gives only "a".
        return input.split(String.valueOf('/'));
    }

    public static String getSecondSegment(String input) {
        String[] segments = DelimitedStrings.splitBeforePipe(input);
        // "x/y|z" gives "y"; a key with one or three segments gives null.
        if (segments.length == 2) {
            return segments[1];
        } else {
            return null;
        }
    }
}
