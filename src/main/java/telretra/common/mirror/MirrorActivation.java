/*
 * Decides from three flags whether Terminals are mirrored to disk; all three must hold, so a
 * LAN-open single-player host never mirrors.
 */
package telretra.common.mirror;

/** Decides whether a server mirrors its Terminals to disk. */
public final class MirrorActivation {
    private MirrorActivation() {
    }

    /**
     * Only a local single-player host that is not open to LAN mirrors, and only while the
     * {@code mirror.enabled} config allows it.
     */
    public static boolean enabled(boolean singleplayerHost, boolean lan, boolean configured) {
        return singleplayerHost && !lan && configured;
    }
}
