/*
 * Extends ListItem without adding members, so implementers differ only by type.
 */
package com.mivorio.dev315366.app311103;

public interface ListItemMarker extends ListItem {
}
