/*
 * Names the story's three acts, each stage storing its act number.
 */
package telretra.lang.profile;

/**
 * A stage of the story: the act a language feature or an API function belongs to. A feature that
 * no chapter lists is unlocked by its stage's act ({@code act:N}).
 */
public enum LanguageStage {
    L1(1),
    L2(2),
    L3(3);

    private final int number;

    LanguageStage(int number) {
        this.number = number;
    }

    /** The act number of the stage. */
    public int number() {
        // Returns 1, 2 or 3, the constructor argument of L1, L2 or L3.
        return number;
    }
}
