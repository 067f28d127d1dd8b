package telretra.compat.world;

/**
 * Stands in for an entity factory: on this version entities are built from their class, so the
 * class itself is handed on.
 */
public final class EntityClass {

   private EntityClass() {
   }

   /** The entity class itself, unchanged. */
   public static <T> Class<T> forClass(Class<T> entityClass) {
      // Returned as given, with the same type; no copy and no check.
      return entityClass;
   }
}
