/* <stdbool.h>: bool, true and false are keywords; this header only says so. */
#pragma once

#define __bool_true_false_are_defined 1
