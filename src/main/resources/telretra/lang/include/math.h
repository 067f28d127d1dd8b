/* <math.h>: mathematics on double. A domain error gives NaN and sets errno to EDOM; a result too
   large gives an infinity and sets errno to ERANGE. */
#pragma once

#define MATH_ERRNO 1
#define MATH_ERREXCEPT 2
#define math_errhandling MATH_ERRNO

double cos(double x);
double sin(double x);
double pow(double x, double y);
double sqrt(double x);
double ceil(double x);
double fabs(double x);
double floor(double x);
