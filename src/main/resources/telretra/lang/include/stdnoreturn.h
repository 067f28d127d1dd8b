/* <stdnoreturn.h>: the noreturn spelling of _Noreturn. */
#pragma once

#define noreturn _Noreturn
