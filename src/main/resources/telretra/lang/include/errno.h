/* <errno.h>: errors. errno is an int the library sets and the program may read and write. */
#pragma once

#define EDOM 33
#define ERANGE 34
#define EOVERFLOW 75
#define EILSEQ 84

int *__telretra_errno(void);

#define errno (*__telretra_errno())
