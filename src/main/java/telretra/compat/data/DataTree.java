package telretra.compat.data;

/** A growable tree of saved fields: written through {@link #out()}, read back through {@link #in()}. */
public interface DataTree {

  /** The writer onto this tree. */
  DataOut out();

  /** A reader over what was written so far. */
  DataIn in();
}
