package telretra.compat.trigger;

import com.mojang.serialization.Codec;

/**
 * Extra codecs used by the trigger codecs.
 */
public final class ExtraCodecs {

   /** A whole number, one or more. */
   public static final Codec<Integer> POSITIVE_INT = Codec.intRange(1, Integer.MAX_VALUE);

   /**
    * Only static members; the private constructor keeps it from being instantiated.
    */
   private ExtraCodecs() {}
}
