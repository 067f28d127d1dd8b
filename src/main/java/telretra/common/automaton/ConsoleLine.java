package telretra.common.automaton;

import telretra.compat.RecordInfo;

/** One line of program console output; {@code stderr} marks lines from the error stream. */
@RecordInfo({"text", "stderr"})
public record ConsoleLine(String text, boolean stderr) {

}
