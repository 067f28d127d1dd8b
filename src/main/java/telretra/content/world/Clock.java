/*
 * Gives callers the current tick number through one method, tick().
 */
package telretra.content.world;

/** The source of the current tick number. */
public interface Clock {

    long tick();
}
