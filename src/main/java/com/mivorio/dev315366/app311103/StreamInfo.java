/*
 * Title and name found for a stream, empty strings by default.
 */
package com.mivorio.dev315366.app311103;

final class StreamInfo {
    String title = "";
    String name = "";

}
