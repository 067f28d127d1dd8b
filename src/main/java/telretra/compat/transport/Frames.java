package telretra.compat.transport;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import telretra.common.net.PayloadType;
import telretra.common.net.Payloads;
import telretra.common.net.Wire;

/** Payloads on the wire: a row index into {@link Payloads#ALL}, then the encoded value. */
public final class Frames
{

    /** A payload as read, with its type. */
    public record Frame(PayloadType<?> type, Object value) {}

    /** Derived from {@link Payloads#ALL}, not maintained beside it. */
    private static final Map<PayloadType<?>, Integer> INDEX = indexOfRows();

    private Frames() {}

    /** Writes the row index and the value; types outside the table are refused. */
    public static void write(ByteBuf buf, PayloadType<?> type, Object value)
    {
        var row = INDEX.get(type);
        if (row == null)
            throw new IllegalArgumentException("Not in the payload table: " + type.id());
        // The row is a position in Payloads.ALL, so both ends need the same table order.
        Wire.writeVarInt(buf, row);
        type.encodeAny(buf, value);
    }

    /** Reads a frame; rows travelling the other direction are refused. */
    public static Frame read(ByteBuf buf, boolean serverward)
    {
        var row = Wire.readVarInt(buf);
        var rows = Payloads.ALL;
        // The range is checked before get, so a bad or negative row gets this message instead of
        // an index error.
        if (row < 0 || row >= rows.size())
            throw new IllegalArgumentException("No payload row " + row);
        var type = rows.get(row);
        // Direction is checked before decoding, so the body of a wrong-way frame is never read.
        if (type.toServer() != serverward)
            throw new IllegalArgumentException(type.id() + " does not travel that way");
        return new Frame(type, type.decode(buf));
    }

    /** A version string derived from the ids of the payload table. */
    public static String protocol()
    {
        // Reordering or renaming ids changes this string. hashCode may be negative: -1 prints as
        // ffffffff.
        return "telretra-" + Integer.toHexString(
                Payloads.ALL.stream().map(t -> t.id().toString()).collect(Collectors.joining(",")).hashCode());
    }

    /** Each payload type's position in the table. */
    private static Map<PayloadType<?>, Integer> indexOfRows()
    {
        var index = new HashMap<PayloadType<?>, Integer>();
        for (var i = 0; i < Payloads.ALL.size(); i++)
            index.put(Payloads.ALL.get(i), i);
        return index;
    }

}
