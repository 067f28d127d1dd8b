/* <stdarg.h>: variable arguments. A variadic call passes its extra arguments as 8-byte slots
   (integers widened to 64 bits, floating values as double, pointers as addresses); a variadic
   function sees their count as __telretra_va_count and their first slot as __telretra_va_base. */
#pragma once

struct __telretra_va_list {
    int __count;
    int __next;
    long long *__base;
};

typedef struct __telretra_va_list va_list[1];

/* The address of the next slot, stepping past it; the program faults when none is left. */
void *__telretra_va_arg(va_list ap);

#define va_start(ap, ...) ((ap)->__count = __telretra_va_count, (ap)->__next = 0, (ap)->__base = __telretra_va_base, (void)0)
#define va_arg(ap, type) (*(type *)__telretra_va_arg(ap))
#define va_copy(dest, src) ((void)(*(dest) = *(src)))
#define va_end(ap) ((void)(ap))
