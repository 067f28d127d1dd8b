// Stand-in for the game's client (Minecraft 1.16.5): the pose stack drawing goes through; nothing is
// painted, the transform only places what the font records.
package com.mojang.blaze3d.matrix;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;

/** A stack of transforms; the top one applies to what is drawn. */
public class MatrixStack {
    private final Deque<Entry> stack = new ArrayDeque<>();

    /** A stack holding the identity. */
    public MatrixStack() {
        stack.push(new Entry(new Matrix4f()));
    }

    /** Pushes a copy of the top transform. */
    public void func_227860_a_() {
        stack.push(new Entry(new Matrix4f(stack.peek().matrix)));
    }

    /** Pops the top transform. */
    public void func_227865_b_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("pose stack underflow");
        }
        stack.pop();
    }

    /** The top transform. */
    public Entry func_227866_c_() {
        return stack.peek();
    }

    /** Translates the top transform. */
    public void func_227861_a_(double x, double y, double z) {
        Matrix4f by = new Matrix4f();
        by.set(0, 3, (float) x);
        by.set(1, 3, (float) y);
        by.set(2, 3, (float) z);
        multiply(by);
    }

    /** Scales the top transform. */
    public void func_227862_a_(float x, float y, float z) {
        Matrix4f by = new Matrix4f();
        by.set(0, 0, x);
        by.set(1, 1, y);
        by.set(2, 2, z);
        multiply(by);
    }

    /** Rotates the top transform. */
    public void func_227863_a_(Quaternion rotation) {
        float x = rotation.x();
        float y = rotation.y();
        float z = rotation.z();
        float w = rotation.w();
        Matrix4f by = new Matrix4f();
        by.set(0, 0, 1 - 2 * (y * y + z * z));
        by.set(0, 1, 2 * (x * y - z * w));
        by.set(0, 2, 2 * (x * z + y * w));
        by.set(1, 0, 2 * (x * y + z * w));
        by.set(1, 1, 1 - 2 * (x * x + z * z));
        by.set(1, 2, 2 * (y * z - x * w));
        by.set(2, 0, 2 * (x * z - y * w));
        by.set(2, 1, 2 * (y * z + x * w));
        by.set(2, 2, 1 - 2 * (x * x + y * y));
        multiply(by);
    }

    private void multiply(Matrix4f by) {
        Matrix4f top = stack.peek().matrix;
        Matrix4f product = times(top, by);
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                top.set(row, column, product.get(row, column));
            }
        }
    }

    /** {@code a} times {@code b}, as a new matrix. */
    public static Matrix4f times(Matrix4f a, Matrix4f b) {
        Matrix4f product = new Matrix4f();
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a.get(row, k) * b.get(k, column);
                }
                product.set(row, column, sum);
            }
        }
        return product;
    }

    /** One transform on the stack. */
    public static final class Entry {
        private final Matrix4f matrix;

        /**
         * Holds only the position matrix, while the game's entry also carries a normal matrix that
         * translating, scaling and rotating keep up to date.
         */
        Entry(Matrix4f matrix) {
            this.matrix = matrix;
        }

        /** The transform matrix (live: later moves of this entry change it). */
        public Matrix4f func_227870_a_() {
            return matrix;
        }
    }
}
