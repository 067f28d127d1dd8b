/* <stddef.h>: common definitions. Pointers and size_t are 8 bytes. */
#pragma once

typedef long ptrdiff_t;
typedef unsigned long size_t;
typedef __telretra_max_align_t max_align_t;
typedef int wchar_t;

#define NULL ((void *)0)
#define offsetof(type, member) ((size_t)&((type *)0)->member)

/* Reaching it stops the program. */
_Noreturn void __telretra_unreachable(void);

#define unreachable() __telretra_unreachable()
