package telretra.compat.world;

/**
 * Level event ids.
 */
public final class LevelEvent {

   /** The block-destroy particle event. */
   public static final int PARTICLES_DESTROY_BLOCK = 2001;

   /**
    * Only constants; the private constructor prevents instances.
    */
   private LevelEvent() {
   }
}
