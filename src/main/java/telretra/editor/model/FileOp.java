/*
 * Lists the three changes to the file list that the editor's tabs can ask for: create, rename and
 * delete.
 */
package telretra.editor.model;

/** A change to the project's file list, asked for from the editor's tabs. */
public enum FileOp {
    CREATE,
    RENAME,
    DELETE
}
