/**
 * The starts of Telretra: the Forge host that plays the loader's and the game's part, and the Telretra
 * Lite console guest.
 */
package telretra.example;
