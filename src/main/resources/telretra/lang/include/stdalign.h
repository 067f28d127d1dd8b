/* <stdalign.h>: alignas and alignof are keywords; this header only says so. */
#pragma once

#define __alignas_is_defined 1
#define __alignof_is_defined 1
