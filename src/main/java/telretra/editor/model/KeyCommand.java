/*
 * Declares the decoded commands as plain constants with no fields or methods. Each consumer checks
 * only the constants it handles.
 */
package telretra.editor.model;

/**
 * The editing commands a keystroke decodes to ({@code KeyDecoder}): caret motion, editing,
 * clipboard, history, completion and folding. The text model, the blocks selection and the field
 * editor each act on the ones they know and ignore the rest.
 */
public enum KeyCommand {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    HOME,
    END,
    BACKSPACE,
    DELETE,
    ENTER,
    TAB,
    UNINDENT,
    ESCAPE,
    COMMENT,
    DUPLICATE,
    MOVE_UP,
    MOVE_DOWN,
    ADD_CARET_UP,
    ADD_CARET_DOWN,
    COPY,
    CUT,
    PASTE,
    FIND,
    REPLACE,
    UNDO,
    REDO,
    SELECT_ALL,
    COMPLETE,
    FOLD,
    FOLD_ALL
}
