/*
 * A bounded, sliding window of characters. append trims in bulk instead of on every character, and
 * toString and endsWith look only at the kept tail.
 */
package com.mivorio.dev315366.app311103;

/** Keeps the last capacity characters appended to it, so the end of a header block can be found. */
final class HeaderBuffer {
    private final int capacity;
    private final StringBuilder chars;

    HeaderBuffer(int capacity) {
        this.capacity = capacity;
        this.chars = new StringBuilder(capacity * 2);
    }

    void append(char c) {
        chars.append(c);
        // Trimming waits until the buffer holds twice the capacity, then keeps the last capacity
        // characters. For example, with capacity 4, the eighth append cuts 8 characters down to 4.
        if (chars.length() >= capacity * 2) {
            chars.delete(0, chars.length() - capacity);
        }
    }

    boolean endsWith(String suffix) {
        int start = chars.length() - suffix.length();
        return start >= 0 && chars.indexOf(suffix, start) == start;
    }

    @Override
    public String toString() {
        return chars.substring(Math.max(0, chars.length() - capacity));
    }
}
