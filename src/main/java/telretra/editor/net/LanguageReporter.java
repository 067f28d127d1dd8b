/*
 * Reports the client's language code to the connected side once per connection, and again whenever
 * the code changes. It is polled every tick and gated by ClientLocale.needsReport.
 */
package telretra.editor.net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.locale.ClientLocale;
import telretra.compat.mc.Mc;

/**
 * 客户端语言上报：仅在 {@link ClientLocale#needsReport} 为真时工作；
 * 连接切换或当前语言码变化即重报一次。
 */
public final class LanguageReporter {

    private LanguageReporter() { }

    private static @Nullable ClientPlayNetHandler connection;
    /**
     * Holds the code last reported on the connection. Together with that connection, it records
     * what has already been sent.
     */
    private static String sent = "";

    /** 每 tick 探测：连接换了或语言码变了就重报一次（needsReport 才是最终许可）。 */
    public static void tick(Minecraft client) {
        if (!ClientLocale.needsReport()) {
            return;
        }
        ClientPlayNetHandler listener = client.func_147114_u();
        if (listener == null) {
            // Forgetting the connection on disconnect makes the next connection report again, even
            // if the code is unchanged.
            connection = null;
            return;
        }
        String code = Mc.language(client);
        if (listener.equals(connection) && code.equals(sent)) {
            return;
        }
        if (ClientNet.canSend(Payloads.LanguageReport.TYPE)) {
            ClientNet.send(new Payloads.LanguageReport(code));
            // State changes only after a send, so a tick where canSend is false retries on a later
            // tick.
            connection = listener;
            sent = code;
        }
    }
}
