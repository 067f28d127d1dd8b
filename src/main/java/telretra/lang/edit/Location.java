/*
 * Immutable record pairing a path string with a Range.
 */
package telretra.lang.edit;

import telretra.compat.RecordInfo;

@RecordInfo({"path", "range"})
public record Location(String path, Range range) {
}
