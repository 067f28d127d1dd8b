/*
 * Checks that chapter language profiles decide which C constructs, functions and headers a
 * player's program may use. Each test compiles a sample program with the libc and API syscall
 * costs and the shipped headers. It then reads the FEATURE_LOCKED diagnostics, whose arguments
 * name the feature and where it unlocks. Profiles can extend a base profile, inheriting what the
 * base allows and reporting where a missing feature unlocks. Features are looked up by their
 * lowercase ids.
 */
package telretra.lang.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telretra.lang.api.ApiFunctions;
import telretra.lang.compile.CompilationRequest;
import telretra.lang.compile.CompilationResult;
import telretra.lang.compile.Compiler;
import telretra.lang.compile.CompilerOptions;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.libc.Libc;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;

class ProfilesTest {

  /**
   * Uses only includes, calls and return, which the first chapter's profile accepts without any
   * lock.
   */
  private static final String CHAPTER_ONE = """
      #include <stdio.h>
      #include <telretra/bot.h>
      int main(void) {
          puts("Off we go");
          bot_move_forward();
          bot_dig();
          bot_say("Done");
          return 0;
      }
      """;

  /**
   * Needs four constructs: the for statement, the declaration of step, the < comparison and ++.
   * These are exactly the four locks expected under act1.ch1.
   */
  private static final String LOOP = """
      #include <telretra/bot.h>
      int main(void) {
          for (int step = 0; step < 4; step++) {
              bot_move_forward();
          }
          return 0;
      }
      """;

  /**
   * Compiles {@code text} as the player's only source, with the shipped headers and the libc and
   * API syscalls, under a profile.
   */
  private static CompilationResult compile(String text, LanguageProfile profile) {
    SourceManager sources = new SourceManager();
    SourceFile main = sources.add("main.c", text);
    // Libc costs go in first and API costs second. If a name appears in both, put keeps the API
    // function's cost.
    Map<String, Integer> costs = new HashMap<>();
    Libc.descriptors().forEach(descriptor -> costs.put(descriptor.name(), descriptor.cost()));
    ApiFunctions.ALL.forEach(info -> costs.put(info.name(), info.cost()));
    // The predicate accepts only main.c's id. So, of the sources here, main.c is the only file the
    // profile is applied to, and the headers added by StandardHeaders are not gated.
    return Compiler.compile(CompilationRequest.of(main, sources, CompilerOptions.defaults().withSyscallCosts(costs))
        .withIncludes(new StandardHeaders(sources))
        .withProfile(profile, id -> id == main.id()));
  }

  private static List<Diagnostic> locks(CompilationResult result) {
    return result.diagnostics().stream().filter(d -> d.code() == DiagnosticCode.FEATURE_LOCKED).toList();
  }

  @Test
  void chapterProfilesGateFeatures() {
    CompilationResult first = compile(CHAPTER_ONE, Profiles.ACT1_CH1);
    assertInstanceOf(CompilationResult.Success.class, first, () -> first.diagnostics().toString());

    CompilationResult refused = compile(LOOP, Profiles.ACT1_CH1);
    assertInstanceOf(CompilationResult.Failure.class, refused);
    // Picks the lock reported for the for statement. Its arguments give the kind, the unlock key,
    // and the act and chapter numbers as strings.
    Diagnostic loop = locks(refused).stream()
        .filter(d -> d.arguments().get("feature").equals("for_statement")).findFirst().orElseThrow();
    assertEquals("feature", loop.arguments().get("kind"));
    assertEquals("chapter:act1.ch4", loop.arguments().get("unlock"));
    assertEquals("1", loop.arguments().get("act"));
    assertEquals("4", loop.arguments().get("chapter"));
    // Collecting into a set merges repeated locks for the same feature, so the check is on which
    // features are locked, not how often.
    Set<Object> locked = locks(refused).stream().map(d -> d.arguments().get("feature")).collect(Collectors.toSet());
    assertEquals(Set.of("for_statement", "variable_declaration", "comparison_operator", "increment_decrement"),
        locked);

    CompilationResult allowed = compile(LOOP, Profiles.ACT1_CH4);
    assertInstanceOf(CompilationResult.Success.class, allowed, () -> allowed.diagnostics().toString());
  }

  @Test
  void extendingProfileInheritsItsBase() {
    // Adds to ACT1_CH1 exactly the four features LOOP needs, so LOOP compiles under this profile
    // while while-loops stay locked.
    LanguageProfile loops = LanguageProfile.extending("loops", Profiles.ACT1_CH1)
        .features(LanguageFeature.FOR_STATEMENT, LanguageFeature.VARIABLE_DECLARATION,
            LanguageFeature.COMPARISON_OPERATOR, LanguageFeature.INCREMENT_DECREMENT)
        .build();
    assertEquals(Optional.of("act1.ch1"), loops.baseId());
    assertTrue(loops.allows(LanguageFeature.FUNCTION_CALL));
    assertTrue(loops.allowsFunction("bot_move_forward"));
    assertFalse(loops.allows(LanguageFeature.WHILE_STATEMENT));
    // For a feature the profile does not allow, unlockOf gives the key that unlocks it. While
    // statements unlock at act1.ch4, the same chapter as for statements.
    assertEquals(Optional.of("chapter:act1.ch4"), loops.unlockOf(LanguageFeature.WHILE_STATEMENT));
    assertInstanceOf(CompilationResult.Success.class, compile(LOOP, loops));

    assertEquals(Optional.of(Profiles.ACT1_CH4), Profiles.byId("act1.ch4"));
    assertEquals(Optional.of("act1.ch3"), Profiles.ACT1_CH4.baseId());
    assertTrue(Profiles.ACT2_CH1.allowsHeader("telretra/world.h"));
    // An unlock can name a whole act instead of a chapter, as with goto here.
    assertEquals(Optional.of("act:3"), Profiles.ACT2_CH9.unlockOf(LanguageFeature.GOTO_STATEMENT));
  }

  @Test
  void featuresAreFoundByTheirIdsOnly() {
    // Every constant must be found again from its own id.
    for (LanguageFeature feature : LanguageFeature.values()) {
      assertEquals(Optional.of(feature), LanguageFeature.byId(feature.id()));
    }
    assertEquals(Optional.empty(), LanguageFeature.byId("teleportation"));
    // Lookup matches only ids, so the enum constant's name finds nothing, while the lowercase id
    // is well-formed.
    assertEquals(Optional.empty(), LanguageFeature.byId("FOR_STATEMENT"));
    assertFalse(ConstructIds.isWellFormed("teleportation"));
    assertTrue(ConstructIds.isWellFormed("for_statement"));
  }
}
