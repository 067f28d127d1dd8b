package telretra.editor.model;

import telretra.compat.RecordInfo;

/** One block-palette entry: label, summary, and the snippet it inserts. */
@RecordInfo({"label", "summary", "snippet"})
public final record PaletteRow(String label, String summary, String snippet) {}
