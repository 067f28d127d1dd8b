/*
 * Describes one alternative text offered for a field, with the language features it needs and
 * whether they are barred; the feature set is copied when the record is built.
 */
package telretra.lang.blocks;

import java.util.Set;

import telretra.lang.profile.LanguageFeature;

/**
 * One text a field can be switched to.
 *
 * @param text the text the field would hold
 * @param features the language features the text needs
 * @param locked whether the profile does not allow those features
 */
public record Choice(String text, Set<LanguageFeature> features, boolean locked) {

    public Choice {
        features = Set.copyOf(features);
    }
}
