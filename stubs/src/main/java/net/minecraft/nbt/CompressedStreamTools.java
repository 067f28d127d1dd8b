// Stand-in for the Minecraft host (1.16.5): the gzip-compressed binary tag form (structure files).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes a root compound in the gzip-compressed binary form. */
public final class CompressedStreamTools {
    private CompressedStreamTools() {
    }

    /** Reads the root compound of a compressed stream. */
    public static CompoundNBT readCompressed(InputStream in) throws IOException {
        // Leaves in open after reading, where the game's method closes the stream it wraps, and so
        // the given stream too.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != 10) {
            throw new IOException("the root tag must be a compound, not type " + type);
        }
        data.readUTF();
        return (CompoundNBT) read(type, data, 0);
    }

    /** Writes {@code tag} as the unnamed root compound of a compressed stream. */
    public static void writeCompressed(CompoundNBT tag, OutputStream out) throws IOException {
        GZIPOutputStream zip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(zip);
        data.writeByte(10);
        data.writeUTF("");
        tag.write(data);
        data.flush();
        // Finishes the gzip data but leaves out open, where the game's method closes the stream
        // and with it out.
        zip.finish();
    }

    private static INBT read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("tag nested too deeply");
        }
        return switch (type) {
            case 1 -> new ByteNBT(in.readByte());
            case 2 -> new ShortNBT(in.readShort());
            case 3 -> new IntNBT(in.readInt());
            case 4 -> new LongNBT(in.readLong());
            case 5 -> new FloatNBT(in.readFloat());
            case 6 -> new DoubleNBT(in.readDouble());
            case 7 -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                yield new ByteArrayNBT(a);
            }
            case 8 -> new StringNBT(in.readUTF());
            case 9 -> {
                byte element = in.readByte();
                int n = in.readInt();
                ListNBT list = new ListNBT();
                for (int i = 0; i < n; i++) {
                    list.add(read(element, in, depth + 1));
                }
                yield list;
            }
            case 10 -> {
                CompoundNBT compound = new CompoundNBT();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String name = in.readUTF();
                    compound.func_218657_a(name, read(t, in, depth + 1));
                }
                yield compound;
            }
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                yield new IntArrayNBT(a);
            }
            case 12 -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                yield new LongArrayNBT(a);
            }
            default -> throw new IOException("unknown tag type " + type);
        };
    }
}
