package com.mivorio.dev315366.app311103;

/** A row of a list. */
public interface ListItem {
}
