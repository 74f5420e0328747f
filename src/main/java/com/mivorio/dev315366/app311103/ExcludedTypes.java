/*
 * An immutable, shared empty list. Any content type has to be written into the initializer,
 * because add throws.
 */
package com.mivorio.dev315366.app311103;

import java.util.Collections;
import java.util.List;

/**
 * Content types for which StreamTitleTask does not scan a stream's body for icy-metaint. None is
 * listed, so every stream without an icy-metaint header is scanned until the task's timeout.
 */
final class ExcludedTypes {
    static final List<String> entries = Collections.emptyList();
}
