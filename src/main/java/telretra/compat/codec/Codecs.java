/*
 * Gives the mod one entry point to the PortableCodecs helpers that can never be instantiated.
 */
package telretra.compat.codec;

/**
 * The codec helpers the mod calls, as {@link PortableCodecs} offers them.
 */
public final class Codecs extends PortableCodecs
{
    private Codecs()
    {
    }
}
