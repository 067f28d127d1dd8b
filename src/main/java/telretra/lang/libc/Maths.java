/*
 * Binds the math functions: each handler decodes its double arguments from raw long bits, applies
 * a StrictMath operator through unary or binary, and passes the result to finish. finish sets
 * errno only when the result is NaN or infinite in a way the arguments do not explain, then
 * returns the result's raw bits. errno is never cleared on success, so the program must reset it
 * before a call it wants to test.
 */
package telretra.lang.libc;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallTable;

/**
 * The {@code <math.h>} functions, on doubles passed and returned as their raw bits. They compute
 * with {@link StrictMath}, so a program gives the same results on every host.
 *
 * <p>Errors are reported through errno ({@code math_errhandling} is {@code MATH_ERRNO}): a NaN
 * from arguments that are not NaN is a domain error ({@code EDOM}), an infinity from finite
 * arguments a range error ({@code ERANGE}).
 */
final class Maths {

    private Maths() {}

    static void bind(SyscallTable.Builder builder) {
        builder.bind("sqrt", 1, 2, "double sqrt(double x)", c -> unary(c, StrictMath::sqrt));
        builder.bind("pow", 2, 4, "double pow(double x, double y)", c -> binary(c, StrictMath::pow));
        builder.bind("sin", 1, 4, "double sin(double x)", c -> unary(c, StrictMath::sin));
        builder.bind("cos", 1, 4, "double cos(double x)", c -> unary(c, StrictMath::cos));
        builder.bind("fabs", 1, 1, "double fabs(double x)", c -> unary(c, StrictMath::abs));
        builder.bind("floor", 1, 1, "double floor(double x)", c -> unary(c, StrictMath::floor));
        builder.bind("ceil", 1, 1, "double ceil(double x)", c -> unary(c, StrictMath::ceil));
    }

    private static void unary(SyscallContext context, DoubleUnaryOperator function) {
        double x = Double.longBitsToDouble(context.argument(0));
        // Whether the argument is NaN or infinite is passed along, so finish can tell a new NaN or
        // infinity from one carried through from the input.
        finish(context, function.applyAsDouble(x), Double.isNaN(x), Double.isInfinite(x));
    }

    private static void binary(SyscallContext context, DoubleBinaryOperator function) {
        double x = Double.longBitsToDouble(context.argument(0));
        double y = Double.longBitsToDouble(context.argument(1));
        // One NaN or infinite argument is enough to excuse the result.
        finish(context, function.applyAsDouble(x, y),
                Double.isNaN(x) || Double.isNaN(y), Double.isInfinite(x) || Double.isInfinite(y));
    }

    private static void finish(SyscallContext context, double result, boolean nanArgument, boolean infiniteArgument) {
        // sqrt(-1) turns a finite argument into NaN and sets EDOM; sqrt(NaN) returns NaN and sets
        // nothing.
        if (Double.isNaN(result) && !nanArgument) {
            Errno.set(context, Errno.EDOM);
        } else if (Double.isInfinite(result) && !nanArgument && !infiniteArgument) {
            Errno.set(context, Errno.ERANGE);
        }
        // Raw bits are returned so a NaN result keeps its exact bit pattern.
        context.result(Double.doubleToRawLongBits(result));
    }
}
